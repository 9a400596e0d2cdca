/*
 * Drives the live view screen through a user's taps and checks each result on both sides: the
 * screen's views and mode values in the app, and the camera object's status, settings and files.
 * Every test starts from the same joined live view that openLiveView builds. Taps go through
 * click, which dispatches real touch events, and waits go through until, which advances the app in
 * 100 ms runs. The camera folder's file count and names serve as the record of what was shot.
 */
package ui_Controller.ui_Liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import GeneralFunction.camera.DscMessageHandler;
import stubs.camera.CameraGatt;
import stubs.camera.CameraWifi;
import ui_Controller.WithCamera;
import ui_Controller.ui_BleList.UI_BLEDeviceScanController;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_LaunchScreen.UI_LaunchScreenController;
import ui_Controller.ui_Setting.UI_SettingMenuController;
import ui_Controller.ui_Thumbnail.UI_ThumbnailController;

/** The live view's jobs on the stand-in camera, which the app has joined from its device list over BLE and Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraGatt.class, CameraWifi.class})
public class LiveViewTest extends WithCamera {
    UI_LiveViewController live;

    @Before
    public void openLiveView() {
        // The launch screen is built only to start the app's own flow, so the device list is
        // reached and the camera joined the way a user would do it.
        Robolectric.buildActivity(UI_LaunchScreenController.class).setup();
        ListView list = next(UI_BLEDeviceScanController.class).findViewById(R.id.LV_ui_BLE_DeviceList);
        // The list fills as devices are found; its last row is clicked only once at least three
        // rows are listed.
        until(() -> list.getCount() >= 3);
        list.performItemClick(null, list.getCount() - 1, 0);
        live = (UI_LiveViewController) next(UI_LiveViewController.class);
        until(() -> shown(R.id.LL_ui_liveview_Normal_Layout));
        // One more second lets the live view settle before any test taps it.
        run(1000);
    }

    @Test(timeout = 120000)
    public void shutterTakesAPhotoWhoseThumbnailOpensTheThumbnailScreen() {
        click(R.id.IB_ui_liveview_Capture);
        // A thumbnail alone is not enough, so the wait also needs the app to allow that transition
        // again; otherwise the next tap could be dropped.
        until(() -> thumbnail() != null && main.isTransitionAllowed(2097152L));
        // One shot gives two files, because one file is already on the card when the test starts.
        assertEquals(2, camera.files().size());
        assertEquals(272, main.getMode());
        click(R.id.IB_ui_liveview_ThumbnailButton);
        next(UI_ThumbnailController.class);
    }

    @Test(timeout = 120000)
    public void recordingCountsTakesAPhotoInVideoAndStops() {
        click(R.id.IB_ui_liveview_Video);
        until(() -> shown(R.id.FL_ui_liveview_VideoRecordingLayout));
        assertEquals("video_recording", camera.status);
        until(() -> shown(R.id.IB_ui_liveview_VideoRecordingPIV));
        // The timer must move past 0:00:01 before the photo in video is taken, which shows the
        // recording clock is running.
        until(() -> !text(R.id.TV_ui_liveview_VideoRecordingSec).equals("0:00:01"));
        click(R.id.IB_ui_liveview_VideoRecordingPIV);
        // Camera names the in-video photo from the file count, so here it writes IMG_0002.JPG.
        until(() -> camera.files().size() == 2 && main.isTransitionAllowed(524288L));
        click(R.id.IB_ui_liveview_VideoRecordingStop);
        until(() -> shown(R.id.LL_ui_liveview_Normal_Layout));
        assertEquals("idle", camera.status);
        // Stopping writes the video named from the count plus one, VID_0003.MP4. It sorts after
        // IMG_0001 and IMG_0002, so it sits at index 2.
        assertEquals("VID_0003.MP4", camera.files().get(2).getName());
    }

    @Test(timeout = 120000)
    public void timelapseShootsEverySecondUntilStopped() {
        DscMessageHandler.setDscCaptureMode(1);
        DscMessageHandler.setDscIntervalTime(-2);
        click(R.id.IB_ui_liveview_Capture);
        // Four or more files, against the one already there, show the time-lapse kept shooting
        // past a single frame.
        until(() -> shown(R.id.LL_ui_liveview_TimeLapseLayout) && camera.files().size() >= 4);
        click(R.id.IB_ui_liveview_TimeLapseStop);
        until(() -> shown(R.id.LL_ui_liveview_Normal_Layout));
        assertEquals("idle", camera.status);
    }

    @Test(timeout = 120000)
    public void timelapsePickedInSettingsStopsBackToAWorkingLiveView() {
        live.findViewById(R.id.B_SetupMode).performClick();
        UI_SettingMenuController settings = (UI_SettingMenuController) next(UI_SettingMenuController.class);
        ((ListView) settings.findViewById(R.id.LV_ui_settingmenu_listOption)).performItemClick(null, 0, 0);
        run(200);
        ((ListView) settings.findViewById(R.id.LV_ui_settingmenu_sublistOption)).performItemClick(null, 1, 1);
        run(500);
        settings.findViewById(R.id.B_CaptureMode).performClick();
        // Coming back through the capture-mode button gives a new live view activity. The field
        // must be replaced before the helpers look up views in it.
        live = (UI_LiveViewController) next(UI_LiveViewController.class);
        until(() -> shown(R.id.LL_ui_liveview_Normal_Layout));
        run(1000);
        click(R.id.IB_ui_liveview_Capture);
        until(() -> shown(R.id.LL_ui_liveview_TimeLapseLayout) && camera.files().size() >= 3);
        click(R.id.IB_ui_liveview_TimeLapseStop);
        until(() -> shown(R.id.LL_ui_liveview_Normal_Layout) && main.isTransitionAllowed(2097152L));
        // One more shutter press after the stop must add a file, so the live view is shown to work
        // and not only to look normal.
        int files = camera.files().size();
        click(R.id.IB_ui_liveview_Capture);
        until(() -> camera.files().size() > files);
    }

    @Test(timeout = 120000)
    public void viewButtonCyclesThe360ModesAndMergeToggles() {
        // Each press advances mode360 one step, from 0 to 1 to 2 and back to 0. It is read right
        // after each click, with no wait.
        int[] modes = {1, 2, 0};
        for (int mode : modes) {
            click(R.id.IB_ui_liveview_360_Mode);
            assertEquals(mode, main.appState.previewState.mode360);
        }
        click(R.id.IB_ui_liveview_Merge360_Mode);
        assertEquals(1, main.appState.previewState.merge360Mode);
        assertEquals("liveview_button_mergeon_normal", icon(R.id.IB_ui_liveview_Merge360_Mode));
    }

    @Test(timeout = 120000)
    public void evMenuSetsTheCamerasExposureAndClosesOnATapBeside() {
        click(R.id.IB_ui_liveview_EV);
        assertTrue(shown(R.id.LL_ui_liveview_EVSetMenuLayout));
        click(R.id.B_ui_liveview_EV_ImageButtonp03);
        // Camera's default cf_evb is 7, its first listed value. A press on this button must leave
        // 6 on the camera, a value its choices accept.
        until(() -> "6".equals(camera.settings.get("cf_evb")));
        long now = SystemClock.uptimeMillis();
        // An up event at (1, 1) on the menu layout itself, away from its buttons, stands in for
        // the tap beside the menu that closes it.
        live.findViewById(R.id.LL_ui_liveview_EVSetMenuLayout).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        run(200);
        assertTrue(shown(R.id.LL_ui_liveview_Normal_Layout));
        assertEquals(272, main.getMode());
    }

    @Test(timeout = 120000)
    public void galleryButtonOpensTheLastGallery() {
        live.findViewById(R.id.B_GalleryMode).performClick();
        next(UI_PhoneGalleryController.class);
        // Camera changes its mode field only when it receives a mode-switch set, so gallery here
        // shows the app sent one.
        assertEquals("gallery", camera.mode);
    }

    @Test(timeout = 120000)
    public void backWhileRecordingStopsItThenAsksBeforeLeaving() {
        click(R.id.IB_ui_liveview_Video);
        until(() -> shown(R.id.IB_ui_liveview_VideoRecordingPIV));
        live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> live.getString(R.string.leave_app_check).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("idle", camera.status);
    }

    @Test(timeout = 120000)
    public void batteryAndRemainingFollowTheCamera() {
        // Camera counts remaining shots as (64 MiB minus bytes used) / 1 MiB. The screen's text,
        // without padding, must match that count.
        assertEquals(String.valueOf(camera.remainShots()), text(R.id.TV_ui_liveview_CaptureRemainNumber).trim());
        // An empty card would give 64 MiB / 256 KiB = 256 s. The expected 0:04:15 is 255 s, one
        // second less, which the file already on the card accounts for.
        assertEquals("0:04:15", text(R.id.TV_ui_liveview_VideoStateRemainSec).trim());
        // Camera answers s_battery with this field, and the wait gives the app time to read it.
        camera.battery = 2;
        until(() -> "liveview_battery_2".equals(icon(R.id.IV_ui_liveview_Battery)));
        camera.event("A", "");
        until(() -> "liveview_battery_charge".equals(icon(R.id.IV_ui_liveview_Battery)));
    }

    @Test(timeout = 120000)
    public void fullCardWarnsAndDisablesShooting() throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(new File(camera.folder, "VID_0002.MP4"), "rw")) {
            // 64 << 20 bytes equals Camera's whole capacity, so the space used reaches or passes
            // it. That makes remainShots (64 MiB − used) / 1 MiB, which is zero or less.
            f.setLength(64 << 20);
        }
        click(R.id.IB_ui_liveview_Capture);
        until(() -> shown(R.id.LL_ui_liveview_WarningMSGLayout));
        assertEquals(live.getString(R.string.memory_full), text(R.id.TV_ui_liveview_WarningMSG));
        assertFalse(live.findViewById(R.id.IB_ui_liveview_Capture).isEnabled());
    }

    @Test(timeout = 120000)
    public void cameraGoneOpensThePhoneGallery() {
        server.stop();
        next(UI_PhoneGalleryController.class);
        assertTrue(main.appState.disconnected);
    }

    @Test(timeout = 120000)
    public void liveFramesReachTheAvcDecoder() {
        AtomicInteger fed = new AtomicInteger();
        // The decoder is registered before any surface exists. Its input buffer is 600 << 10 =
        // 614400 bytes and its output buffer 16 bytes, and its codec counts each call.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(600 << 10, 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                fed.incrementAndGet();
                in.position(in.limit());
            }
        }));
        // The surface callback is called by hand with a 1440 × 720 size, since no real surface is
        // made in this test. Frames must then reach the counting codec.
        live.playerView.onSurfaceTextureAvailable(new SurfaceTexture(0), 1440, 720);
        until(() -> fed.get() > 0);
        assertEquals(2, live.playerView.getState());
    }

    @Test(timeout = 120000)
    public void playerStoppedBeforeItsSurfaceIsSetUpStillTearsDown() {
        List<Integer> states = new CopyOnWriteArrayList<>();
        // The list takes adds from the player's threads while the test reads it.
        live.playerView.setPlayerStatusListener(states::add);
        // A frame rate set once buffer mode is chosen, before its decoder starts, is kept for it.
        live.playerView.setPlayerMode(2);
        live.playerView.setFrameRate(15);
        live.playerView.stop();
        // Stop must still report status 5 even though no surface was ever given.
        until(() -> states.contains(5));
    }

    Object thumbnail() {
        return ((BitmapDrawable) ((ImageView) live.findViewById(R.id.IB_ui_liveview_ThumbnailButton)).getDrawable()).getBitmap();
    }

    String icon(int id) {
        // Robolectric records the resource id a drawable was loaded from. Its entry name, such as
        // liveview_battery_2, is what the tests compare.
        return live.getResources().getResourceEntryName(shadowOf(((ImageView) live.findViewById(id)).getDrawable()).getCreatedFromResId());
    }

    String text(int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    /** A finger's tap on the view: down, then up inside it. */
    void click(int id) {
        android.view.View v = live.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Both events aim at the view's center, and the up comes 50 ms after the down in event
        // time, well under the long-press timeout.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        // 100 ms of app time lets the click's handlers run before the next step.
        run(100);
    }

    boolean shown(int id) {
        return live.findViewById(id).isShown();
    }

    /** Runs the app until the condition holds, for up to 20 s (WithCamera's waits 30 s). */
    protected static void until(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) run(100);
        // The condition is checked once more after the loop, so a wait that runs out fails as an
        // assertion on the final state.
        assertTrue(condition.getAsBoolean());
    }
}
