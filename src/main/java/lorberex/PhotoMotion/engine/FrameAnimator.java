/*
 * Owns the editable mesh for the current photo and plays its looping animation. getInstance(photo)
 * creates or reuses the single instance, and setPhoto scales the photo so its longer side is 800
 * px and rebuilds the mesh from the photo's vertices. renderFrame draws the still editing view
 * with triangle outlines and vertex markers. startAnimation builds masked layers once, then a
 * CountDownTimer renders two warped frames half a cycle apart through FrameRenderer every 33 ms,
 * blends them onto one composite and hands it to the FrameListener, restarting itself at the end.
 * UndoHistory edits the mesh through addVertex and removeVertices.
 */
package lorberex.PhotoMotion.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.CountDownTimer;
import android.util.Log;

import lorberex.PhotoMotion.mesh.Mesh;
import lorberex.PhotoMotion.geometry.Photo;
import lorberex.PhotoMotion.geometry.Triangle;
import lorberex.PhotoMotion.geometry.Vertex;

import java.util.LinkedList;
import java.util.List;

public class FrameAnimator {
    private static FrameAnimator instance;
    public Photo photo;
    private CountDownTimer timer;
    private Canvas frameCanvas;
    private Bitmap scaledBitmap;
    private Mesh mesh;
    private Vertex selectedVertex;
    private FrameListener frameListener = null;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Milliseconds, 10 s by default. The timer length is fixed when startAnimation runs, but
     * onTick reads this field on every tick.
     */
    public int duration = 10 * 1000; //milisegundos
    private FrameRenderer renderer;

