package ui_Controller.ui_Liveview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import com.abilitycorp.Pocket360.R;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * LiveViewHandler reads the paused-broadcast frames as R.raw.frame_1 + n; aapt numbers resources
 * by name (frame_1, frame_10, ...), so res/values/public.xml must keep the ids in frame order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FakeFrameResourcesTest {
    @Test
    public void frameIdsRunInFrameOrder() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (int n = 0; n < 15; n++) {
            assertEquals("frame_" + (n + 1), resources.getResourceEntryName(R.raw.frame_1 + n));
            try (InputStream is = resources.openRawResource(R.raw.frame_1 + n)) {
                byte[] frame = new byte[is.available()];
                assertEquals(8, is.read(frame));
                assertEquals(n + 1, frame[6]);
            }
        }
    }
}
