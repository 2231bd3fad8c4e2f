package lorberex.PhotoMotion.mesh;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import lorberex.PhotoMotion.geometry.Edge;
import lorberex.PhotoMotion.geometry.Triangle;
import lorberex.PhotoMotion.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Delaunay triangulation over the bitmap, started from the two triangles of Triangle.splitBitmap.
 * Vertices are inserted one at a time (Bowyer-Watson): the triangles whose circumcircle holds the
 * new vertex are removed, and the hole is filled with triangles from its border to the vertex.
 */
public class Mesh {
    private Bitmap bitmap;
    private List<Triangle> triangles;
    private final List<Vertex> vertices = new ArrayList<>();

    public Mesh(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.triangles = Triangle.splitBitmap(bitmap);
    }

    /**
     * A vertex outside the mesh, or at the place of one already in it, is left out.
     */
    public void addVertex(Vertex vertex) {
        if (vertices.contains(vertex)) {
            return;
        }
        List<Triangle> removed = new ArrayList<>();
        for (Triangle triangle : triangles) {
            if (triangle.isInCircumcircle(vertex) || triangle.isInside(vertex)) {
                removed.add(triangle);
            }
        }
        if (removed.isEmpty()) {
            return;
        }
        // An edge shared by two removed triangles is inside the hole: its second sighting
        // cancels the first, and the hole's border stays.
        List<Edge> border = new ArrayList<>();
        for (Triangle triangle : removed) {
            Vertex[] corners = {triangle.getVertex1(), triangle.getVertex2(), triangle.getVertex3()};
            for (int i = 0; i < 3; i++) {
                Edge edge = new Edge(corners[i], corners[(i + 1) % 3]);
                if (!border.remove(edge)) {
                    border.add(edge);
                }
            }
        }
        triangles.removeAll(removed);
        for (Edge edge : border) {
            triangles.add(new Triangle(bitmap, edge.start, edge.end, vertex));
        }
        vertices.add(vertex);
    }

    public List<Vertex> getVertices() {
        return vertices;
    }

    /**
     * Rebuilds the mesh from the given vertices alone.
     */
    public void setVertices(List<Vertex> newVertices) {
        List<Vertex> copy = new ArrayList<>(newVertices);
        release();
        vertices.clear();
        triangles = Triangle.splitBitmap(bitmap);
        for (Vertex vertex : copy) {
            addVertex(vertex);
        }
    }

    public List<Triangle> getTriangles() {
        return triangles;
    }

    /**
     * Puts every vertex back at its rest place.
     */
    public void reset() {
        for (Vertex vertex : vertices) {
            vertex.setPosition(vertex.getX(), vertex.getY());
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        for (Triangle triangle : triangles) {
            triangle.setBitmap(bitmap);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Drops the triangles' cached crops.
     */
    public void release() {
        for (Triangle triangle : triangles) {
            triangle.clearCache();
        }
    }

    /**
     * The triangles whose vertices are all fixed, which never move, on a transparent bitmap.
     */
    public Bitmap toBitmap(Bitmap.Config config) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
        Canvas canvas = new Canvas(result);
        for (Triangle triangle : triangles) {
            if (triangle.areAllFixed()) {
                triangle.drawWarped(canvas, config);
            }
        }
        return result;
    }
}