    private FrameAnimator(Photo photo) {
        setPhoto(photo);
        this.renderer = FrameRenderer.getInstance();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    static public FrameAnimator getInstance() {
        return instance;
    }

    /**
     * A later call keeps the same instance with its listener, duration and selected vertex, and
     * only swaps the photo and rebuilds the mesh.
     */
    static public FrameAnimator getInstance(Photo photo) {
        if (instance == null) {
            instance = new FrameAnimator(photo);
        } else {
            instance.setPhoto(photo);
        }
        return instance;
    }

    private void setPhoto(Photo photo) {
        this.photo = photo;
        float maxSize = 800;
        float photoW = photo.getBitmap().getWidth();
        float photoH = photo.getBitmap().getHeight();
        // Both sides are scaled by the same factor to fit 800 px on the longer side, so small
        // photos are enlarged too: 1600x1200 gives scale 0.5 and 800x600, and 400x300 gives scale
        // 2 and also 800x600.
        float scale = photoW > photoH ? maxSize / photoW : maxSize / photoH;
        this.scaledBitmap = Bitmap.createScaledBitmap(photo.getBitmap(), Math.round(photoW * scale), Math.round(photoH * scale), true);
        // The old mesh is released before it is replaced.
        if (this.mesh != null) {
            this.mesh.release();
        }
        this.mesh = new Mesh(this.scaledBitmap);
        for (Vertex vertex : photo.getVertices()) {
            // Each stored vertex is copied with its coordinates scaled by the reciprocal of the
            // photo's scale.
            this.mesh.addVertex(vertex.scaledCopy(1f / photo.getScale()));
        }
    }

    /**
     * Static, so it needs getInstance(photo) to have run first. Otherwise instance is null.
     */
    static public int getScaledWidth() {
        return instance.scaledBitmap.getWidth();
    }

    static public int getScaledHeight() {
        return instance.scaledBitmap.getHeight();
    }

    public Bitmap renderFrame(boolean drawLines, float scale) {
        // Drawing happens on a new mutable copy, so scaledBitmap itself never receives outlines or
        // markers.
        Bitmap bitmap = this.scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
        this.mesh.reset();
        this.frameCanvas = new Canvas(bitmap);
        if (drawLines) {
            for (Triangle triangle : this.mesh.getTriangles()) {
                triangle.drawOutline(frameCanvas, scale);
            }
        }
        for (Vertex vertex : mesh.getVertices()) {
            // Only moving vertices get a shadow. Fixed ones are drawn plain.
            if (!vertex.isFixed()) vertex.drawShadow(frameCanvas, 0xFF, scale);
            vertex.draw(frameCanvas, 0xFF, scale);
        }
        // The selected vertex is drawn again last so it stays on top of the others.
        if (selectedVertex != null) {
            selectedVertex.draw(frameCanvas, 0xFF, scale);
        }
        return bitmap;
    }

    public void setDuration(int duration) { //milisegundos
        this.duration = duration;
    }

    public void stopAnimation(Context context) {
        if (timer != null) {
            timer.cancel();
        }
        mesh.release();
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    /**
     * Visits the live vertices, so a visitor can change them in place.
     */
    public void forEachVertex(VertexVisitor visitor) {
        for (Vertex vertex : this.mesh.getVertices()) {
            visitor.visit(vertex);
        }
    }

    public void setVertices(List<Vertex> vx) {
        this.mesh.setVertices(vx);
    }

    /**
     * Matches by equals, not by identity.
     */
    public boolean containsVertex(Vertex v) {
        for (Vertex vertex : this.mesh.getVertices()) {
            if (vertex.equals(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancelling first keeps only one timer running, even when onFinish calls this method to
     * restart.
     */
    public void startAnimation() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // The mesh texture becomes the scaled photo masked by the controller's preview bitmap.
        mesh.setBitmap(FileHelper.applyMask(this.scaledBitmap, MotionToolController.getPreviewBitmap(), config));
        Bitmap meshBit = mesh.toBitmap(Bitmap.Config.ARGB_8888);
        Bitmap maskBit = FileHelper.createPreviewLayer(this.scaledBitmap, MotionToolController.getPreviewBitmap(), Bitmap.Config.ARGB_8888);
        Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // cacheBitmap is the mesh bitmap with the preview layer drawn over it. It is built once
        // and drawn on top of every frame.
        Bitmap cacheBitmap = meshBit.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(cacheBitmap);
        c.drawBitmap(maskBit, 0, 0, mPaint);
        // cacheBitmap2 starts as a copy of the scaled photo. Every tick draws onto it without
        // clearing, and the same bitmap object is passed to the listener each time.
        Bitmap cacheBitmap2 = Bitmap.createBitmap(this.scaledBitmap.getWidth(), this.scaledBitmap.getHeight(), config);
        Canvas c2 = new Canvas(cacheBitmap2);
        c2.drawBitmap(this.scaledBitmap, 0, 0, mPaint);
        final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        photoPaint.setFilterBitmap(true);
        photoPaint.setAntiAlias(true);
        photoPaint.setDither(true);
        // Two frames half a cycle apart are cross-faded so the loop has no visible seam
        this.timer = new CountDownTimer(this.duration, 33) {
            @Override
            public void onFinish() {
                // Restarting rebuilds all layers, so the loop repeats until stopAnimation cancels
                // the timer.
                FrameAnimator.this.startAnimation();
            }

            @Override
            public void onTick(long time) {
                // Elapsed time in ms. With duration 10000 and 7000 ms remaining, progresso is 3000
                // and progresso2 is (5000 + 3000) % 10000 = 8000.
                float progresso = FrameAnimator.this.duration - time;
                Bitmap frameBitmap = FrameAnimator.this.renderer.renderAt(mesh, duration, 30, progresso, config);
                float progresso2 = (duration / 2.0f + progresso) % duration;
                Bitmap frameBitmap2 = FrameAnimator.this.renderer.renderAt(mesh, duration, 30, progresso2, config);
                // With the default 50% fade, 3000 ms gives alpha 153 and 8000 ms gives 102. The
                // two weights add up to 255, so the cross-fade keeps a steady overall brightness.
                photoPaint.setAlpha(FrameAnimator.this.renderer.computeAlpha(FrameAnimator.this.duration, progresso));
                c2.drawBitmap(frameBitmap, 0, 0, photoPaint);
                int alpha2 = FrameAnimator.this.renderer.computeAlpha(FrameAnimator.this.duration, progresso2);
                photoPaint.setAlpha(alpha2);
                c2.drawBitmap(frameBitmap2, 0, 0, photoPaint);
                Log.i("ANIMACAO", "tempoAtual: " + progresso + " ALPHA2:" + alpha2);
                // The cached overlay is drawn last so the masked layer covers both warped frames.
                c2.drawBitmap(cacheBitmap, 0, 0, mPaint);
                if (FrameAnimator.this.frameListener != null) {
                    FrameAnimator.this.frameListener.onFrame(cacheBitmap2);
                }
            }
        }.start();
    }

    public interface VertexVisitor {
        void visit(Vertex vertex);
    }

    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    public void setSelectedVertex(Vertex vertex) {
        this.selectedVertex = vertex;
    }

    public void addVertex(Vertex vertex) {
        this.mesh.addVertex(vertex);
    }

    /**
     * Returns a new list in mesh order, so changing it does not change the mesh.
     */
    public List<Vertex> getSelectedVertices() {
        List<Vertex> list = new LinkedList<>();
        for (Vertex vertex : this.mesh.getVertices()) {
            if(vertex.isSelected()) {
                list.add(vertex);
            }
        }
        return list;
    }

    /**
     * Stops at the first selected vertex.
     */
    public boolean hasSelection() {
        for (Vertex vertex : this.mesh.getVertices()) {
            if(vertex.isSelected()) return true;
        }
        return false;
    }

    /**
     * Removes the selected vertices from the mesh and keeps the rest.
     */
    public void clearSelection() {
        removeVertices(getSelectedVertices());
    }

    /**
     * removeAll uses equals, so every kept vertex equal to any removed one is dropped. The rest
     * keep their order.
     */
    public void removeVertices(List<Vertex> removed) {
        List<Vertex> kept = new LinkedList<>(this.mesh.getVertices());
        kept.removeAll(removed);
        setVertices(kept);
    }
}
