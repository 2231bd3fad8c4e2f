/*
 * Drives the photo-motion editing toolbar: it maps toolbar buttons to a numeric tool mode, keeps
 * the brush size, sequence spacing and preview speed, and reports each change to one ToolListener.
 * It also holds a per-screen mask bitmap, inside MaskRenderer, that touch handlers grow or cut
 * with soft circles, and it draws that mask, a dashed selection box and a brush cursor over a
 * frame. A single static instance is shared, and getInstance rebinds it to the given activity and
 * rebuilds its views and renderer on every call. Vertex selection runs through FrameAnimator's
 * vertex visitor, so selection state lives on the vertices rather than here.
 */
package lorberex.PhotoMotion.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import lorberex.PhotoMotion.R;
import lorberex.PhotoMotion.geometry.Vertex;

import java.text.NumberFormat;

import static lorberex.PhotoMotion.geometry.DrawingConstants.TAM_DASHES;

/**
 * Clicks on every tool button arrive here; the static helpers read the shared instance.
 */
public class MotionToolController implements View.OnClickListener {
    /**
     * Starting sequence spacing, kept inside MIN_STEP..MAX_STEP so it maps onto the brush seek bar
     * as progress 40.
     */
    private static final int DEFAULT_STEP = 64;
    public static final int MAX_STEP = 240;
    public static final int MIN_STEP = 24;
    private static MotionToolController instance;
    /**
     * Stroke width in screen pixels; overlay drawing divides it by the view scale and floors it at
     * half this value.
     */
    private static float STROKE_WIDTH = 4.0F;
    private Activity activity;
    private int alpha = 150;
    // mode: 0 none, 1 movement, 2 stabilize, 3 mask, 4 select, 5 sequence, 6 erase mask, 7 zoom
    private int brushSize = 20, speed = 10000, fillColor = -1, sequenceStep = DEFAULT_STEP, mode = 0;
    private boolean enabled = true,
            showCursor, showSelection, eraseMode, pendingUpdate, previewVisible = false;
    private ImageButton movementButton, sequenceButton, maskButton, eraseButton, stabilizeButton, zoomButton, selectButton, deleteButton;
    private SeekBar brushSeek, speedSeek;
    private RelativeLayout maskPanel, speedPanel;
    private ImageView detailsImage;
    private View deleteWord;
    private Paint strokePaint, fillPaint, dashPaint;
    private float touchX, touchY;
    private MaskRenderer renderer;
    private Vertex startPoint, endPoint;
    private ToolListener listener;

    private MotionToolController() {
    }

    /**
     * Rebuilds all views, paints and the renderer on every call, not just the first, so any mask
     * held before is dropped and the buttons are disabled again.
     */
    public static MotionToolController getInstance(Activity activity) {
        if (instance == null) {
            instance = new MotionToolController();
        }
        instance.activity = activity;
        instance.initViews();
        return instance;
    }

    /**
     * Hands out the renderer's live mask bitmap, not a copy, so drawing on it changes the mask;
     * null when no instance exists or no mask has been painted.
     */
    public static Bitmap getPreviewBitmap() {
        return instance != null ? instance.renderer.maskBitmap : null;
    }

    public static int getBrushSize() {
        return instance.brushSize;
    }

    /**
     * Falls back to 150, the same alpha the fields start with, when no controller has been
     * created.
     */
    public static int getAlpha() {
        return instance == null ? 150 : instance.alpha;
    }

    public static int getFillColor() {
        return instance == null ? Color.RED : instance.renderer.getPreviewColor();
    }

