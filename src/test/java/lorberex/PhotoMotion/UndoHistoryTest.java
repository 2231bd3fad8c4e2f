/*
 * Checks the undo history for added vertices, deleted selections and mask strokes through the
 * editor's btUndo and btRedo buttons, and checks its behaviour past 30 steps by calling
 * UndoHistory directly. The last test resets the singleton history after setting up a new
 * FrameAnimator, so steps from other work don't count toward those 30.
 */
package lorberex.PhotoMotion;

import android.graphics.Color;

import lorberex.PhotoMotion.engine.FrameAnimator;
import lorberex.PhotoMotion.engine.MotionToolController;
import lorberex.PhotoMotion.engine.UndoHistory;
import lorberex.PhotoMotion.geometry.Photo;
import lorberex.PhotoMotion.geometry.Vertex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UndoHistoryTest {

    @Test
    public void undoAndRedoAnAddedVertex() throws Exception {
        Editor editor = Editor.loaded();
        editor.click(R.id.btMovimento);
        editor.drag(400, 300, 460, 300);
        editor.drag(200, 300, 260, 300);

        editor.click(R.id.btUndo);
        // Undo must remove only the newest vertex, leaving the one at x 400; redo brings the
        // second back.
        assertEquals(1, Editor.vertices().size());
        assertEquals(400, Editor.vertices().get(0).getX(), 0.5);
        editor.click(R.id.btRedo);
        assertEquals(2, Editor.vertices().size());
    }

    @Test
    public void undoAndRedoADeletedSelection() throws Exception {
        Editor editor = Editor.loaded();
        editor.click(R.id.btEstabilizar);
        editor.tap(200, 200);
        editor.tap(210, 210);
        editor.tap(600, 400);
        editor.click(R.id.btSelect);
        // The box from (150, 150) to (250, 250) takes both taps near (200, 200) and leaves the one
        // at (600, 400).
        editor.drag(150, 150, 250, 250);
        editor.click(R.id.btDelete);
        assertEquals(1, Editor.vertices().size());

        editor.click(R.id.btUndo);
        // Undoing the delete restores all three vertices but must not bring the selection back.
        assertEquals(3, Editor.vertices().size());
        assertFalse(FrameAnimator.getInstance().hasSelection());
        editor.click(R.id.btRedo);
        assertEquals(1, Editor.vertices().size());
    }

    @Test
    public void undoAndRedoAMaskStroke() throws Exception {
        Editor editor = Editor.loaded();
        editor.click(R.id.btMask);
        editor.drag(300, 200, 400, 200);

        editor.click(R.id.btUndo);
        // Undo must clear the stroke to transparent at its midpoint, and redo must paint it back
        // opaque.
        assertEquals(0, Color.alpha(MotionToolController.getPreviewBitmap().getPixel(350, 200)));
        editor.click(R.id.btRedo);
        assertEquals(255, Color.alpha(MotionToolController.getPreviewBitmap().getPixel(350, 200)));

        editor.click(R.id.btApagarMascara);
        editor.drag(300, 200, 400, 200);
        // The erase stroke is checked at its end point, x 400; undoing it must make that pixel
        // opaque again.
        assertEquals(0, Color.alpha(MotionToolController.getPreviewBitmap().getPixel(400, 200)));
        editor.click(R.id.btUndo);
        assertEquals(255, Color.alpha(MotionToolController.getPreviewBitmap().getPixel(400, 200)));
    }

    @Test
    public void pastThirtyStepsUndoStillTakesBackTheNewest() {
        FrameAnimator animator = FrameAnimator.getInstance(new Photo(Editor.photo(), new ArrayList<Vertex>(), 1));
        UndoHistory history = UndoHistory.getInstance();
        // reset empties the history, so the undo that follows must leave the vertex list empty
        // without failing.
        history.reset();
        history.undo();
        assertEquals(0, Editor.vertices().size());

        // 31 steps, one more than 30, placing vertices from x 100 to 100 + 20 × 30 = 700.
        for (int i = 0; i < 31; i++) {
            Vertex vertex = new Vertex(100 + 20 * i, 300, true);
            animator.addVertex(vertex);
            history.pushVertex(vertex, false);
        }
        // Undo must still take back the newest step, the vertex at x 700, leaving 30.
        history.undo();
        assertEquals(30, Editor.vertices().size());
        assertFalse(Editor.vertices().contains(new Vertex(700, 300, true)));
    }
}
