/*
 * Robolectric tests of the album and the viewer. They write small files into the album folder and
 * open MainActivity on them. Then they click views in the rows or in the viewer and check the
 * intents the app started and the toasts it showed. Started activities are only recorded, not
 * launched, so each test reads them back from the application's queue and, for the viewer, builds
 * ViewImage from the recorded intent itself.
 */
package lorberex.PhotoMotion;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import lorberex.PhotoMotion.engine.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /**
     * Writes a four-byte file under the given name in the album folder; the album lists every file
     * there, whatever its content.
     */
    private static File video(String name) throws IOException {
        File file = new File(FileHelper.getAlbumFolder(RuntimeEnvironment.getApplication()), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        return file;
    }

    private static RecyclerView rows(MainActivity album) {
        return (RecyclerView) album.findViewById(R.id.albumList);
    }

    /**
     * Taps the second of two videos in the album and opens the viewer with what it started.
     */
    private static ViewImage viewer() throws IOException {
        video("a.mp4");
        video("b.mp4");
        MainActivity album = Robolectric.setupActivity(MainActivity.class);
        // Clicks the thumbnail of the row at index 1, then builds the viewer from the intent that
        // click started.
        rows(album).getChildAt(1).findViewById(R.id.thumbnail).performClick();
        return Robolectric.buildActivity(ViewImage.class, shadowOf(album).getNextStartedActivity()).setup().get();
    }

    private static Intent next() {
        // Each call takes the next started intent off the queue and returns null when none is
        // left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void albumShowsARowPerSavedVideo() throws Exception {
        // Before any file is written the list has no rows.
        assertEquals(0, rows(Robolectric.setupActivity(MainActivity.class)).getChildCount());
        video("a.mp4");
        video("b.mp4");
        video("c.mp4");
        RecyclerView rows = rows(Robolectric.setupActivity(MainActivity.class));
        assertEquals(3, rows.getAdapter().getItemCount());
        // The child count checks that all three rows were also laid out, not just counted by the
        // adapter.
        assertEquals(3, rows.getChildCount());
    }

    @Test
    public void tapOpensTheViewerWithThatVideo() throws Exception {
        ViewImage viewer = viewer();
        Intent intent = viewer.getIntent();
        assertEquals(ViewImage.class.getName(), intent.getComponent().getClassName());
        String name = intent.getStringExtra("filename");
        // The path extra must be the album folder joined with the name extra.
        assertEquals(new File(FileHelper.getAlbumFolder(viewer), name).getPath(), intent.getStringExtra("filepath"));
        assertEquals(1, intent.getIntExtra("position", -1));
    }

    @Test
    public void deleteIconRemovesTheFileAndItsRow() throws Exception {
        File a = video("a.mp4");
        File b = video("b.mp4");
        MainActivity album = Robolectric.setupActivity(MainActivity.class);
        rows(album).getChildAt(0).findViewById(R.id.deleteicon).performClick();
        assertEquals(1, rows(album).getAdapter().getItemCount());
        // Exactly one of the two files is gone, which holds whichever of them the first row
        // showed.
        assertTrue(a.exists() != b.exists());
    }

    @Test
    public void moreSharesTheVideoThroughAChooser() throws Exception {
        ViewImage viewer = viewer();
        viewer.findViewById(R.id.more).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream must be the file URI of the viewer's path.
        assertEquals(Uri.fromFile(new File(viewer.filePath)), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void whatsappOpensItsStorePageWhenMissingAndSharesWhenInstalled() throws Exception {
        ViewImage viewer = viewer();
        viewer.findViewById(R.id.whatsup).performClick();
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // With the package not installed, the first click opens its store page.
        assertTrue(store.getDataString().contains("id=com.whatsapp"));
        // Drops the next started intent so the second half begins with an empty queue.
        next();

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing the package in the shadow package manager switches the click to sharing.
        shadowOf(viewer.getPackageManager()).installPackage(whatsapp);
        viewer.findViewById(R.id.whatsup).performClick();
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        // The share was the only intent started.
        assertNull(next());
    }

    @Test
    public void instagramSaysWhenItIsNotInstalled() throws Exception {
        ViewImage viewer = viewer();
        viewer.findViewById(R.id.insta).performClick();
        assertEquals("Instagram App is not installed", ShadowToast.getTextOfLatestToast());
        // Besides the toast, no activity is started.
        assertNull(next());
    }

    @Test
    public void topNameOpensTheAlbumAndHomeTheStartScreen() throws Exception {
        ViewImage viewer = viewer();
        viewer.findViewById(R.id.ivNomeTopo).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        viewer.findViewById(R.id.ivHome).performClick();
        assertEquals(StartScreenActivity.class.getName(), next().getComponent().getClassName());
        // The navigation clicks start activities without finishing the viewer.
        assertFalse(viewer.isFinishing());
    }
}
