/*
 * A single shared instance that works out the per-frame state of the animation. computeAlpha gives
 * a frame's opacity: it rises from 0 over the first fadePercent of the cycle and falls back over
 * the last fadePercent, so at 50 it peaks mid-cycle. renderAt moves each non-fixed vertex along a
 * straight line for the given time, then draws only the triangles that have a moving vertex onto a
 * new transparent bitmap the size of the mesh bitmap.
 */
package lorberex.PhotoMotion.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import lorberex.PhotoMotion.mesh.Mesh;
import lorberex.PhotoMotion.geometry.Vertex;
import lorberex.PhotoMotion.geometry.Triangle;

public class FrameRenderer {
    private static FrameRenderer instance;
    private int maxAlpha = 255;
    private int fadePercent = 50;

    private FrameRenderer() {
    }

    public static FrameRenderer getInstance() {
        if (instance == null) {
            instance = new FrameRenderer();
        }
        return instance;
    }

    public int computeAlpha(int duration, float time) {
        // The multiply and divide are done in int before conversion, so 50 * 10000 / 100 gives
        // 5000 exactly.
        float durationFade = ((fadePercent * duration) / 100);
        float alphaPerMs = maxAlpha / durationFade;
        int alpha = maxAlpha;
        // The fade-out branch is tested first. At 50% the two ranges meet at mid-cycle, and time
        // 5000 gives 255. Time 9000 gives 255 + round(-4000 * 0.051) = 51.
        if (time >= duration - durationFade) {
            alpha = maxAlpha + Math.round((duration - durationFade - time) * alphaPerMs);

        } else if (time < durationFade) {
            // Fade-in: time 1000 gives round(0.051 * 1000) = 51.
            alpha = Math.round(alphaPerMs * (time));
        }
        return alpha;
    }

    public Bitmap renderAt(Mesh mesh, int duration, float fps, float time, Bitmap.Config config) {
        // 10000 ms at 30 fps gives 300 frames. frame is the frame index for the given time.
        int numFrames = (int) Math.ceil((duration * fps) / 1000);
        // Time 3000 at 30 fps gives frame 90 of 300.
        int frame = (int) Math.ceil((time * fps) / 1000);
        for (Vertex vertex : mesh.getVertices()) {
            if (!vertex.isFixed()) {
                // The start point lies as far behind the current position as the target lies
                // ahead. With x 100, target 110 and 300 frames, the start is 90 and each step is
                // 20/300, so frame 150 lands on 100 and frame 300 lands on 110.
                float startingX = vertex.getX() - ((vertex.getTargetX() - vertex.getX()) / 1);
                float startingY = vertex.getY() - ((vertex.getTargetY() - vertex.getY()) / 1);
                float x = (vertex.getTargetX() - startingX) / numFrames;
                float y = (vertex.getTargetY() - startingY) / numFrames;
                vertex.setPosition(startingX + (x * frame), startingY + (y * frame));
            }
        }

        // Triangles with only fixed vertices are left out, so those areas stay transparent and the
        // photo drawn beneath shows through.
        Bitmap bitmap = Bitmap.createBitmap(mesh.getBitmap().getWidth(), mesh.getBitmap().getHeight(), config);
        Canvas canvas = new Canvas(bitmap);
        for (Triangle t : mesh.getTriangles()) {
            if (!t.areAllFixed()) {
                t.drawWarped(canvas, config);
            }
        }
        return bitmap;
    }
}
