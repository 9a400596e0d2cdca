/*
 * Checks the setup screen's buttons once a joined live view has settled. Camera setup leads to
 * settings, Wi-Fi setup edits the key on its own page, the connection switch drops the link and
 * brings it back, and back asks before quitting. The setup activity is built directly rather than
 * reached through the app.
 */
package ui_Controller.ui_Setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.camera.CameraGatt;
import stubs.camera.CameraWifi;
import ui_Controller.WithCamera;
import ui_Controller.ui_Setting.UI_SettingMenuController;
import ui_Controller.ui_WifiSetup.UI_WifiSetupController;

/** The setup screen's entries, and the Wi-Fi setup page it opens, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraGatt.class, CameraWifi.class})
public class SetupTest extends WithCamera {

    /** Setup, started once the camera is connected and live view has settled (nothing in the app opens it first). */
    UI_SetupController setup() {
        connect();
        // A second of app time lets live view settle before setup is built on top of it.
        run(1000);
        UI_SetupController setup = Robolectric.buildActivity(UI_SetupController.class).setup().get();
        run(1000);
        return setup;
    }

    @Test(timeout = 120000)
    public void cameraSetupOpensTheSettings() {
        setup().findViewById(R.id.IB_ui_setup_CameraSetup).performClick();
        next(UI_SettingMenuController.class);
        assertEquals(2064, main.getMode());
    }

    @Test(timeout = 120000)
    public void wifiSetupSavesTheCamerasNewPassword() {
        UI_SetupController setup = setup();
        assertTrue(setup.findViewById(R.id.IB_ui_setup_WifiSetup).isEnabled());
        setup.findViewById(R.id.IB_ui_setup_WifiSetup).performClick();
        UI_WifiSetupController wifi = (UI_WifiSetupController) next(UI_WifiSetupController.class);
        assertEquals(camera.ssid(), ((TextView) wifi.findViewById(R.id.SSIDtext)).getText().toString());
        EditText password = wifi.findViewById(R.id.passwordEditText);
        assertEquals(camera.key(), password.getText().toString());
        password.setText("short");
        // Five characters must leave Done disabled, while the nine-character key after it is sent.
        assertFalse(wifi.findViewById(R.id.btnDone).isEnabled());
        password.setText("newkey123");
        wifi.findViewById(R.id.btnDone).performClick();
        // Done must return to setup, and the camera's key changes once the app sends the new one.
        next(UI_SetupController.class);
        until(() -> "newkey123".equals(camera.key()));
    }

    @Test(timeout = 120000)
    public void connectionSwitchOffDropsTheCameraAndOnLinksItAgain() {
        UI_SetupController setup = setup();
        setup.findViewById(R.id.IB_ui_setup_ConnectionSwitch).performClick();
        // Wi-Fi setup going disabled marks the link as off. The current mode of 0 and the
        // connection_off label must agree with that.
        until(() -> !setup.findViewById(R.id.IB_ui_setup_WifiSetup).isEnabled());
        assertEquals(0, main.getCurrentMode());
        assertEquals(setup.getString(R.string.connection_off), ((TextView) setup.findViewById(R.id.TV_ui_setup_ConnectionSwitch)).getText().toString());
        setup.findViewById(R.id.IB_ui_setup_ConnectionSwitch).performClick();
        until(() -> setup.findViewById(R.id.IB_ui_setup_WifiSetup).isEnabled());
        // Switching back must enable Wi-Fi setup again and bring the current mode to 33.
        assertEquals(33, main.getCurrentMode());
    }

    @Test(timeout = 120000)
    public void backAsksThenQuits() {
        // Setup is built without joining the camera, so back is tested on its own.
        UI_SetupController setup = Robolectric.buildActivity(UI_SetupController.class).setup().get();
        run(300);
        setup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
        run(100);
        assertEquals(setup.getString(R.string.leave_app_check), message());
        // The negative button confirms quitting, and the process must then be killed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(100);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