    /**
     * Icon is sequenceStep + 10 pixels wide and 10 high: a segment of exactly sequenceStep pixels
     * with a 5-pixel margin at each end, e.g. step 64 gives a 74x10 bitmap.
     */
    private Bitmap createSpacingIcon() {
        Bitmap bitmap = Bitmap.createBitmap(sequenceStep + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Vertex start = new Vertex(5, 5, sequenceStep + 5, 5);
        start.drawLine(canvas, 255, 1);
        start.drawPoints(canvas, 255, 1);
        return bitmap;
    }

    /**
     * Side length leaves one stroke width around the circle: brush 20 with stroke 4 gives 2*20 +
     * 2*4 = 48, with the circle of radius 20 centred at (24, 24).
     */
    private Bitmap createBrushCursor() {
        Bitmap bitmap = Bitmap.createBitmap(Math.round(2 * getBrushSize() + 2 * STROKE_WIDTH), Math.round(2 * getBrushSize() + 2 * STROKE_WIDTH), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        strokePaint.setStrokeWidth(STROKE_WIDTH);
        // Mode 3 (paint mask) shows a red fill; every other mode, in practice erase mode 6, shows
        // green.
        if (mode == 3) {
            fillPaint.setColor(Color.RED);
        } else {
            fillPaint.setColor(Color.GREEN);
        }
        // The fill is drawn before the outline so the white stroke stays on top of the coloured
        // disc.
        canvas.drawCircle(Math.round(bitmap.getWidth() / 2f), Math.round(bitmap.getHeight() / 2f), getBrushSize(), fillPaint);
        canvas.drawCircle(Math.round(bitmap.getWidth() / 2f), Math.round(bitmap.getHeight() / 2f), getBrushSize(), strokePaint);

        return bitmap;
    }

    /**
     * Records the touch point so drawOverlay can draw the cursor there, then removes a soft circle
     * from the mask and returns the removed part, or null when no mask exists yet.
     */
    public Bitmap keepRegion(float x, float y, float scale) {
        touchX = x;
        touchY = y;
        return renderer.keepCircle(x, y, scale);
    }

    /**
     * Returns null before initViews has created a renderer.
     */
    public BlurMaskFilter createBlurFilter(float scale) {
        return renderer != null ? renderer.createBlurFilter(scale) : null;
    }

    /**
     * Clears the selected flag on every vertex and hides the delete controls shown by a tap
     * selection.
     */
    public void clearSelection() {
        FrameAnimator.getInstance().forEachVertex(new DeselectAction());
        setDeleteButtonVisible(false);
    }

    /**
     * SeekBar only notifies on a real change, so stepping through 1 and 2 first makes sure the
     * final setProgress differs from the current value and SpeedListener recomputes speed. The bar
     * is inverted: setSpeed(4000) sets progress 6000, which the listener turns back into 10000 -
     * 6000 = 4000 ms.
     */
    public void setSpeed(int value) {
        speed = value;
        speedSeek.setProgress(1);
        speedSeek.setProgress(2);
        speedSeek.setProgress(10000 - value);
    }

    /**
     * A null bitmap drops the mask; otherwise a mutable copy becomes the new mask, so the caller's
     * bitmap is never drawn on.
     */
    public void setPreviewBitmap(Bitmap maskBitmap) {
        if (maskBitmap == null) {
            renderer.clearMask();
        } else {
            renderer.setMaskBitmap(maskBitmap);
        }
    }

    /**
     * The target bitmap is changed in place in three layers: mask tint first, then the dashed
     * selection box, then the brush cursor.
     */
    public void drawOverlay(Bitmap bitmap, float scale) {
        renderer.applyMask(bitmap);

        Canvas canvas = new Canvas(bitmap);
        // Keeps lines the same width on screen when the frame is scaled, but never thinner than 2
        // px: scale 4 gives max(1, 2) = 2, scale 0.5 gives max(8, 2) = 8.
        float tamStroke = Math.max(STROKE_WIDTH / scale, STROKE_WIDTH / 2);
        if (endPoint != null && startPoint != null && showSelection) {
            // Dash and gap lengths are divided by the scale so the dash pattern looks the same
            // size at any zoom.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{TAM_DASHES / scale, TAM_DASHES * 2 / scale}, 0));
            dashPaint.setStrokeWidth(tamStroke);
            canvas.drawRect(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY(), dashPaint);
            Log.w("-----tamStroke", "" + tamStroke);
        }

        // The cursor radius is also divided by scale, so a 20 px brush at scale 2 is drawn as a
        // 10-unit circle in frame coordinates.
        if (showCursor) {
            strokePaint.setStrokeWidth(tamStroke);
            canvas.drawCircle(touchX, touchY, getBrushSize() / scale, strokePaint);
        }
    }

    /**
     * The two points may be dragged in any direction; the rectangle is built from their minimum
     * and maximum so it is never inverted.
     */
    public void selectRegion(Vertex start, Vertex end, final float scale) {
        startPoint = start;
        endPoint = end;
        final Rect rect = new Rect(
                Math.round(end.getX() < start.getX() ? end.getX() : start.getX()),
                Math.round(end.getY() < start.getY() ? end.getY() : start.getY()),
                Math.round(end.getX() > start.getX() ? end.getX() : start.getX()),
                Math.round(end.getY() > start.getY() ? end.getY() : start.getY()));
        showSelection = true;
        // Every vertex is set selected or deselected here, so vertices outside the box lose any
        // earlier selection.
        FrameAnimator.getInstance().forEachVertex(new FrameAnimator.VertexVisitor() {
            @Override
            public void visit(Vertex vertex) {
                vertex.setSelected(rect.contains(Math.round(vertex.getX()), Math.round(vertex.getY())));
            }
        });
        // A drag no longer than 20 * scale counts as a tap: e.g. at scale 1 a 15-pixel drag also
        // selects the vertices within 20 units of the start point. Only this tap path shows the
        // delete button.
        if (start.distanceTo(end) <= 20.0 * scale) {
            FrameAnimator.getInstance().forEachVertex(new FrameAnimator.VertexVisitor() {
                @Override
                public void visit(Vertex vertex) {
                    if (vertex.isNear(start, 20.0 * scale)) {
                        vertex.setSelected(true);
                        setDeleteButtonVisible(true);
                    }
                }
            });
        }

    }

    public void setListener(ToolListener listener) {
        this.listener = listener;
    }

    public void setSelectionActive(boolean active) {
        this.showSelection = active;
    }

    /**
     * Records the touch point for the cursor and adds a soft circle to the mask, returning only
     * the part of the circle that the mask did not already cover.
     */
    public Bitmap eraseRegion(float x, float y, float scale) {
        touchX = x;
        touchY = y;
        return renderer.eraseCircle(x, y, scale);
    }

    public void setShowCursor(boolean showCursor) {
        this.showCursor = showCursor;
    }

    public int getSequenceStep() {
        return sequenceStep;
    }

    /**
     * The label copies the button's visibility so the two always show and hide together.
     */
    public void setDeleteButtonVisible(boolean visible) {
        deleteButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        deleteWord.setVisibility(deleteButton.getVisibility());
    }

    public void setMaskPanelVisible(boolean visible) {
        maskPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public int getMode() {
        return mode;
    }

    public void setSpeedPanelVisible(boolean visible) {
        speedPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only the switch from disabled to enabled resets the preview flag, both panels and the delete
     * controls; disabling leaves them as they are. The delete button is left out of the enable
     * toggle.
     */
    public void setControlsEnabled(boolean state) {
        if (state && !enabled) {
            previewVisible = false;
            maskPanel.setVisibility(View.INVISIBLE);
            speedPanel.setVisibility(View.INVISIBLE);
            setDeleteButtonVisible(false);
        }
        enabled = state;
        stabilizeButton.setEnabled(state);
        movementButton.setEnabled(state);
        sequenceButton.setEnabled(state);
        maskButton.setEnabled(state);
        eraseButton.setEnabled(state);
        selectButton.setEnabled(state);
        zoomButton.setEnabled(state);
    }

    public boolean isPreviewVisible() {
        return previewVisible;
    }

    public void hidePreview() {
        previewVisible = false;
        speedPanel.setVisibility(View.INVISIBLE);
        if (listener != null) {
            listener.onPreviewHidden();
        }
    }

    public void showPreview() {
        previewVisible = true;
        speedPanel.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onPreviewShown();
        }
    }

    /**
     * A fresh MaskRenderer starts with no mask, so any mask painted before this call is dropped.
     */
    public void initViews() {
        this.renderer = new MaskRenderer();

        detailsImage = activity.findViewById(R.id.detalhesTopo);
        detailsImage.setVisibility(View.INVISIBLE);

        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setFilterBitmap(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStrokeWidth(STROKE_WIDTH);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(STROKE_WIDTH);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // Alpha and colour are taken from the renderer's preview paint, which is 150 and red at
        // this point.
        fillPaint.setAlpha(renderer.getPreviewAlpha());
        fillPaint.setColor(renderer.getPreviewColor());

        movementButton = activity.findViewById(R.id.btMovimento);
        // Every tool button starts disabled; setControlsEnabled(true) is what turns them on.
        movementButton.setEnabled(false);
        movementButton.setOnClickListener(this);

        sequenceButton = activity.findViewById(R.id.btMovSequence);
        sequenceButton.setEnabled(false);
        sequenceButton.setOnClickListener(this);

        selectButton = activity.findViewById(R.id.btSelect);
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(this);

        zoomButton = activity.findViewById(R.id.btZoom);
        zoomButton.setEnabled(false);
        zoomButton.setOnClickListener(this);

        stabilizeButton = activity.findViewById(R.id.btEstabilizar);
        stabilizeButton.setEnabled(false);
        stabilizeButton.setOnClickListener(this);

        maskButton = activity.findViewById(R.id.btMask);
        maskButton.setEnabled(false);
        maskButton.setOnClickListener(this);

        eraseButton = activity.findViewById(R.id.btApagarMascara);
        eraseButton.setEnabled(false);
        eraseButton.setOnClickListener(this);

        deleteButton = activity.findViewById(R.id.btDelete);
        deleteWord = activity.findViewById(R.id.txtDelete);
        setDeleteButtonVisible(false);
        deleteButton.setOnClickListener(this);

        brushSeek = activity.findViewById(R.id.seekTamanhoPincel);
        brushSeek.setOnSeekBarChangeListener(new BrushSizeListener());
        speedSeek = activity.findViewById(R.id.seekTempoVelocidade);
        // Progress runs 0..8000 and SpeedListener maps it to a speed from 10000 ms down to 2000
        // ms.
        speedSeek.setMax(10000 - 2000);
        speedSeek.setOnSeekBarChangeListener(new SpeedListener());

        maskPanel = activity.findViewById(R.id.subToolTamMascara);
        maskPanel.setVisibility(View.INVISIBLE);
        speedPanel = activity.findViewById(R.id.subToolVelocidadePreview);
        speedPanel.setVisibility(View.INVISIBLE);

        renderer.clearMask();
        // Applies the controller's stored alpha, which may differ from the 150 the renderer set up
        // for itself.
        renderer.setPreviewAlpha(alpha);
        previewVisible = false;
    }

    /**
     * Each click first hides both panels and the delete controls and clears erase mode, so the
     * case that follows only has to show what its tool needs. The listener must be set before any
     * tool button is clicked, because the cases call it directly.
     */
    @Override
    public void onClick(View v) {
        maskPanel.setVisibility(View.INVISIBLE);
        speedPanel.setVisibility(View.INVISIBLE);
        setDeleteButtonVisible(false);
        eraseMode = false;

        switch (v.getId()) {
            case R.id.btMovimento:
                clearSelection();
                movementButton.setVisibility(View.VISIBLE);
                eraseButton.setVisibility(View.VISIBLE);
                maskButton.setVisibility(View.VISIBLE);
                sequenceButton.setVisibility(View.VISIBLE);
                stabilizeButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.VISIBLE);
                zoomButton.setVisibility(View.VISIBLE);

                hidePreview();
                mode = 1;
                listener.onMovementSelected();
                break;
            case R.id.btMask:
                maskButton.setVisibility(View.VISIBLE);
                eraseButton.setVisibility(View.VISIBLE);
                movementButton.setVisibility(View.VISIBLE);
                sequenceButton.setVisibility(View.VISIBLE);
                stabilizeButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.VISIBLE);
                zoomButton.setVisibility(View.VISIBLE);

                clearSelection();
                hidePreview();
                mode = 3;
                maskPanel.setVisibility(View.VISIBLE);
                // Brush sizes run 3..100, stored as progress plus 3: a brush of 20 puts the bar at
                // 17.
                brushSeek.setMax(100 - 3);
                brushSeek.setProgress(brushSize - 3);

                listener.onMaskSelected();
                // Sends a fresh cursor bitmap so the listener sees the current size and a red fill
                // without waiting for the seek bar to move.
                listener.onMaskSizeChanged(getBrushSize(), createBrushCursor());
                break;
            case R.id.btApagarMascara:
                eraseButton.setVisibility(View.VISIBLE);
                maskButton.setVisibility(View.VISIBLE);
                movementButton.setVisibility(View.VISIBLE);
                sequenceButton.setVisibility(View.VISIBLE);
                stabilizeButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.VISIBLE);
                zoomButton.setVisibility(View.VISIBLE);

                clearSelection();
                hidePreview();
                // Erase mode 6 uses the same brush size and seek-bar range as mask mode 3, and its
                // cursor is drawn green.
                eraseMode = true;
                mode = 6;
                maskPanel.setVisibility(View.VISIBLE);
                brushSeek.setMax(100 - 3);
                brushSeek.setProgress(brushSize - 3);
                listener.onEraseMaskSelected();
                listener.onMaskSizeChanged(getBrushSize(), createBrushCursor());
                break;
            case R.id.btEstabilizar:
                clearSelection();
                stabilizeButton.setVisibility(View.VISIBLE);
                eraseButton.setVisibility(View.VISIBLE);
                movementButton.setVisibility(View.VISIBLE);
                sequenceButton.setVisibility(View.VISIBLE);
                maskButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.VISIBLE);
                zoomButton.setVisibility(View.VISIBLE);

                hidePreview();
                mode = 2;
                listener.onStabilizeSelected();
                break;
            // Delete keeps the current mode and selection; the listener is expected to remove the
            // selected vertices.
            case R.id.btDelete:
                hidePreview();
                listener.onDeleteSelected();
                break;
            case R.id.btSelect:
                selectButton.setVisibility(View.VISIBLE);
                eraseButton.setVisibility(View.VISIBLE);
                movementButton.setVisibility(View.VISIBLE);
                sequenceButton.setVisibility(View.VISIBLE);
                stabilizeButton.setVisibility(View.VISIBLE);
                zoomButton.setVisibility(View.VISIBLE);

                clearSelection();
                hidePreview();
                mode = 4;
                listener.onSelectSelected();
                break;
            case R.id.btMovSequence:
                clearSelection();
                sequenceButton.setVisibility(View.VISIBLE);
                maskButton.setVisibility(View.VISIBLE);
                eraseButton.setVisibility(View.VISIBLE);
                movementButton.setVisibility(View.VISIBLE);
                stabilizeButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.VISIBLE);
                zoomButton.setVisibility(View.VISIBLE);

                hidePreview();
                mode = 5;
                maskPanel.setVisibility(View.VISIBLE);
                // The same seek bar is reused for spacing 24..240, stored as progress plus
                // MIN_STEP: the default 64 puts it at 40.
                brushSeek.setMax(MAX_STEP - MIN_STEP);
                brushSeek.setProgress(sequenceStep - MIN_STEP);

                listener.onSequenceSelected();
                listener.onSequenceChanged(sequenceStep, createSpacingIcon());
                break;
            case R.id.btZoom:
                zoomButton.setVisibility(View.VISIBLE);
                eraseButton.setVisibility(View.VISIBLE);
                movementButton.setVisibility(View.VISIBLE);
                sequenceButton.setVisibility(View.VISIBLE);
                stabilizeButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.VISIBLE);
                maskButton.setVisibility(View.VISIBLE);

