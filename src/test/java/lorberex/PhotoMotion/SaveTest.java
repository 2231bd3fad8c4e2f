/*
 * Saves a loop with one free vertex as a video and checks the album. After the save click it idles
 * the main looper until a file appears, then sleeps in real time between idles until a toast is
 * posted, giving work outside the main looper time to finish. It decodes the file with JCodec to
 * count frames and opens MainActivity to count album rows.
 */
package lorberex.PhotoMotion;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import lorberex.PhotoMotion.engine.FileHelper;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

    @Test
    public void saveWritesOneLoopAsAVideoIntoTheAlbum() throws Exception {
        Editor editor = Editor.loaded();
        editor.click(R.id.btMovimento);
        editor.drag(400, 300, 460, 300);
        // The shortest loop, 2 s: 60 frames at 30 a second.
        SeekBar speed = (SeekBar) editor.activity.findViewById(R.id.seekTempoVelocidade);
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 8000, true);

        editor.click(R.id.btSave);
        File album = FileHelper.getAlbumFolder(editor.activity);
        // At most 100 steps of 33 ms, about 3.3 s of looper time, for the first file to appear.
        for (int i = 0; i < 100 && album.listFiles().length == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
        // At most 600 waits of 100 ms, about a minute, for the toast.
        for (int i = 0; i < 600 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File[] videos = album.listFiles();
        assertEquals(1, videos.length);
        // The toast must name the exact path of the single saved file.
        assertEquals("Video saved to " + videos[0].getPath(), ShadowToast.getTextOfLatestToast());

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(videos[0]));
        int frames = 0;
        // getNativeFrame returns null after the last frame, so the loop counts every decoded
        // frame.
        while (grab.getNativeFrame() != null) {
            frames++;
        }
        assertEquals(60, frames);

        // A freshly set-up MainActivity must show the new video as the only row of albumList.
        RecyclerView rows = (RecyclerView) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.albumList);
        assertEquals(1, rows.getAdapter().getItemCount());
    }
}
