package lorberex.PhotoMotion.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import lorberex.PhotoMotion.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Entries pushed in one call share a step number, so several vertices undo as one step. Any push
 * empties the redo stack. Undo and redo apply a step to FrameAnimator's vertices and to the
 * mask of MotionToolController.
 */
public class UndoHistory {
    private static UndoHistory instance = null;
	private Stack<HistoryEntry> undoStack, redoStack;
    private Bitmap lastBitmap = null;
    private int currentStep = 0;
    private int maxHistory = 30;

    private UndoHistory() {
        this.undoStack = new Stack<>();
        this.redoStack = new Stack<>();
        reset();
    }

    public static UndoHistory getInstance() {
        if (instance == null) {
            instance = new UndoHistory();
        }
        return instance;
    }

    private void trimHistory() {
        try {
            // Once the step count reaches maxHistory, the limit goes up by one, so trimming runs
            // on every later push and drops the oldest step. Exceptions are ignored so the push
            // still completes.
            if (this.currentStep >= this.maxHistory) {
                maxHistory++;
                int oldest = this.undoStack.get(0).step;
                while (this.undoStack.get(0).step == oldest) this.undoStack.remove(0);
            }
        } catch (Exception e) {
        }
    }

    public void reset() {
        this.currentStep = 0;
        this.redoStack.clear();
        this.undoStack.clear();
        // Restores the limit that trimHistory raised.
        this.maxHistory = 30;
    }

    public void pushBitmap(Bitmap processed, Bitmap original, boolean removeInstructions) {
        this.lastBitmap = original;
        this.undoStack.push(new HistoryEntry(this.currentStep, processed, removeInstructions));
        this.redoStack.clear();
        trimHistory();
        this.currentStep++;
    }

    public void pushVertex(Vertex vertex, boolean removeInstructions) {
        this.undoStack.push(new HistoryEntry(this.currentStep, vertex, removeInstructions));
        this.redoStack.clear();
        trimHistory();
        this.currentStep++;
    }

    public void pushVertices(List<Vertex> vertices, boolean removeInstructions) {
        // A null list is caught here. Nothing is pushed and the step counter does not advance.
        try {
            for (Vertex vertex : vertices) {
                this.undoStack.push(new HistoryEntry(this.currentStep, vertex, removeInstructions));
            }
            this.redoStack.clear();
            trimHistory();
            this.currentStep++;
        } catch (Exception e) {

        }
    }

    /**
     * Takes back the newest step whole; redo puts it back.
     */
    public void undo() {
        replay(this.undoStack, this.redoStack, true);
    }

    public void redo() {
        replay(this.redoStack, this.undoStack, false);
    }

    /**
     * Moves every entry of the newest step from one stack to the other and applies it: an
     * addition is taken away on undo and put back on redo, a removal the other way round.
     */
    private void replay(Stack<HistoryEntry> from, Stack<HistoryEntry> to, boolean undo) {
        if (from.isEmpty()) {
            return;
        }
        int step = from.peek().step;
        List<Vertex> removed = new ArrayList<>();
        while (!from.isEmpty() && from.peek().step == step) {
            HistoryEntry entry = to.push(from.pop());
            boolean remove = undo != entry.persistent;
            if (entry.hasBitmap) {
                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(remove ? PorterDuff.Mode.DST_OUT : PorterDuff.Mode.ADD));
                new Canvas(MotionToolController.getPreviewBitmap()).drawBitmap(entry.bitmap, 0, 0, paint);
            } else if (remove) {
                removed.add(entry.vertex);
            } else {
                entry.vertex.setSelected(false);
                FrameAnimator.getInstance().addVertex(entry.vertex);
            }
        }
        if (!removed.isEmpty()) {
            FrameAnimator.getInstance().removeVertices(removed);
        }
    }

    public static class HistoryEntry {
        Bitmap bitmap;
        /**
         * Separates bitmap entries from vertex entries. persistent holds the caller's
         * removeInstructions flag.
         */
        boolean hasBitmap = false;
        boolean persistent;
        int step = -1;
		Vertex vertex;

        public HistoryEntry(int step, Bitmap bitmap, boolean persistent) {
            this.bitmap = bitmap;
            this.persistent = persistent;
            this.step = step;
            this.hasBitmap = true;
        }

        public HistoryEntry(int step, Vertex vertex, boolean persistent) {
            this.step = step;
            this.vertex = vertex;
            this.persistent = persistent;
        }
    }
}