                hidePreview();
                mode = 7;
                listener.onZoomSelected();
                break;
            // Any other view id turns the tool off (mode 0) without calling the listener.
            default:
                mode = 0;
                break;
        }
    }

    /**
     * Callbacks the editor screen implements; the controller keeps one listener, set through
     * setListener.
     */
    public interface ToolListener {
        void onMovementSelected();

        void onStabilizeSelected();

        void onSequenceSelected();

        void onMaskSelected();

        void onEraseMaskSelected();

        void onDeleteSelected();

        void onSelectSelected();

        void onZoomSelected();

        void onMaskSizeChanged(int newSize, Bitmap cursor);

        void onSpeedChanged(int newRate);

        void onSpeedReleased(int newRate);

        void onSequenceChanged(int newSpacing, Bitmap icon);

        void onPreviewHidden();

        void onPreviewShown();
    }

    /**
     * Converts the inverted speed bar to milliseconds and, while the user drags, shows the value
     * in a round badge.
     */
    class SpeedListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With max 8000 this is 10000 - progress: progress 0 gives 10000 ms and progress 8000
            // gives 2000 ms.
            speed = 10000 - Math.round((progress / (float) seekBar.getMax()) * 8000);
            // Changes made in code, such as those from setSpeed, only update speed; the badge and
            // onSpeedChanged only fire for user drags.
            if (fromUser) {
                NumberFormat numberFormat = NumberFormat.getInstance();
                numberFormat.setMaximumFractionDigits(1);
                // The badge is sized to the details image, so that view must already be laid out
                // with a non-zero size.
                Bitmap bitmap = Bitmap.createBitmap(detailsImage.getWidth(), detailsImage.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setFilterBitmap(true);
                p.setColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorAccentNew, null));
                p.setStyle(Paint.Style.FILL);

                int left = bitmap.getWidth() / 2;
                int top = bitmap.getHeight() / 2;
                canvas.drawCircle(left, top, canvas.getHeight() / 2 - 2, p);
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(4);
                canvas.drawCircle(left, top, canvas.getHeight() / 2 - 2, p);

                Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
                pp.setColor(Color.WHITE);
                pp.setTextAlign(Paint.Align.CENTER);
                pp.setTextSize(60);
                pp.setFakeBoldText(true);
                // Shows seconds with at most one decimal: 4000 ms becomes "4s" and 2500 ms becomes
                // "2.5s", in the device locale's number format.
                canvas.drawText(numberFormat.format(speed / 1000f) + "s",
                        Math.round(canvas.getWidth() / 2f),
                        Math.round(canvas.getHeight() / 2f - (pp.descent() + pp.ascent()) / 2),
                        pp);
                detailsImage.setImageBitmap(bitmap);

                listener.onSpeedChanged(speed);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The badge is only visible while the thumb is held down.
            detailsImage.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            detailsImage.setVisibility(View.INVISIBLE);
            // Sends the final speed once the thumb is released, after the onSpeedChanged calls
            // made during the drag.
            listener.onSpeedReleased(speed);
        }
    }

    /**
     * Visitor that clears the selected flag on each vertex it receives.
     */
    class DeselectAction implements FrameAnimator.VertexVisitor {
        @Override
        public void visit(Vertex vertex) {
            vertex.setSelected(false);
        }
    }

    /**
     * Holds the mask bitmap and the paints that add to it, cut from it and tint the frame with it;
     * maskCanvas always draws into the current maskBitmap.
     */
    private class MaskRenderer {

        private Bitmap maskBitmap;
        private Canvas maskCanvas;
        private Paint erasePaint;
        private Paint previewPaint;
        /**
         * Blur radius as a fraction of the on-screen brush radius, so edge softness grows with
         * brush size.
         */
        private float blurRadius = 0.1f;
        private BlurMaskFilter blurFilter;

        protected MaskRenderer() {
            blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
            erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            previewPaint.setAntiAlias(true);
            previewPaint.setFilterBitmap(true);
            previewPaint.setStyle(Paint.Style.FILL);
            previewPaint.setAlpha(150);
            previewPaint.setColor(Color.RED);
            previewPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            previewPaint.setMaskFilter(blurFilter);

            erasePaint.setStyle(Paint.Style.FILL);
            erasePaint.setFilterBitmap(true);
            erasePaint.setColor(Color.RED);
            erasePaint.setMaskFilter(blurFilter);
        }

        public int getPreviewColor() {
            return previewPaint.getColor();
        }

        /**
         * The mask is created on first use at FrameAnimator's scaled frame size. The returned
         * bitmap holds the new circle minus what the mask already had (DST_OUT), and after that
         * the circle is added to the mask itself.
         */
        public Bitmap eraseCircle(float x, float y, float scale) {
            if (maskBitmap == null) {
                maskBitmap = Bitmap.createBitmap(
                        FrameAnimator.getScaledWidth(), FrameAnimator.getScaledHeight(),
                        Bitmap.Config.ARGB_8888);
                maskCanvas = new Canvas(maskBitmap);
            }
            erasePaint.setMaskFilter(createBlurFilter(scale));
            Bitmap bitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cc = new Canvas(bitmap);

            // The xfermode is reset before and after the DST_OUT pass because erasePaint is shared
            // with keepCircle.
            erasePaint.setXfermode(null);
            cc.drawCircle(x, y, getBrushSize() * (1f / scale), erasePaint);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            cc.drawBitmap(maskBitmap, 0, 0, erasePaint);
            erasePaint.setXfermode(null);
            maskCanvas.drawCircle(x, y, getBrushSize() * (1f / scale), erasePaint);
            return bitmap;
        }

        /**
         * Blur radius is brush / scale * 0.1: brush 20 at scale 2 gives a 10-unit circle with a
         * 1.0 blur; brush sizes of at least 3 keep it above zero.
         */
        public BlurMaskFilter createBlurFilter(float scale) {
            return new BlurMaskFilter(getBrushSize() * (1f / scale) * blurRadius, BlurMaskFilter.Blur.NORMAL);
        }

        public void setPreviewAlpha(int alpha) {
            previewPaint.setAlpha(alpha);
        }

        /**
         * copy(..., true) gives a mutable ARGB_8888 bitmap, which a Canvas needs in order to draw
         * on it.
         */
        public void setMaskBitmap(Bitmap maskBitmap) {
            this.maskBitmap = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
            this.maskCanvas = new Canvas(this.maskBitmap);
        }

        public int getPreviewAlpha() {
            return previewPaint.getAlpha();
        }

        /**
         * Works only on an existing mask and returns null otherwise. The result keeps only the
         * part of the circle the mask covers (DST_IN), then CLEAR cuts that circle out of the
         * mask.
         */
        public Bitmap keepCircle(float x, float y, float scale) {
            Bitmap bitmap = null;
            if (maskBitmap != null) {
                bitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas cc = new Canvas(bitmap);
                erasePaint.setMaskFilter(createBlurFilter(scale));
                erasePaint.setXfermode(null);
                cc.drawCircle(x, y, getBrushSize() * (1f / scale), erasePaint);
                erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                cc.drawBitmap(maskBitmap, 0, 0, erasePaint);
                erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                maskCanvas.drawCircle(x, y, getBrushSize() * (1f / scale), erasePaint);
            }
            return bitmap;
        }

        /**
         * Blends the mask over the frame using the preview paint's alpha and blur.
         */
        public void applyMask(Bitmap dstBitmap) {
            if (maskBitmap != null) {
                new Canvas(dstBitmap).drawBitmap(maskBitmap, 0, 0, previewPaint);
            }
        }

        /**
         * Dropping the bitmap is enough, because eraseCircle creates a blank mask the next time it
         * is needed.
         */
        public void clearMask() {
            if (maskBitmap != null) {
                maskBitmap = null;
            }
        }
    }

    /**
     * One seek bar serves two settings: brush size in modes 3 and 6 and spacing in mode 5; in
     * other modes its moves are ignored.
     */
    class BrushSizeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                switch (mode) {
                    case 3:
                        // Progress 0..97 becomes a brush of 3..100 pixels.
                        brushSize = progress + 3;
                        listener.onMaskSizeChanged(getBrushSize(), createBrushCursor());
                        break;
                    case 6:
                        brushSize = progress + 3;
                        listener.onMaskSizeChanged(getBrushSize(), createBrushCursor());
                        break;
                    case 5:
                        // Progress 0..216 becomes a spacing of 24..240.
                        sequenceStep = progress + MIN_STEP;
                        listener.onSequenceChanged(sequenceStep, createSpacingIcon());
                        break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Fires on release in every mode and passes the current spacing with a null icon, so the
         * listener must accept a null bitmap.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            listener.onSequenceChanged(sequenceStep, null);
        }
    }
}
