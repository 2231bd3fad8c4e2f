package lorberex.PhotoMotion.geometry;

import android.graphics.Bitmap;

import java.util.List;

/**
 * The picked picture and the vertices to start from, given in the picture's coordinates times scale.
 */
public class Photo {
    private Bitmap bitmap;
    private List<Vertex> vertices;
    private float scale;

    public Photo(Bitmap bitmap, List<Vertex> vertices, float scale) {
        this.bitmap = bitmap;
        this.vertices = vertices;
        this.scale = scale;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public List<Vertex> getVertices() {
        return vertices;
    }

    public float getScale() {
        return scale;
    }
}
