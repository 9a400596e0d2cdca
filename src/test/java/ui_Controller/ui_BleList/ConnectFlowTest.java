/*
 * Runs the app's connection flow through Robolectric screens, using the camera, server, main, next
 * and run members that this class inherits from WithCamera. Each test starts at list(), which
 * opens the launch screen and waits for three device rows. pick() then taps the last row to open
 * live view, and connect() goes on to wait for mode 33. Tests change the camera side by stopping
 * CameraGatt or the server, then poll in bounded loops of run(100) before asserting. A missed
 * state therefore shows up as a failed assertion within the test's timeout. shown() is the shared
 * wait for a panel's view, and the Config installs CameraGatt and CameraWifi as shadows for every
 * test.
 */
package ui_Controller.ui_BleList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.mode.UiMessage;
import stubs.camera.CameraGatt;
import stubs.camera.CameraServer;
import stubs.camera.CameraWifi;
import ui_Controller.WithCamera;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_LaunchScreen.UI_LaunchScreenController;
import ui_Controller.ui_Liveview.UI_LiveViewController;
import ui_Controller.ui_Setting.UI_SettingMenuController;

/**
 * The camera connection as the app runs it against the stand-in camera: the device list's rescan and pick into live
 * view over the camera's Wi-Fi, a nav-bar switch with its camera mode change, the idle disconnect; with the camera's
 * Wi-Fi server or BLE side stopped: cancel while connecting (then a pick on the panel's own list), the fail panels after
 * five attempts, the link dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraGatt.class, CameraWifi.class})
public class ConnectFlowTest extends WithCamera {
    /** Launch screen to the device list, once it lists the camera (under its two headers). */
    UI_BLEDeviceScanController list() {
        // setup() takes the launch screen through create, start and resume, and next() then waits
        // for the device list that it starts.
        Robolectric.buildActivity(UI_LaunchScreenController.class).setup();
        UI_BLEDeviceScanController list = (UI_BLEDeviceScanController) next(UI_BLEDeviceScanController.class);
        // Polls for up to 100 × 100 ms = 10 s and stops as soon as three items exist; it does not
        // assert, so callers check the count themselves.
        for (int i = 0; i < 100 && list.deviceItems.size() < 3; i++) run(100);
        return list;
    }

    /** A tap on the camera's row: live view opens on the BLE link. */
    UI_LiveViewController pick() {
        // tap() picks the last item, so with the two headers first the camera's row is at position
        // 2.
        tap(list());
        return (UI_LiveViewController) next(UI_LiveViewController.class);
    }

    // performItemClick goes through the list's item-click listener with a null view and id 0; the
    // position is size − 1, the last row.
    static void tap(UI_BLEDeviceScanController list) {
        ((ListView) list.findViewById(R.id.LV_ui_BLE_DeviceList)).performItemClick(null, list.deviceItems.size() - 1, 0);
    }

    /** The pick, then the Wi-Fi session is up. */
    @Override
    protected UI_LiveViewController connect() {
        UI_LiveViewController live = pick();
        // Waits up to 300 × 100 ms = 30 s of looper and real time for the Wi-Fi session to reach
        // mode 33.
        for (int i = 0; i < 300 && main.getCurrentMode() != 33; i++) run(100);
        assertEquals(33, main.getCurrentMode());
        return live;
    }

    @Test(timeout = 120000)
    public void pickOnTheDeviceListOpensLiveViewOverTheCamerasWifi() {
        connect();
        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        // WifiInfo.getSSID() wraps a UTF-8 SSID in double quotes, so they are stripped before
        // comparing.
        assertEquals(camera.ssid(), wifi.getConnectionInfo().getSSID().replace("\"", ""));
    }

    @Test(timeout = 120000)
    public void setupButtonPutsTheCameraInSetupModeThenSwitches() {
        UI_LiveViewController live = connect();
        live.findViewById(R.id.B_SetupMode).performClick();
        // Waiting for the settings screen first means the mode change has been sent before
        // camera.mode is read.
        next(UI_SettingMenuController.class);
        assertEquals("setup", camera.mode);
    }

    @Test(timeout = 120000)
    public void stoppedAppDropsTheLinkAfterNinetySeconds() {
        connect();
        main.sendUiMessage(new UiMessage(12036));
        // idleFor moves the main looper's clock 91 s forward in one step, one second past the
        // ninety-second limit, so delayed posts due by then run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        // The disconnect finishes on threads that run in real time, so mode 0 is polled for up to
        // 60 s.
        for (int i = 0; i < 600 && main.getCurrentMode() != 0; i++) run(100);
        assertEquals(0, main.getCurrentMode());
    }

    @Test(timeout = 60000)
    public void rescanListsOnlyTheCamerasStillAdvertising() {
        UI_BLEDeviceScanController list = list();
        assertEquals(3, list.deviceItems.size());
        CameraGatt.stop();
        run(500);
        list.findViewById(R.id.IB_ui_BLE_btnScan).performClick();
        run(500);
        assertEquals(2, list.deviceItems.size());
        CameraGatt.start(camera);
        // After start the camera advertises again and the list refills within 10 s without another
        // tap on scan.
        for (int i = 0; i < 100 && list.deviceItems.size() < 3; i++) run(100);
        assertEquals(3, list.deviceItems.size());
    }

    @Test(timeout = 60000)
    public void scanDraggedOffItsButtonAndLiftedOutsideDoesNotRescan() {
        UI_BLEDeviceScanController list = list();
        CameraGatt.stop();
        run(500);
        View scan = list.findViewById(R.id.IB_ui_BLE_btnScan);
        // Down at (1,1), a move to x = −20 past the left edge, and the up there: a View fires its
        // click only when the up stays inside, so no rescan runs and the three rows remain even
        // though the camera stopped advertising.
        scan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        scan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -20, 1, 0));
        scan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -20, 1, 0));
        run(500);
        assertEquals(3, list.deviceItems.size());
    }

    @Test(timeout = 120000)
    public void cancelWhileConnectingOffersToConnectWhoseListOnThePanelLinksThePick() throws Exception {
        // With the Wi-Fi server down the connection stays in progress, which keeps the connecting
        // panel's cancel button up long enough to press.
        server.stop();
        UI_LiveViewController live = pick();
        shown(live, R.id.B_ui_Connecting_Motion, 300).performClick();
        run(1000);
        // One second after cancel the app is back at mode 0, not connected.
        assertEquals(0, main.getCurrentMode());
        // The server is restarted before the panel's pick so that the next attempt can reach mode
        // 33.
        server = CameraServer.start(camera);
        shown(live, R.id.B_ui_NoConnection_Motion, 10).performClick();
        shown(live, R.id.IB_ui_Device_btnScan, 300).performClick();
        ListView devices = (ListView) live.findViewById(R.id.LV_ui_Connection_Device_List);
        for (int i = 0; i < 100 && devices.getCount() == 0; i++) run(100);
        devices.performItemClick(null, 0, 0);
        shown(live, R.id.LL_connecting, 10);
        for (int i = 0; i < 300 && main.getCurrentMode() != 33; i++) run(100);
        assertEquals(33, main.getCurrentMode());
    }

    @Test(timeout = 180000)
    public void fiveFailedWifiAttemptsShowTheFailPanelAndWhyWhoseReturnOpensThePhoneGallery() {
        // The server stays down for the whole test, so every Wi-Fi attempt fails until the fail
        // panel shows.
        server.stop();
        UI_LiveViewController live = pick();
        // Waits up to 150 s, inside the test's 180 s timeout, for the fail panel's return button.
        View back = shown(live, R.id.B_ui_connect_5_time_fail_return, 1500);
        assertEquals(live.getString(R.string.connection_retry_5_time_error),
                ((TextView) live.findViewById(R.id.TV_ui_connect_5_time_fail_string)).getText().toString());
        back.performClick();
        next(UI_PhoneGalleryController.class);
    }

    @Test(timeout = 180000)
    public void fiveFailedBleAttemptsShowTheListsFailPanelWhoseReturnOpensThePhoneGallery() {
        UI_BLEDeviceScanController list = list();
        // GATT stops after the camera's row is listed, so the tap finds the row but the BLE link
        // cannot be made; the fail panel then shows on the list screen itself.
        CameraGatt.stop();
        tap(list);
        shown(list, R.id.B_ui_connect_5_time_fail_return, 3000).performClick();
        next(UI_PhoneGalleryController.class);
    }

    @Test(timeout = 120000)
    public void cameraGoingAwayEndsTheLinkAndLiveViewLeavesForThePhoneGallery() {
        connect();
        CameraGatt.stop();
        // With both the BLE side and the Wi-Fi server gone, live view moves to the phone gallery,
        // and mode 0 is then polled for up to 10 s.
        server.stop();
        next(UI_PhoneGalleryController.class);
        for (int i = 0; i < 100 && main.getCurrentMode() != 0; i++) run(100);
        assertEquals(0, main.getCurrentMode());
    }

    /** Waits up to tenths × 100 ms for this view of the screen to show, and returns it. */
    static View shown(Activity screen, int id, int tenths) {
        // The view may not be inflated yet, so the null check comes before isShown(); the view is
        // looked up again on each round.
        for (int i = 0; i < tenths && (screen.findViewById(id) == null || !screen.findViewById(id).isShown()); i++) run(100);
        // Asserts after the loop so a view that never shows fails here; the view is returned for a
        // chained performClick().
        assertTrue(screen.findViewById(id).isShown());
        return screen.findViewById(id);
    }
}
