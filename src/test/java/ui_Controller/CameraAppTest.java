package ui_Controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.abilitycorp.Pocket360.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.camera.Camera;
import stubs.camera.CameraGatt;
import stubs.camera.CameraServer;
import stubs.camera.CameraWifi;
import ui_Controller.ui_BleList.UI_BLEDeviceScanController;
import ui_Controller.ui_LaunchScreen.UI_LaunchScreenController;
import ui_Controller.ui_Liveview.UI_LiveViewController;
import ui_Controller.ui_StartMode.UI_ModeMain;

/** Base of the screen tests that start the app and join the stand-in camera (BLE, then Wi-Fi) into live view. */
@Config(shadows = {CameraGatt.class, CameraWifi.class})
public abstract class CameraAppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected File folder;
    protected Camera camera;
    protected CameraServer server;
    protected UI_ModeMain main;
    protected UI_LiveViewController live;

    /** The camera's files before the app joins it: file names, written with the test's photo or video. */
    protected abstract String[] files();

    @Before
    public void connect() throws Exception {
        folder = tmp.newFolder("camera");
        long time = System.currentTimeMillis() - 3 * 86400000L;
        for (String name : files()) {
            File f = new File(folder, name);
            Files.write(f.toPath(), resource(name.endsWith(".JPG") ? "photo.jpg" : "live.h264"));
            f.setLastModified(time += 86400000L);
        }
        camera = new Camera(folder, resource("live.h264"), resource("photo.jpg"));
        CameraGatt.start(camera);
        server = CameraServer.start(camera);
        main = (UI_ModeMain) RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).grantPermissions(main.getPackageManager()
                .getPackageInfo(main.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.buildActivity(UI_LaunchScreenController.class).setup();
        ListView list = open(UI_BLEDeviceScanController.class).findViewById(R.id.LV_ui_BLE_DeviceList);
        for (int i = 0; i < 100 && list.getCount() < 3; i++) run(100);
        list.performItemClick(null, list.getCount() - 1, 0);
        live = open(UI_LiveViewController.class);
        for (int i = 0; i < 300 && !live.findViewById(R.id.LL_ui_liveview_Normal_Layout).isShown(); i++) run(100);
    }

    @After
    public void stopCamera() {
        CameraGatt.stop();
        if (server != null) server.stop();
    }

    /** Waits for the next screen the app starts, which must be of this type, and starts it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Class<T> type) {
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            run(100);
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The camera's file names in order. */
    protected String cameraFiles() {
        String[] names = folder.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    /** A drag across the view from one share of its width to another; equal shares make a tap. */
    protected static void swipe(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        int w = view.getWidth();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * w, 50, 0));
        if (from != to) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2 * w, 50, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to * w, 50, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to * w, 50, 0));
        run(500);
    }

    /** Presses the button of the open dialog that reads this string. */
    protected void answer(int text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which) != null && main.getString(text).equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                run(200);
                return;
            }
        }
        throw new AssertionError("no button " + main.getString(text));
    }

    /** Condition waited for by until(). */
    protected interface Condition {
        boolean met();
    }

    /** Runs the app until the condition holds (30 s at most). */
    protected static void until(Condition condition) {
        for (int i = 0; i < 300 && !condition.met(); i++) run(100);
    }

    /** Runs the main Looper while the camera-link threads work in real time. */
    protected static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected static byte[] resource(String name) throws Exception {
        try (InputStream in = CameraAppTest.class.getResourceAsStream("/camera/" + name)) {
            return in.readAllBytes();
        }
    }
}
