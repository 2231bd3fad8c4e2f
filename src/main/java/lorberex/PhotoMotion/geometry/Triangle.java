/*
 * A mesh triangle textured from a source bitmap. The constructor records the bounding box of the
 * three vertices, with the minimum clamped at 0, and sets up a shader paint for the texture, a
 * blue dashed paint and a filled highlight paint in the controller's fill color. drawWarped crops
 * the triangle's textured area once and caches it, then maps it by an affine matrix from the
 * vertices' current positions to their destinations. The remaining helpers give circumcircle,
 * point-in-triangle, opposite-vertex and shared-edge tests, and splitBitmap seeds a mesh with two
 * fixed triangles covering a padded bitmap.
 */
package lorberex.PhotoMotion.geometry;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.Log;

import lorberex.PhotoMotion.engine.MotionToolController;

import java.util.ArrayList;

public class Triangle implements Cloneable {
    /**
     * Read in the constructor and again on each drawOutline call.
     */
    public static float dashSize = 8f;
    private static float baseStrokeWidth = 0.8f;
    /**
     * Set in getClippedBitmap, as the crop size.
     */
    private float boundsHeight, boundsWidth;
    private Bitmap cachedBitmap, source;
    private BitmapShader shader;
    private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG), warpPaint;

    private Paint dashedPaint;
    private Paint highlightPaint;
    private Path path = new Path();

    /**
     * Set only in the constructor, apart from getClippedBitmap's edge case. drawWarped subtracts
     * minX and minY from the current vertex positions.
     */
    private float maxX, minX, maxY, minY;

    private boolean selected = false;
    private Vertex vertex1, vertex2, vertex3;

    public Triangle(Bitmap source, Vertex vertex1, Vertex vertex2, Vertex vertex3) {
        warpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.source = source;
        // maxX and maxY start at 0, so they never go below 0. The minimums start at
        // Float.MAX_VALUE, so the first vertex sets them.
        maxX = 0;
        minX = Float.MAX_VALUE;
        maxY = 0;
        minY = Float.MAX_VALUE;
        // With the shader's default matrix, each canvas pixel takes the source pixel at the same
        // coordinates, so filling the path copies exactly the source area under the triangle.
        shader = new BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        maskPaint.setFilterBitmap(true);
        maskPaint.setAntiAlias(true);
        maskPaint.setShader(shader);
        maskPaint.setStrokeWidth(10);
        this.vertex1 = vertex1;
        this.vertex2 = vertex2;
        this.vertex3 = vertex3;
        Vertex[] vertexes = new Vertex[]{vertex1, vertex2, vertex3};
        for (int i = 0; i < 3; i++) {
            minX = minX < vertexes[i].getX() ? minX : vertexes[i].getX();
            minY = minY < vertexes[i].getY() ? minY : vertexes[i].getY();
            maxX = maxX > vertexes[i].getX() ? maxX : vertexes[i].getX();
            maxY = maxY > vertexes[i].getY() ? maxY : vertexes[i].getY();
        }
        // splitBitmap's corner vertices lie at negative coordinates. Clamping keeps the crop
        // origin inside the bitmap.
        minX = minX < 0 ? 0 : minX;
        minY = minY < 0 ? 0 : minY;
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setFilterBitmap(true);
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{dashSize, dashSize * 2}, 0));
        dashedPaint.setStrokeWidth(baseStrokeWidth);
        dashedPaint.setColor(Color.BLUE);
        highlightPaint.setStrokeWidth(baseStrokeWidth);
        dashedPaint.setFilterBitmap(true);
        highlightPaint.setColor(MotionToolController.getFillColor());
        highlightPaint.setFilterBitmap(true);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);
    }

    /**
     * The sign tells which side of the line through vertex3 and vertex2 the first point lies on. A
     * collinear point gives 0.
     */
    private float crossProduct(Vertex vertex, Vertex vertex2, Vertex vertex3) {
        return (vertex.getX() - vertex3.getX()) * (vertex2.getY() - vertex3.getY())
                - (vertex2.getX() - vertex3.getX()) * (vertex.getY() - vertex3.getY());
    }

    /**
     * Fills the triangle with the source, through the shader, on a transparent full-size bitmap,
     * then crops that to the bounding box. The result is cached until clearCache or setBitmap is
     * called.
     */
    private Bitmap getClippedBitmap(Bitmap.Config config) {
        if (cachedBitmap == null) {
            Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
            Canvas c = new Canvas(bitmap);
            Path path = new Path();
            path.moveTo(vertex1.getX(), vertex1.getY());
            path.lineTo(vertex2.getX(), vertex2.getY());
            path.lineTo(vertex3.getX(), vertex3.getY());
            path.close();
            c.drawPath(path, maskPaint);
            try {
                boundsWidth = maxX - minX;
                boundsHeight = maxY - minY;
                boundsWidth = boundsWidth < 1.0f ? 1.0f : boundsWidth;
                boundsHeight = boundsHeight < 1.0f ? 1.0f : boundsHeight;
                // Trims the crop to the bitmap edge. On an 800 px wide source with minX 700 and
                // maxX 880, the width 180 becomes 100.
                boundsHeight = Math.round(boundsHeight) + Math.round(minY) > bitmap.getHeight() ? bitmap.getHeight() - Math.round(minY) : boundsHeight;
                boundsWidth = Math.round(boundsWidth) + Math.round(minX) > bitmap.getWidth() ? bitmap.getWidth() - Math.round(minX) : boundsWidth;
                // A box starting at or past the edge gives a width of 0 or less, for example minX
                // 850 gives -50. The crop then becomes the last one-pixel column, and minX changes
                // too, so drawWarped uses that offset.
                if (boundsWidth < 1) {
                    minX = bitmap.getWidth() - 1;
                    boundsWidth = 1f;
                }
                if (boundsHeight < 1) {
                    minY = bitmap.getHeight() - 1;
                    boundsHeight = 1f;
                }
                // If cropping throws, the message is logged and cachedBitmap stays null, so the
                // next call tries again.
                cachedBitmap = Bitmap.createBitmap(bitmap, (int) minX, (int) minY, (int) boundsWidth, (int) boundsHeight);
            } catch (Exception exc) {
                Log.e("INFO", exc.getMessage());
            }
        }
        return cachedBitmap;
    }

    /**
     * Padding is 10% of the width on all four sides. For 800x600 it is 80, giving corners
     * (-80,-80), (880,-80), (880,680) and (-80,680). Both triangles share the v1-v3 diagonal and
     * all four corners are fixed, so renderAt skips them and, being selected, drawOutline fills
     * neither.
     */
    public static ArrayList<Triangle> splitBitmap(Bitmap bitmap) {
        ArrayList<Triangle> t = new ArrayList<>();
        float padding = bitmap.getWidth() * 0.1f;
        Vertex v1 = new Vertex(-1f * padding, -1f * padding, true);
        Vertex v2 = new Vertex(bitmap.getWidth() + padding, -1f * padding, true);
        Vertex v3 = new Vertex(bitmap.getWidth() + padding, bitmap.getHeight() + padding, true);
        Vertex v4 = new Vertex(-1f * padding, bitmap.getHeight() + padding, true);
        Triangle t1, t2;
        t1 = new Triangle(bitmap, v1, v2, v3);
        t2 = new Triangle(bitmap, v3, v4, v1);
        t1.setSelected(true);
        t2.setSelected(true);
        t.add(t1);
        t.add(t2);
        return t;
    }

    /**
     * An edge between two fixed vertices is always drawn with the highlight paint. Any other edge
     * is drawn dashed only when include is true, and drawOutline passes false.
     */
    private void drawEdge(Canvas canvas, Vertex vertex, Vertex vertex2, boolean include) {
        if (vertex.isFixed() && vertex2.isFixed()) {
            canvas.drawLine(vertex.getX(), vertex.getY(), vertex2.getX(), vertex2.getY(), highlightPaint);
        } else if (include) {
            canvas.drawLine(vertex.getX(), vertex.getY(), vertex2.getX(), vertex2.getY(), dashedPaint);
        }
    }

    public Vertex getOppositeVertex(Edge edge) {
        // Returns the first vertex that equals neither end of the edge, or null when all three
        // match.
        return !vertex1.equals(edge.start) && !vertex1.equals(edge.end) ? vertex1 : (!vertex2.equals(edge.start) && !vertex2.equals(edge.end) ? vertex2 : (!vertex3.equals(edge.start) && !vertex3.equals(edge.end) ? vertex3 : null));
    }

    protected Triangle copyTriangle() throws CloneNotSupportedException {
        // Object.clone is shallow, so the copy shares its vertices, paints, path and cached bitmap
        // with this triangle.
        return (Triangle) super.clone();
    }

    /**
     * Checks the other triangle's sides in the order 1-2, 2-3, 3-1 and returns the first one whose
     * two vertices this triangle also has, oriented as in the other triangle, or null if none.
     */
    public Edge getEdgeWith(Triangle triangle) {
        if (hasVertices(triangle.getVertex1(), triangle.getVertex2())) {
            return new Edge(triangle.getVertex1(), triangle.getVertex2());
        }
        if (hasVertices(triangle.getVertex2(), triangle.getVertex3())) {
            return new Edge(triangle.getVertex2(), triangle.getVertex3());
        }
        return hasVertices(triangle.getVertex3(), triangle.getVertex1()) ? new Edge(triangle.getVertex3(), triangle.getVertex1()) : null;
    }

    /**
     * scale is the canvas zoom. Dash lengths and stroke widths are divided by it so they keep the
     * same size on screen. Example: scale 2 gives dashes 4 on, 8 off, with stroke 0.4.
     */
    public void drawOutline(Canvas canvas, float scale) {
        // Three cases: a triangle with a moving vertex gets its edges drawn, an all-fixed
        // unselected one is filled with the highlight, and an all-fixed selected one draws
        // nothing.
        if (!areAllFixed()) {
            dashedPaint.setPathEffect(new DashPathEffect(new float[]{dashSize / scale, (dashSize * 2) / scale}, 0.0f));
            dashedPaint.setStrokeWidth(baseStrokeWidth / scale);
            drawEdge(canvas, vertex1, vertex2, false);
            drawEdge(canvas, vertex2, vertex3, false);
            drawEdge(canvas, vertex3, vertex1, false);
        } else if (!selected) {
            highlightPaint.setStrokeWidth(baseStrokeWidth / scale);
            // Alpha is set after the color on every call, so changes in the controller's alpha
            // show on the next redraw.
            highlightPaint.setAlpha(MotionToolController.getAlpha());
            path.reset();
            path.moveTo(vertex1.getX(), vertex1.getY());
            path.lineTo(vertex2.getX(), vertex2.getY());
            path.lineTo(vertex3.getX(), vertex3.getY());
            path.close();
            canvas.drawPath(path, highlightPaint);
        }
    }

    public void drawWarped(Canvas canvas, Bitmap.Config config) {
        Matrix matrix = new Matrix();
        // Source points are the current positions relative to the crop origin, so they are
        // coordinates inside the cropped bitmap. With three point pairs, setPolyToPoly gives an
        // affine map.
        float[] srcFloat = {vertex1.getX() - minX, vertex1.getY() - minY, vertex2.getX() - minX, vertex2.getY() - minY, vertex3.getX() - minX, vertex3.getY() - minY};
        float[] destFloat = {vertex1.getDestX(), vertex1.getDestY(), vertex2.getDestX(), vertex2.getDestY(), vertex3.getDestX(), vertex3.getDestY()};
        Bitmap bitmap = getClippedBitmap(config);
        matrix.setPolyToPoly(srcFloat, 0, destFloat, 0, 3);
        // Before mapping, the crop is enlarged by 3 px in each dimension about its center, for
        // example 103/100 for a 100 px crop, so neighbouring warped triangles overlap by about 1.5
        // px on each side.
        matrix.preScale((bitmap.getWidth() + 3.0f) / bitmap.getWidth(), (bitmap.getHeight() + 3.0f) / bitmap.getHeight(), bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        canvas.drawBitmap(bitmap, matrix, warpPaint);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean containsVertex(Vertex vertex) {
        // Compares with equals, so an equal but separate vertex object also counts.
        return vertex.equals(vertex1) || vertex.equals(vertex2) || vertex.equals(vertex3);
    }

    public boolean hasVertices(Vertex v1, Vertex vertex2) {
        return containsVertex(v1) && containsVertex(vertex2);
    }

    public double getAngle(Edge edge) {
        Vertex oppositeVertex = getOppositeVertex(edge);
        float endSlope = 0.0f;
        // Adds the absolute slopes of the lines from the opposite vertex to each end of the edge
        // and returns their arctangent. With no opposite vertex both slopes stay 0 and the result
        // is 0. Slopes 1 and 1 give atan(2), about 1.107 rad.
        float startSlope = oppositeVertex != null ? Math.abs(new Edge(oppositeVertex, edge.start).getSlope()) : 0.0f;
        if (oppositeVertex != null) {
            endSlope = Math.abs(new Edge(oppositeVertex, edge.end).getSlope());
        }
        return Math.atan(startSlope + endSlope);
    }

    /**
     * Intersection of the perpendicular bisectors of two sides, each written as
     * y = slope*x + intercept.
     */
    public Vertex getCircumcenter() {
        Vertex midpoint = vertex1.midpoint(vertex2);
        Vertex midpoint2 = vertex2.midpoint(vertex3);
        // The perpendicular bisector's slope is the negative reciprocal of the side's slope.
        float slope = -1.0f / vertex1.slopeTo(vertex2);
        // An infinite perpendicular slope does not fit y = slope*x + intercept, so side 3-1 is
        // used instead.
        if (Float.isInfinite(slope)) {
            midpoint = vertex3.midpoint(vertex1);
            slope = -1.0f / vertex3.slopeTo(vertex1);
        }
        float slope2 = -1.0f / vertex2.slopeTo(vertex3);
        if (Float.isInfinite(slope2)) {
            midpoint2 = vertex3.midpoint(vertex1);
            slope2 = -1.0f / vertex3.slopeTo(vertex1);
        }
        float intercept = midpoint.getY() - (midpoint.getX() * slope);
        // Where the two bisectors meet. With side slopes 0.5 and -1 and midpoints (2,1) and (3,3),
        // the perpendicular slopes are -2 and 1 and the intercepts are 5 and 0, so x = 5/3 and y =
        // 5/3. Parallel bisectors make the denominator 0.
        float x = (intercept - (midpoint2.getY() - (midpoint2.getX() * slope2))) / (slope2 - slope);
        // Built with the same three-argument constructor and true flag as splitBitmap's fixed
        // corners.
        return new Vertex(x, (slope * x) + intercept, true);
    }

    public void setBitmap(Bitmap bitmap) {
        // Clearing the cache makes the next drawWarped crop again from the new source.
        clearCache();
        source = bitmap;
        shader = new BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        maskPaint.setShader(shader);
    }

    public boolean isInCircumcircle(Vertex vertex) {
        if (vertex == null) return false;
        Vertex circumcenter = getCircumcenter();
        // The radius is the distance from the circumcenter to vertex1, and the test itself is left
        // to isWithin.
        return vertex.isWithin(circumcenter, vertex1.distanceTo(circumcenter));
    }

    public boolean areAllFixed() {
        return vertex1.isFixed() && vertex2.isFixed() && vertex3.isFixed();
    }

    // A point is inside when it lies on the same side of all three edges
    public boolean isInside(Vertex vertex) {
        // A point on an edge gives 0, which counts with the non-negative side. The test needs all
        // three signs to agree, so it works for either winding order.
        boolean side31 = false;
        boolean side12 = crossProduct(vertex, vertex1, vertex2) < 0.0f;
        boolean side23 = crossProduct(vertex, vertex2, vertex3) < 0.0f;
        if (crossProduct(vertex, vertex3, vertex1) < 0.0f) {
            side31 = true;
        }
        return side12 == side23 && side23 == side31;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copyTriangle();
    }

    public Vertex getVertex1() {
        return vertex1;
    }

    public Vertex getVertex2() {
        return vertex2;
    }

    public Vertex getVertex3() {
        return vertex3;
    }

    public void clearCache() {
        // The next drawWarped builds the crop again from the current vertices and bounding box.
        cachedBitmap = null;
    }

    @Override
    public String toString() {
        return vertex1 + " " + vertex2 + " " + vertex3;
    }
}
