/*
 * Runs the photo editor: at creation it asks the system picker for an image, and the result
 * decodes it and hands it to a FrameAnimator. Before that, the editor buttons stay disabled and
 * touches are ignored. Each touch on the frame view is mapped back through the display matrix into
 * picture coordinates and handled according to the tool mode in MotionToolController. Each edit is
 * pushed to the shared UndoHistory, and showFrame redraws the frame. Play toggles the looping
 * preview, whose frames come back through onFrame. Save sets a recording list that onFrame fills
 * for one loop and then hands to a background thread, which encodes it to MP4.
 */
package lorberex.PhotoMotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import lorberex.PhotoMotion.engine.AdManager;
import lorberex.PhotoMotion.engine.FileHelper;
import lorberex.PhotoMotion.engine.FrameAnimator;
import lorberex.PhotoMotion.engine.MotionToolController;
import lorberex.PhotoMotion.engine.UndoHistory;
import lorberex.PhotoMotion.geometry.Photo;
import lorberex.PhotoMotion.geometry.Vertex;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor. It asks for a photo, then the tools of MotionToolController place arrows, anchors and
 * the mask on it through touches on the frame; play previews the loop, and save records one loop
 * of FrameAnimator's frames as an MP4 video in the album folder.
 */
public class JavaActivity extends Activity implements MotionToolController.ToolListener,
        FrameAnimator.FrameListener, View.OnClickListener, View.OnTouchListener {
    /**
     * Request code of the photo picker; onActivityResult ignores results that carry any other
     * code.
     */
    static final int PICK_PHOTO = 1;
    /**
     * Used both to count the frames of one recorded loop and as the encoder's frame rate, so the
     * video lasts one loop.
     */
    static final int FPS = 30;
    private MotionToolController tools;
    private FrameAnimator animator;
    /**
     * Shared history, reset whenever a new photo is loaded.
     */
    private UndoHistory history = UndoHistory.getInstance();
    private ImageView frameView, detailsView;
    /**
     * Play, undo, redo and save, disabled until a photo has been decoded.
     */
    private View[] editorButtons;
    /**
     * Maps the picture onto the frame view: the zoom scale, then the pan.
     */
    private final Matrix matrix = new Matrix();
    /**
     * zoom multiplies the fit scale, panX/panY are a screen-pixel translation, lastX/lastY hold
     * the last one-finger point, and pinch holds the last two-finger distance, 0 when no pinch is
     * under way.
     */
    private float zoom = 1, panX, panY, lastX, lastY, pinch;
    /**
     * dragStart is set on each ACTION_DOWN and read on every later event of the gesture; chainEnd
     * is where the last chain link ended.
     */
    private Vertex dragStart, chainEnd;
    private List<Vertex> chain;
    /**
     * Mask area gathered during the current stroke, null between strokes.
     */
    private Bitmap stroke;
    /**
     * Non-null only while a save is recording frames.
     */
    private List<Bitmap> recording;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_java);
        // Must come before the AdManager.getInstance calls in the lifecycle methods below.
        AdManager.init(this);
        tools = MotionToolController.getInstance(this);
        tools.setListener(this);
        frameView = findViewById(R.id.imgFrame);
        frameView.setOnTouchListener(this);
        detailsView = findViewById(R.id.detalhesTopo);
        editorButtons = new View[]{findViewById(R.id.btPlay), findViewById(R.id.btUndo),
                findViewById(R.id.btRedo), findViewById(R.id.btSave)};
        for (View button : editorButtons) {
            button.setOnClickListener(this);
            button.setEnabled(false);
        }
        // The picker opens as soon as the editor is created; its answer arrives in
        // onActivityResult.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_PHOTO);
    }

    /**
     * A cancelled pick, or one that is no picture, leaves the tools disabled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null) {
            return;
        }
        // A stream the decoder can't read yields null, and a failing open leaves null too, so both
        // end in the same toast.
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
        }
        if (bitmap == null) {
            Toast.makeText(this, "This photo can't be opened", Toast.LENGTH_LONG).show();
            return;
        }
        // No starting vertices and scale 1, so edits start from an empty mesh in plain picture
        // coordinates.
        animator = FrameAnimator.getInstance(new Photo(bitmap, new ArrayList<Vertex>(), 1));
        animator.setFrameListener(this);
        // Clears undo steps left over from a previous photo.
        history.reset();
        tools.setControlsEnabled(true);
        for (View button : editorButtons) {
            button.setEnabled(true);
        }
        showFrame();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btPlay:
                if (tools.isPreviewVisible()) {
                    tools.hidePreview();
                } else {
                    tools.showPreview();
                }
                break;
            case R.id.btUndo:
                history.undo();
                showFrame();
                break;
            case R.id.btRedo:
                history.redo();
                showFrame();
                break;
            case R.id.btSave:
                // Showing the preview restarts the loop, so the recording starts at its beginning.
                recording = new ArrayList<>();
                tools.showPreview();
                break;
        }
    }

    /**
     * The screen's pixels per picture pixel: the fit of the picture into the view, times the zoom.
     */
    private float scale() {
        // Before layout the view is 0 wide, so fit falls back to 1; for a 400x300 view and an
        // 800x600 scaled picture, fit = min(0.5, 0.5) = 0.5, and zoom 2 gives scale 1.
        float fit = frameView.getWidth() == 0 || frameView.getHeight() == 0 ? 1 : Math.min(
                frameView.getWidth() / (float) FrameAnimator.getScaledWidth(),
                frameView.getHeight() / (float) FrameAnimator.getScaledHeight());
        return fit * zoom;
    }

    private void showFrame() {
        float scale = scale();
        // The overlay is drawn into the same frame bitmap before it is shown.
        Bitmap frame = animator.renderFrame(true, scale);
        tools.drawOverlay(frame, scale);
        show(frame, scale);
    }

    private void show(Bitmap frame, float scale) {
        // Scale first, then translate, so the pan stays in screen pixels whatever the zoom;
        // onTouch relies on inverting exactly this matrix.
        matrix.setScale(scale, scale);
        matrix.postTranslate(panX, panY);
        frameView.setImageMatrix(matrix);
        frameView.setImageBitmap(frame);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (animator == null) {
            // Before a photo is loaded the touch is not consumed.
            return false;
        }
        float scale = scale();
        // Inverting the display matrix turns the screen point into picture coordinates: with scale
        // 0.5 and pan (10, 20), a touch at (110, 220) maps to (200, 400).
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        Vertex here = new Vertex(point[0], point[1], true);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragStart = here;
        }
        // 1 lays an arrow, 2 an anchor, 3 and 6 paint the mask, 4 selects a region, 5 lays a chain
        // of arrows, and 7 zooms and pans.
        switch (tools.getMode()) {
            case 1:
                Vertex arrow = new Vertex(dragStart.getX(), dragStart.getY(), here.getX(), here.getY());
                // While the finger moves the arrow is shown as the selected vertex; on release the
                // selection is cleared and the arrow is added for good.
                animator.setSelectedVertex(action == MotionEvent.ACTION_UP ? null : arrow);
                if (action == MotionEvent.ACTION_UP) {
                    animator.addVertex(arrow);
                    history.pushVertex(arrow, false);
                }
                break;
            case 2:
                if (action == MotionEvent.ACTION_UP) {
                    // An anchor is placed only on release, at the release point.
                    animator.addVertex(here);
                    history.pushVertex(here, false);
                }
                break;
            case 3:
            case 6:
                paintMask(action, here, scale);
                break;
            case 4:
                // The region always spans from the touch-down point to the current one.
                tools.selectRegion(dragStart, here, scale);
                if (action == MotionEvent.ACTION_UP) {
                    tools.setSelectionActive(false);
                    tools.setDeleteButtonVisible(animator.hasSelection());
                }
                break;
            case 5:
                layChain(action, here, scale);
                break;
            case 7:
                zoom(event);
                break;
        }
        // Every consumed event redraws the frame, whatever the mode.
        showFrame();
        // Consuming the event is what keeps the later MOVE and UP events of the gesture coming
        // here.
        return true;
    }

    /**
     * The areas that one stroke masks (mode 3) or frees (mode 6) are gathered into one undo step.
     */
    private void paintMask(int action, Vertex here, float scale) {
        boolean erase = tools.getMode() == 6;
        Bitmap area = erase ? tools.keepRegion(here.getX(), here.getY(), scale)
                : tools.eraseRegion(here.getX(), here.getY(), scale);
        tools.setShowCursor(action != MotionEvent.ACTION_UP);
        // A null stroke is also restarted, which covers a stroke whose first areas were null.
        if (action == MotionEvent.ACTION_DOWN || stroke == null) {
            stroke = area;
        } else if (area != null) {
            // Each area is only what the mask gained or lost since the last, so they add up.
            Paint add = new Paint();
            add.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            // ADD sums the areas into the stroke bitmap, so the stroke covers everything touched.
            new Canvas(stroke).drawBitmap(area, 0, 0, add);
        }
        if (action == MotionEvent.ACTION_UP && stroke != null) {
            // The stroke is cleared so the next touch-down starts a fresh undo step.
            history.pushBitmap(stroke, MotionToolController.getPreviewBitmap(), erase);
            stroke = null;
        }
    }

    /**
     * Each time the drag has gone the sequence step (on screen) since the last link, an arrow is
     * laid from there to here. The whole chain is one undo step.
     */
    private void layChain(int action, Vertex here, float scale) {
        if (action == MotionEvent.ACTION_DOWN) {
            chain = new ArrayList<>();
            chainEnd = here;
        } else if (chainEnd.distanceTo(here) >= tools.getSequenceStep() / scale) {
            Vertex link = new Vertex(chainEnd.getX(), chainEnd.getY(), here.getX(), here.getY());
            animator.addVertex(link);
            chain.add(link);
            // The next link starts where this one ended, so links join end to end.
            chainEnd = here;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A drag shorter than one step pushes an empty list.
            history.pushVertices(chain, false);
        }
    }

    /**
     * One finger pans; two pinch, keeping the point between them in place.
     */
    private void zoom(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            // pinch > 0 means the previous event already measured two fingers; the first
            // two-finger event only records the distance.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pinch > 0) {
                float factor = distance / pinch;
                float focusX = (event.getX(0) + event.getX(1)) / 2, focusY = (event.getY(0) + event.getY(1)) / 2;
                zoom *= factor;
                // Keeps the focus under the fingers: with pan 0, focus 100 and factor 2, the pan
                // becomes 100 - 100 * 2 = -100, and the picture point that was at screen 100 is
                // still there.
                panX = focusX - (focusX - panX) * factor;
                panY = focusY - (focusY - panY) * factor;
            }
            pinch = distance;
        } else {
            // pinch == 0 skips the first one-finger move after a pinch, whose lastX/lastY are
            // stale, so the picture doesn't jump.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pinch == 0) {
                panX += event.getX() - lastX;
                panY += event.getY() - lastY;
            }
            pinch = 0;
            lastX = event.getX();
            lastY = event.getY();
        }
    }

    @Override
    public void onFrame(Bitmap frame) {
        show(frame, scale());
        if (recording != null) {
            // Bitmap.copy makes a separate immutable ARGB_8888 bitmap, so later drawing into the
            // passed frame leaves the recorded one unchanged.
            recording.add(frame.copy(Bitmap.Config.ARGB_8888, false));
            // The duration is in milliseconds: 2000 ms at 30 fps gives 2000 * 30 / 1000 = 60
            // frames per loop.
            if (recording.size() >= animator.duration * FPS / 1000) {
                save(recording);
                // Cleared so that later frames of the loop are only shown.
                recording = null;
            }
        }
    }

    /**
     * Encodes the frames away from the UI thread, then says where the video went.
     */
    private void save(final List<Bitmap> frames) {
        // The millisecond timestamp keeps the names of successive saves apart.
        final File file = new File(FileHelper.getAlbumFolder(this), "PhotoMotion_" + System.currentTimeMillis() + ".mp4");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message = "Video saved to " + file.getPath();
                try {
                    AndroidSequenceEncoder encoder = AndroidSequenceEncoder.createSequenceEncoder(file, FPS);
                    for (Bitmap frame : frames) {
                        encoder.encodeImage(frame);
                    }
                    encoder.finish();
                } catch (IOException e) {
                    // A failed encode deletes the partial file so the album won't list it.
                    file.delete();
                    message = "The video could not be saved";
                }
                final String text = message;
                // The toast and the ad have to run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(JavaActivity.this, text, Toast.LENGTH_LONG).show();
                        AdManager.getInstance().showInterstitial();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onMovementSelected() {
        showDetails(null);
    }

    @Override
    public void onStabilizeSelected() {
        showDetails(null);
    }

    @Override
    public void onSequenceSelected() {
    }

    @Override
    public void onMaskSelected() {
    }

    @Override
    public void onEraseMaskSelected() {
    }

    @Override
    public void onDeleteSelected() {
        // The selection is read before it is cleared, so the history gets the vertices that were
        // removed.
        List<Vertex> selected = animator.getSelectedVertices();
        animator.clearSelection();
        history.pushVertices(selected, true);
        tools.setDeleteButtonVisible(false);
        showFrame();
    }

    @Override
    public void onSelectSelected() {
        showDetails(null);
    }

    @Override
    public void onZoomSelected() {
        showDetails(null);
    }

    @Override
    public void onMaskSizeChanged(int newSize, Bitmap cursor) {
        showDetails(cursor);
    }

    @Override
    public void onSpeedChanged(int newRate) {
        // While the seek bar moves, only the stored duration changes.
        animator.setDuration(newRate);
    }

    /**
     * The running loop keeps its length until it restarts, so it restarts with the new one.
     */
    @Override
    public void onSpeedReleased(int newRate) {
        animator.setDuration(newRate);
        if (tools.isPreviewVisible()) {
            animator.startAnimation();
        }
    }

    /**
     * The release of the seek bar sends a null icon, which hides the details.
     */
    @Override
    public void onSequenceChanged(int newSpacing, Bitmap icon) {
        showDetails(icon);
    }

    private void showDetails(Bitmap details) {
        detailsView.setImageBitmap(details);
        // INVISIBLE keeps the view's layout space.
        detailsView.setVisibility(details == null ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPreviewShown() {
        animator.startAnimation();
    }

    /**
     * Stopping the loop also drops a recording that has not finished.
     */
    @Override
    public void onPreviewHidden() {
        recording = null;
        // Afterwards showFrame draws the still frame again with the overlay.
        animator.stopAnimation(this);
        showFrame();
    }

    @Override
    protected void onPause() {
        // The banner is paused before the activity pauses and resumed after it resumes.
        AdManager.getInstance().pauseBanner(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.getInstance().resumeBanner(this);
    }

    @Override
    protected void onDestroy() {
        AdManager.getInstance().destroyBanner(this);
        // animator stays null when no photo was picked.
        if (animator != null) {
            animator.stopAnimation(this);
        }
        super.onDestroy();
    }
}
