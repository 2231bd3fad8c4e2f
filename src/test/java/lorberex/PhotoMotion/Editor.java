/*
 * Drives JavaActivity in tests the way a user does. pick answers the picker request made in
 * onCreate with a PNG written to the cache folder. touch maps picture coordinates through the
 * frame view's image matrix into screen coordinates and dispatches them, which onTouch inverts
 * back to the same picture point. drag and tap build on touch, and vertices collects what the
 * FrameAnimator singleton visits.
 */
package lorberex.PhotoMotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import lorberex.PhotoMotion.engine.FrameAnimator;
import lorberex.PhotoMotion.geometry.Vertex;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the editor as a user does: the photo picker's answer, clicks, and touches given in the
 * picture's coordinates and sent to the frame view where it shows them.
 */
class Editor {
    /**
     * setupActivity runs onCreate, so the picker request is already pending when pick is called.
     */
    final JavaActivity activity = Robolectric.setupActivity(JavaActivity.class);

    /**
     * An 800x600 picture whose red and green follow x and y.
     */
    static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 600; y++) {
                // The modulo keeps each channel within 0 to 255: x = 300 gives red 44.
                bitmap.setPixel(x, y, Color.rgb(x % 256, y % 256, 100));
            }
        }
        return bitmap;
    }

    Editor pick(int result) throws IOException {
        // The request JavaActivity started, which receiveResult needs so the answer reaches
        // onActivityResult.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With RESULT_OK the activity decodes the file and enables the editor; any other result
        // leaves it disabled.
        shadowOf(activity).receiveResult(pick, result, new Intent().setData(Uri.fromFile(file)));
        return this;
    }

    static Editor loaded() throws IOException {
        return new Editor().pick(Activity.RESULT_OK);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    ImageView frameView() {
        return (ImageView) activity.findViewById(R.id.imgFrame);
    }

    /**
     * Screen pixels per picture pixel.
     */
    float scale() {
        float[] values = new float[9];
        frameView().getImageMatrix().getValues(values);
        // show sets the same scale on both axes, so the x entry alone gives the scale.
        return values[Matrix.MSCALE_X];
    }

    void touch(int action, float... pictureXY) {
        // Picture to screen through the same matrix that onTouch inverts.
        Matrix matrix = frameView().getImageMatrix();
        float[] points = pictureXY.clone();
        matrix.mapPoints(points);
        // Each x, y pair is one pointer, so four values make a two-finger event for pinching.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        frameView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * From one picture point to another in ten moves.
     */
    void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 10; i++) {
            // Moves in tenths of the way: from 0 to 100 they land at 10, 20, up to 100.
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    void tap(float x, float y) {
        // A tap is a drag that stays in place, so the touch-down and release points match.
        drag(x, y, x, y);
    }

    static List<Vertex> vertices() {
        final List<Vertex> vertices = new ArrayList<>();
        // Collects each vertex the animator visits into a new list.
        FrameAnimator.getInstance().forEachVertex(new FrameAnimator.VertexVisitor() {
            @Override
            public void visit(Vertex vertex) {
                vertices.add(vertex);
            }
        });
        return vertices;
    }
}
