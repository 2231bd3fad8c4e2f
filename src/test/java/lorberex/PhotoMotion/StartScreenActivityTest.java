/*
 * Opens the start screen, checks that its ad_view is an AdView, and checks that its two buttons
 * start JavaActivity and MainActivity by reading each started intent from the shadow activity.
 */
package lorberex.PhotoMotion;

import android.content.Intent;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartScreenActivityTest {

    @Test
    public void buttonsOpenTheEditorAndTheAlbum() {
        StartScreenActivity activity = Robolectric.setupActivity(StartScreenActivity.class);
        assertTrue(activity.findViewById(R.id.ad_view) instanceof AdView);

        activity.findViewById(R.id.createpicture).performClick();
        // getNextStartedActivity removes the intent it returns, so the second lookup sees only the
        // intent from the mywork button.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(JavaActivity.class.getName(), started.getComponent().getClassName());

        activity.findViewById(R.id.mywork).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
