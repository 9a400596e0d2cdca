/*
 * Launches the app from its launcher intent next to a test camera served over both Bluetooth LE
 * and Wi-Fi, and follows it through each screen it starts. Each new activity is driven through its
 * lifecycle, and its shown texts are printed. The screen is drawn to a numbered PNG under the
 * screens folder. The loop stops once the BLE device list shows the camera's SSID, or after 1200
 * rounds of run(100). Both camera servers are stopped in a finally block even when the assert
 * fails.
 */
package ui_Controller;

import static ui_Controller.WithCamera.resource;
import static ui_Controller.WithCamera.run;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.camera.Camera;
import stubs.camera.CameraGatt;
import stubs.camera.CameraServer;
import stubs.camera.CameraWifi;
import ui_Controller.ui_BleList.UI_BLEDeviceScanController;

/**
 * Starts the app from its launcher as its host does, beside the stand-in camera, printing and drawing each screen
 * (target/screens) until the BLE device list shows the camera: `mvn test -Dtest=AppRunner`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = {CameraGatt.class, CameraWifi.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    // Uses the buildDir system property, or "target" when it is unset.
    final File out = new File(System.getProperty("buildDir", "target"), "screens");
    // Counts the screenshots, so file names sort in the order the screens were shown.
    int shots = 0;

    @Test(timeout = 180000)
    public void start() throws Exception {
        // This camera folder holds only the photo.
        File folder = Files.createTempDirectory("camera").toFile();
        Files.write(new File(folder, "IMG_0001.JPG").toPath(), resource("photo.jpg"));
        Camera camera = new Camera(folder, resource("live.h264"), resource("photo.jpg"));
        // The Bluetooth side and the Wi-Fi server both run for the whole test, and both are
        // stopped in the finally block.
        CameraGatt.start(camera);
        CameraServer server = CameraServer.start(camera);
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            // Grants every permission the app's manifest requests, so runtime permission checks
            // pass without a prompt.
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            out.mkdirs();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<? extends Activity> screen = open(null, launcher);
            boolean listed = false;
            // Gives each round a run(100) step, then looks for a newly started activity.
            for (int i = 0; i < 1200 && !listed; i++) {
                run(100);
                // getNextStartedActivity takes the intent off Robolectric's queue, so each started
                // activity is opened only once.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) screen = open(screen, next);
                // Both conditions are needed: the screen must be the device list, and one of its
                // shown texts must equal the camera's SSID.
                listed = screen.get() instanceof UI_BLEDeviceScanController && texts(screen.get().getWindow().getDecorView()).contains(camera.ssid());
            }
            assertTrue("the device list shows the camera", listed);
            // Runs once more before the last screenshot, and the device list is printed and drawn
            // a second time.
            run(1000);
            System.out.println("Listed: " + camera.ssid() + " " + texts(screen.get().getWindow().getDecorView()));
            shot(screen.get());
        } finally {
            CameraGatt.stop();
            server.stop();
        }
    }

    /** The host's part when an activity starts another: the old one pauses, the new one comes up, the old one stops. */
    ActivityController<? extends Activity> open(ActivityController<? extends Activity> previous, Intent intent) throws Exception {
        // The intent must name its component explicitly, as the launcher intent does; otherwise
        // getComponent returns null.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (previous != null) previous.pause();
        // setup() drives the new activity through create, start, resume and visible before it is
        // printed and drawn.
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
        if (previous != null) {
            previous.stop();
            // The previous activity is destroyed only if it called finish; otherwise it stays
            // stopped.
            if (previous.get().isFinishing()) previous.destroy();
        }
        System.out.println("Screen: " + type.getSimpleName() + " " + texts(next.get().getWindow().getDecorView()));
        shot(next.get());
        return next;
    }

    void shot(Activity activity) throws Exception {
        View v = activity.getWindow().getDecorView().getRootView();
        // The bitmap takes the decor view's laid-out size; a view of zero width or height would
        // make createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Names files like "3-UI_BLEDeviceScanController.png".
        File file = new File(out, ++shots + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream o = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Saved: " + file);
    }

    /** The texts of the views shown. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown()) return texts;
        // Collects non-empty TextView texts depth first, in the order the children are listed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
