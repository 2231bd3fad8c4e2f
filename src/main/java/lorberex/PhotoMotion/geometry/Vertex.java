package lorberex.PhotoMotion.geometry;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A mesh point. A fixed one is an anchor that never moves; a free one moves towards its target
 * during the loop. getX/getY is the rest place, getDestX/getDestY the animated place that
 * setPosition moves. Two vertices are equal when their rest places are.
 */
public class Vertex {
    /**
     * Drawing sizes in screen pixels, divided by the zoom scale.
     */
    private static final float POINT_RADIUS = 4f, LINE_WIDTH = 2f;
    private float x, y, targetX, targetY, destX, destY;
    private boolean fixed, selected;

    public Vertex(float x, float y, boolean fixed) {
        this(x, y, x, y);
        this.fixed = fixed;
    }

    public Vertex(float x, float y, float targetX, float targetY) {
        this.x = x;
        this.y = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.destX = x;
        this.destY = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getTargetX() {
        return targetX;
    }

    public float getTargetY() {
        return targetY;
    }

    public float getDestX() {
        return destX;
    }

    public float getDestY() {
        return destY;
    }

    /**
     * Moves the animated place; a fixed vertex stays at rest.
     */
    public void setPosition(float destX, float destY) {
        if (!fixed) {
            this.destX = destX;
            this.destY = destY;
        }
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Vertex scaledCopy(float factor) {
        Vertex copy = new Vertex(x * factor, y * factor, targetX * factor, targetY * factor);
        copy.fixed = fixed;
        return copy;
    }

    public float distanceTo(Vertex vertex) {
        return (float) Math.hypot(vertex.x - x, vertex.y - y);
    }

    public boolean isNear(Vertex vertex, double distance) {
        return distanceTo(vertex) <= distance;
    }

    /**
     * Strictly inside the circle of the given centre and radius.
     */
    public boolean isWithin(Vertex center, float radius) {
        return distanceTo(center) < radius;
    }

    public Vertex midpoint(Vertex vertex) {
        return new Vertex((x + vertex.x) / 2, (y + vertex.y) / 2, true);
    }

    /**
     * Infinite for a vertical line, as Edge.getSlope.
     */
    public float slopeTo(Vertex vertex) {
        return (vertex.y - y) / (vertex.x - x);
    }

    /**
     * A point at the rest place, with the arrow to the target for a free vertex.
     */
    public void draw(Canvas canvas, int alpha, float scale) {
        if (!fixed) {
            drawLine(canvas, alpha, scale);
        }
        drawPoints(canvas, alpha, scale);
    }

    /**
     * A wider dark line under the arrow, so that it stands out on a light picture.
     */
    public void drawShadow(Canvas canvas, int alpha, float scale) {
        canvas.drawLine(x, y, targetX, targetY, paint(Color.BLACK, alpha / 2, 2 * LINE_WIDTH / scale));
    }

    public void drawLine(Canvas canvas, int alpha, float scale) {
        canvas.drawLine(x, y, targetX, targetY, paint(selected ? Color.YELLOW : Color.WHITE, alpha, LINE_WIDTH / scale));
    }

    /**
     * The rest place, blue for an anchor, and the target as a smaller point for a free vertex.
     */
    public void drawPoints(Canvas canvas, int alpha, float scale) {
        Paint paint = paint(selected ? Color.YELLOW : fixed ? Color.BLUE : Color.WHITE, alpha, 0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, POINT_RADIUS / scale, paint);
        if (!fixed) {
            paint.setColor(Color.RED);
            paint.setAlpha(alpha);
            canvas.drawCircle(targetX, targetY, POINT_RADIUS / 2 / scale, paint);
        }
    }

    private static Paint paint(int color, int alpha, float strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Vertex && ((Vertex) obj).x == x && ((Vertex) obj).y == y;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
