/*
 * Runs the launch screen with no camera and moves the main looper on by hand. The tests check that
 * the splash hides, the device list is started, the phone gallery link works and back quits. Each
 * test reads the intent that was started rather than running the next screen.
 */
package ui_Controller.ui_StartMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.abilitycorp.Pocket360.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import ui_Controller.ui_BleList.UI_BLEDeviceScanController;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_LaunchScreen.UI_LaunchScreenController;

/** The start jobs: launch screen to the device list (no camera yet), to the phone gallery, and quit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchHidesItselfAndOpensLiveViewThroughTheDeviceList() {
        UI_LaunchScreenController launch = Robolectric.buildActivity(UI_LaunchScreenController.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, launch.findViewById(R.id.LL_launch_screen).getVisibility());
        // Together with the first 200 ms, this makes 1.4 s of looper time before the device list
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(UI_BLEDeviceScanController.class.getName(), next.getComponent().getClassName());
        // The intent's TargetAppMode extra must be 256. The -1 is the fallback value if the extra
        // is missing.
        assertEquals(256, next.getIntExtra("TargetAppMode", -1));
    }

    @Test
    public void phoneGalleryLinkOpensThePhoneGallery() {
        UI_LaunchScreenController launch = Robolectric.buildActivity(UI_LaunchScreenController.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        launch.findViewById(R.id.TV_launch_phone_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(UI_PhoneGalleryController.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backOnTheLaunchScreenEndsTheApp() {
        UI_LaunchScreenController launch = Robolectric.buildActivity(UI_LaunchScreenController.class).setup().get();
        launch.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Back on the launch screen must kill the process with no dialog answered, unlike back on
        // setup.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
