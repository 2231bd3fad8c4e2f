/*
 * Drives the editor screen under Robolectric with native graphics through an Editor helper that
 * loads a photo, clicks tool buttons and sends drags, taps and multi-touch events. Each test then
 * checks the resulting vertex list, the bitmap shown in the frame view, or the visibility and
 * placement of panels. Four private helpers read a shown pixel, fire a seek bar's listener as a
 * user move would, fetch the detalhesTopo image view and measure a view on screen. Shared state is
 * read through static accessors such as Editor.vertices(), MotionToolController and
 * FrameAnimator.getInstance().
 */
package lorberex.PhotoMotion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import lorberex.PhotoMotion.engine.FrameAnimator;
import lorberex.PhotoMotion.engine.MotionToolController;
import lorberex.PhotoMotion.geometry.Vertex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /**
     * Reads the pixel at (x, y) of the bitmap the frame view currently displays; the cast fails
     * with ClassCastException if that drawable is not a BitmapDrawable.
     */
    private static int shownPixel(Editor editor, int x, int y) {
        return ((BitmapDrawable) editor.frameView().getDrawable()).getBitmap().getPixel(x, y);
    }

    /**
     * Calls the registered change listener directly with fromUser true, so the code reacts as to a
     * user drag, while the seek bar's own progress is left untouched by this call.
     */
    private static void userMoves(Editor editor, int seekBarId, int progress) {
        SeekBar seekBar = (SeekBar) editor.activity.findViewById(seekBarId);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    private static ImageView details(Editor editor) {
        return (ImageView) editor.activity.findViewById(R.id.detalhesTopo);
    }

    /**
     * Builds the view's rectangle in screen coordinates from its location and current size; an
     * unmeasured view gives an empty rectangle, which the play test rules out before checking
     * overlap.
     */
    private static Rect onScreen(Editor editor, int id) {
        View view = editor.activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void cancelledPickLeavesTheToolsDisabled() throws Exception {
        Editor editor = new Editor();
        // The first activity started must be the image picker, asking for an image type; pick then
        // answers it with a cancelled result.
        assertEquals("image/*", shadowOf(editor.activity).peekNextStartedActivityForResult().intent.getType());
        editor.pick(Activity.RESULT_CANCELED);
        // With no picture chosen, both the btMovimento and btPlay tools must stay disabled.
        assertFalse(editor.activity.findViewById(R.id.btMovimento).isEnabled());
        assertFalse(editor.activity.findViewById(R.id.btPlay).isEnabled());
    }

    @Test
    public void movementDragAddsAFreeVertexShownOnTheFrame() throws Exception {
        Editor editor = Editor.loaded();
        assertTrue(editor.activity.findViewById(R.id.btMovimento).isEnabled());
        editor.click(R.id.btMovimento);
        // The drag must give one free vertex that starts at x 400 and targets x 460, with the
        // pixel halfway along, at x 430, shown white on the frame.
        editor.drag(400, 300, 460, 300);

        List<Vertex> vertices = Editor.vertices();
        assertEquals(1, vertices.size());
        assertFalse(vertices.get(0).isFixed());
        assertEquals(400, vertices.get(0).getX(), 0.5);
        assertEquals(460, vertices.get(0).getTargetX(), 0.5);
        assertEquals(Color.WHITE, shownPixel(editor, 430, 300));
    }

    @Test
    public void stabilizeTapAddsAFixedVertex() throws Exception {
        Editor editor = Editor.loaded();
        editor.click(R.id.btEstabilizar);
        // A single tap in stabilize mode must add one fixed vertex at the tap point; only its y is
        // checked.
        editor.tap(200, 150);

        List<Vertex> vertices = Editor.vertices();
        assertEquals(1, vertices.size());
        assertTrue(vertices.get(0).isFixed());
        assertEquals(150, vertices.get(0).getY(), 0.5);
    }

    @Test
    public void sequenceDragLaysAnArrowEachStep() throws Exception {
        Editor editor = Editor.loaded();
        editor.click(R.id.btMovSequence);
        // Progress 16 on the brush seek bar must show the detalhesTopo preview with a
        // 50-pixel-wide icon.
        userMoves(editor, R.id.seekTamanhoPincel, 16);
        assertEquals(View.VISIBLE, details(editor).getVisibility());
        Bitmap icon = ((BitmapDrawable) details(editor).getDrawable()).getBitmap();
        assertEquals(50, icon.getWidth());

        // 40 screen pixels are 100 picture pixels at the fit scale of 0.4; the drag moves 60 at a time.
        assertEquals(0.4f, editor.scale(), 0.001f);
        // A 600-unit drag along y 300 must leave five vertices; the loop checks that each one
        // starts where the previous one's target ends.
        editor.drag(100, 300, 700, 300);
        List<Vertex> chain = Editor.vertices();
        assertEquals(5, chain.size());
        for (int i = 1; i < chain.size(); i++) {
            assertEquals(chain.get(i - 1).getTargetX(), chain.get(i).getX(), 0.01);
        }
    }

    @Test
    public void maskPaintsAndEraseMaskFrees() throws Exception {
        Editor editor = Editor.loaded();
        editor.click(R.id.btMask);
        userMoves(editor, R.id.seekTamanhoPincel, 17);
        // Progress 17 must give brush size 20 and a 48-pixel-wide icon, against the 50-pixel icon
        // that progress 16 gives in the sequence test.
        assertEquals(20, MotionToolController.getBrushSize());
        assertEquals(48, ((BitmapDrawable) details(editor).getDrawable()).getBitmap().getWidth());

        editor.drag(300, 200, 400, 200);
        // The stroke must be opaque in the mask preview at its midpoint, and the shown frame there
        // must be more than 50 red levels above the photo.
        assertEquals(255, Color.alpha(MotionToolController.getPreviewBitmap().getPixel(350, 200)));
        assertTrue(Color.red(shownPixel(editor, 350, 200)) > Color.red(Editor.photo().getPixel(350, 200)) + 50);

        editor.click(R.id.btApagarMascara);
        editor.drag(300, 200, 400, 200);
        // Dragging the same path with the btApagarMascara tool must clear the preview there back
        // to full transparency.
        assertEquals(0, Color.alpha(MotionToolController.getPreviewBitmap().getPixel(350, 200)));
    }

    @Test
    public void selectThenDeleteRemovesTheSelectedVertices() throws Exception {
        Editor editor = Editor.loaded();
        editor.click(R.id.btMovimento);
        // Two vertices, the first inside and the second outside the selection box dragged later
        // from (150, 150) to (250, 250).
        editor.drag(200, 200, 220, 200);
        editor.drag(600, 400, 620, 400);
        View delete = editor.activity.findViewById(R.id.btDelete);
        View word = editor.activity.findViewById(R.id.txtDelete);
        // isShown also checks every ancestor's visibility, so the label must be hidden even if a
        // parent panel is what hides it.
        assertFalse(word.isShown());

        editor.click(R.id.btSelect);
        editor.drag(150, 150, 250, 250);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertTrue(word.isShown());
        editor.click(R.id.btDelete);

        List<Vertex> left = Editor.vertices();
        // Only the vertex at x 600 survives, and the delete button must go back to INVISIBLE, not
        // GONE.
        assertEquals(1, left.size());
        assertEquals(600, left.get(0).getX(), 0.5);
        assertEquals(View.INVISIBLE, delete.getVisibility());
        assertFalse(word.isShown());
    }

    @Test
    public void zoomPinchScalesAndDragMovesThePicture() throws Exception {
        Editor editor = Editor.loaded();
        editor.click(R.id.btMask);
        editor.click(R.id.btZoom);
        // Switching from the mask tool to zoom must leave the detalhesTopo preview INVISIBLE.
        assertEquals(View.INVISIBLE, details(editor).getVisibility());
        // Two fingers 100 picture pixels apart move to 200 apart about the same centre.
        editor.touch(MotionEvent.ACTION_DOWN, 350, 300);
        // The second finger goes down with pointer index 1 packed into the action's index bits, as
        // MotionEvent expects for ACTION_POINTER_DOWN.
        editor.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 350, 300, 450, 300);
        editor.touch(MotionEvent.ACTION_MOVE, 300, 300, 500, 300);
        editor.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 500, 300);
        editor.touch(MotionEvent.ACTION_UP, 300, 300);
        // The finger gap grows from 100 to 200, so the fit scale of 0.4 must double to 0.8.
        assertEquals(0.8f, editor.scale(), 0.001f);

        // A one-finger drag in zoom mode pans the picture; the later tap at (100, 100) must still
        // land on picture x 100 at scale 0.8.
        editor.drag(400, 300, 350, 300);
        editor.click(R.id.btEstabilizar);
        editor.tap(100, 100);
        assertEquals(100, Editor.vertices().get(0).getX(), 0.5);
        assertEquals(0.8f, editor.scale(), 0.001f);
    }

    @Test
    public void playShowsTheLoopAndStopEndsIt() throws Exception {
        Editor editor = Editor.loaded();
        editor.click(R.id.btMovimento);
        editor.drag(400, 300, 460, 300);

        // The brush panel of the mask tool stays while the loop plays, clear of the speed panel.
        editor.click(R.id.btMask);
        editor.click(R.id.btPlay);
        // Runs the queued main-looper work so play's panel changes happen before the panels are
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        View speedPanel = editor.activity.findViewById(R.id.subToolVelocidadePreview);
        assertEquals(View.VISIBLE, speedPanel.getVisibility());
        assertEquals(View.VISIBLE, editor.activity.findViewById(R.id.subToolTamMascara).getVisibility());
        Rect speed = onScreen(editor, R.id.subToolVelocidadePreview);
        assertFalse(speed.isEmpty());
        assertFalse(Rect.intersects(speed, onScreen(editor, R.id.subToolTamMascara)));
        // Progress 8000 must set the loop duration to 2000 ms, the same value the save test uses
        // for its shortest loop.
        userMoves(editor, R.id.seekTempoVelocidade, 8000);
        assertEquals(2000, FrameAnimator.getInstance().duration);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms of playback the shown pixel at (430, 300) must no longer be white.
        assertNotEquals(Color.WHITE, shownPixel(editor, 430, 300));

        // A second click on play stops the loop: the speed panel turns INVISIBLE and, once the
        // looper runs, the white pixel returns.
        editor.click(R.id.btPlay);
        assertEquals(View.INVISIBLE, speedPanel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Color.WHITE, shownPixel(editor, 430, 300));
    }
}
