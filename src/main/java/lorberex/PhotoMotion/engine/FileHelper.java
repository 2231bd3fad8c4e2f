package lorberex.PhotoMotion.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;

import java.io.File;

/**
 * Mask compositing for the animation, and the album folder that the editor saves into and the
 * album lists.
 */
public class FileHelper {

    /**
     * The photo without the pixels under the mask; a plain copy when there is no mask.
     */
    public static Bitmap applyMask(Bitmap photo, Bitmap mask, Bitmap.Config config) {
        Bitmap result = photo.copy(config, true);
        if (mask != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            new Canvas(result).drawBitmap(mask, 0, 0, paint);
        }
        return result;
    }

    /**
     * Only the photo's pixels under the mask; transparent when there is no mask.
     */
    public static Bitmap createPreviewLayer(Bitmap photo, Bitmap mask, Bitmap.Config config) {
        Bitmap layer = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), config);
        if (mask != null) {
            Canvas canvas = new Canvas(layer);
            canvas.drawBitmap(mask, 0, 0, null);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(photo, 0, 0, paint);
        }
        return layer;
    }

    public static File getAlbumFolder(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    }
}
