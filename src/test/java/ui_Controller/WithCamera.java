package ui_Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.abilitycorp.Pocket360.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.camera.Camera;
import stubs.camera.CameraGatt;
import stubs.camera.CameraServer;
import ui_Controller.ui_BleList.UI_BLEDeviceScanController;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_LaunchScreen.UI_LaunchScreenController;
import ui_Controller.ui_Setting.UI_SettingMenuController;
import ui_Controller.ui_Liveview.UI_LiveViewController;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Base of the screen tests that run the app beside the stand-in camera (one photo on its card): starts and stops the
 * camera, connects as the user does and steps the main Looper. Subclasses add
 * {@code @Config(shadows = {CameraGatt.class, CameraWifi.class})}.
 */
public abstract class WithCamera {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected Camera camera;
    protected CameraServer server;
    protected UI_ModeMain main;

    @Before
    public void startCamera() throws Exception {
        File folder = tmp.newFolder("camera");
        Files.write(new File(folder, "IMG_0001.JPG").toPath(), resource("photo.jpg"));
        camera = new Camera(folder, resource("live.h264"), resource("photo.jpg"));
        CameraGatt.start(camera);
        server = CameraServer.start(camera);
        main = (UI_ModeMain) RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).grantPermissions(main.getPackageManager()
                .getPackageInfo(main.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @After
    public void stopCamera() {
        CameraGatt.stop();
        if (server != null) server.stop();
    }

    /** Launch screen, device list, a tap on the camera's row: live view, once the Wi-Fi session is up. */
    protected UI_LiveViewController connect() {
        Robolectric.buildActivity(UI_LaunchScreenController.class).setup();
        Activity devices = next(UI_BLEDeviceScanController.class);
        ListView list = devices.findViewById(R.id.LV_ui_BLE_DeviceList);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        UI_LiveViewController live = (UI_LiveViewController) next(UI_LiveViewController.class);
        until(() -> main.getCurrentMode() == 33);
        return live;
    }

    /** Launch screen, phone gallery, its setup button, the device list, a tap on the camera: settings over BLE. */
    protected UI_SettingMenuController settingsOverBle() {
        UI_LaunchScreenController launch = Robolectric.buildActivity(UI_LaunchScreenController.class).setup().get();
        run(200);
        launch.findViewById(R.id.TV_launch_phone_gallery).performClick();
        next(UI_PhoneGalleryController.class).findViewById(R.id.B_SetupMode).performClick();
        ListView devices = next(UI_BLEDeviceScanController.class).findViewById(R.id.LV_ui_BLE_DeviceList);
        until(() -> devices.getAdapter() != null && devices.getAdapter().getCount() >= 3);
        devices.performItemClick(null, devices.getAdapter().getCount() - 1, 0);
        UI_SettingMenuController settings = (UI_SettingMenuController) next(UI_SettingMenuController.class);
        assertEquals(14, main.getCurrentMode());
        return settings;
    }

    /** Waits for the next screen the app starts, which must be of this type, and starts it. */
    protected Activity next(Class<? extends Activity> type) {
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            run(100);
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(type.getName(), next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        run(300);
        return activity;
    }

    /** The texts shown under this view. */
    protected static List<String> texts(View view) {
        return AppRunner.texts(view);
    }

    /** The message of the dialog shown, or null. */
    protected static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static void until(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) run(100);
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main Looper while the camera-link threads work in real time. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static byte[] resource(String name) throws Exception {
        try (InputStream in = WithCamera.class.getResourceAsStream("/camera/" + name)) {
            return in.readAllBytes();
        }
    }
}
