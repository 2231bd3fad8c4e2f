/*
 * Tests the mesh and the frame animator directly, without the editor's buttons. The first test
 * fills a Mesh over an 800x600 bitmap with seeded random vertices and checks its vertex count,
 * triangle count, covered area and the empty-circumcircle rule. The second sets up the
 * FrameAnimator singleton with four fixed corners, one free vertex and an eraseRegion call, plays
 * it on the paused main looper and compares the last delivered frame with the photo.
 */
package lorberex.PhotoMotion;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import lorberex.PhotoMotion.engine.FrameAnimator;
import lorberex.PhotoMotion.engine.MotionToolController;
import lorberex.PhotoMotion.geometry.Photo;
import lorberex.PhotoMotion.geometry.Triangle;
import lorberex.PhotoMotion.geometry.Vertex;
import lorberex.PhotoMotion.mesh.Mesh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameAnimatorTest {

    /**
     * Half the absolute cross product of two edge vectors gives the area, whatever order the
     * vertices come in.
     */
    private static float area(Triangle t) {
        Vertex a = t.getVertex1(), b = t.getVertex2(), c = t.getVertex3();
        return Math.abs((b.getX() - a.getX()) * (c.getY() - a.getY()) - (c.getX() - a.getX()) * (b.getY() - a.getY())) / 2;
    }

    /**
     * Absolute difference of the red channels at one point, used to tell whether the frame has
     * moved there.
     */
    private static int redDifference(Bitmap frame, Bitmap photo, int x, int y) {
        return Math.abs(Color.red(frame.getPixel(x, y)) - Color.red(photo.getPixel(x, y)));
    }

    @Test
    public void meshIsADelaunayTriangulationCoveringThePicture() {
        Mesh mesh = new Mesh(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        // The fixed seed gives the same 30 points on every run.
        Random random = new Random(7);
        for (int i = 0; i < 30; i++) {
            float x = random.nextFloat() * 800, y = random.nextFloat() * 600;
            // Even indexes add fixed vertices; odd ones add free vertices whose targets lie 20 to
            // the right.
            mesh.addVertex(i % 2 == 0 ? new Vertex(x, y, true) : new Vertex(x, y, x + 20, y));
        }
        // A duplicate of the first vertex and a point far outside the picture must both be
        // rejected, keeping the count at 30.
        mesh.addVertex(new Vertex(mesh.getVertices().get(0).getX(), mesh.getVertices().get(0).getY(), true));
        mesh.addVertex(new Vertex(2000, 2000, true));
        assertEquals(30, mesh.getVertices().size());

        // The padded rectangle around 800x600 is 960x760; n inner vertices make 2n + 2 triangles.
        float covered = 0;
        List<Vertex> all = new ArrayList<>(mesh.getVertices());
        for (Triangle t : mesh.getTriangles()) {
            covered += area(t);
            all.addAll(Arrays.asList(t.getVertex1(), t.getVertex2(), t.getVertex3()));
        }
        // 30 inner vertices give 2 × 30 + 2 = 62 triangles, whose areas must sum to 960 × 760 =
        // 729600 within 1.
        assertEquals(62, mesh.getTriangles().size());
        assertEquals(960f * 760f, covered, 1f);
        for (Triangle t : mesh.getTriangles()) {
            for (Vertex v : all) {
                // No vertex, including the padding corners gathered from the triangles, may lie
                // inside the circumcircle of a triangle it does not belong to.
                assertFalse(t + " holds " + v, !t.containsVertex(v) && t.isInCircumcircle(v));
            }
        }
    }

    @Test
    public void frameMovesAroundAFreeVertexButNotTheMaskOrTheAnchoredArea() {
        Bitmap photo = Editor.photo();
        FrameAnimator animator = FrameAnimator.getInstance(new Photo(photo, new ArrayList<Vertex>(), 1));
        for (float[] corner : new float[][]{{200, 150}, {600, 150}, {600, 450}, {200, 450}}) {
            animator.addVertex(new Vertex(corner[0], corner[1], true));
        }
        animator.addVertex(new Vertex(400, 300, 500, 300));
        // eraseRegion at (330, 300) with size 1 goes through the controller made for a new editor
        // activity; the frame must stay unchanged there.
        MotionToolController.getInstance(new Editor().activity).eraseRegion(330, 300, 1);

        final Bitmap[] frame = new Bitmap[1];
        animator.setFrameListener(new FrameAnimator.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                frame[0] = bitmap;
            }
        });
        // A 10 s loop sampled after 1 s of looper time stops partway through its motion.
        animator.setDuration(10000);
        animator.startAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        animator.stopAnimation(null);

        // Red must differ by more than 10 at the free vertex but by at most 3 at the erased point
        // and at (50, 50), outside the box of fixed corners.
        assertTrue(redDifference(frame[0], photo, 400, 300) > 10);
        assertTrue(redDifference(frame[0], photo, 330, 300) <= 3);
        assertTrue(redDifference(frame[0], photo, 50, 50) <= 3);
    }
}
