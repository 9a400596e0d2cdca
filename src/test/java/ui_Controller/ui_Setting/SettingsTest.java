/*
 * Opens the settings screen from a joined live view, then checks that picked values, the camera
 * name, the Wi-Fi key, reset, format and firmware upgrade reach the camera object and show in the
 * menu. tap and detail find rows by their adapter item id, not their position, so tests name menu
 * entries by id whatever their order on the tab. open() first seeds two camera settings with
 * values other than the defaults, so the values shown can be told apart from the defaults.
 */
package ui_Controller.ui_Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.camera.CameraGatt;
import stubs.camera.CameraWifi;
import ui_Controller.WithCamera;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;

/**
 * The settings screen's jobs against the stand-in camera, reached as the user does: device list, live view, the
 * nav bar's setup button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraGatt.class, CameraWifi.class})
public class SettingsTest extends WithCamera {
    UI_SettingMenuController settings;
    ListView list;

    @Test(timeout = 120000)
    public void showsTheCamerasValues() {
        open();
        // open() set cf_sound to 1, which this row must show as High.
        assertEquals("High", detail(6));
        tab(R.id.B_ui_settingmenu_textTopConnection);
        // The connection tab lists the camera name, which open() seeded as ROOF.
        assertEquals("ROOF", detail(8));
    }

    @Test(timeout = 120000)
    public void pickedValueIsSetOnTheCamera() {
        open();
        tap(6);
        ((ListView) settings.findViewById(R.id.LV_ui_settingmenu_sublistOption)).performItemClick(null, 1, 1);
        until(() -> "3".equals(camera.settings.get("cf_sound")));
        assertEquals("Low", detail(6));
    }

    @Test(timeout = 120000)
    public void cameraNameIsSetOnTheCamera() {
        open();
        tab(R.id.B_ui_settingmenu_textTopConnection);
        tap(8);
        ((EditText) settings.findViewById(R.id.ET_ui_settingmenu_cameraNameEditText)).setText("PORCH");
        settings.findViewById(R.id.B_ui_settingmenu_btnDone).performClick();
        until(() -> "PORCH".equals(camera.settings.get("cf_dsc_customize_name")));
        assertEquals("PORCH", detail(8));
    }

    @Test(timeout = 120000)
    public void wifiPasswordPageShowsTheKeyAndSetsTheNewOne() {
        open();
        tab(R.id.B_ui_settingmenu_textTopConnection);
        tap(9);
        until(() -> settings.findViewById(R.id.LL_ui_settingmenu_wifiPasswordPage).getVisibility() == View.VISIBLE);
        EditText password = settings.findViewById(R.id.passwordEditText);
        assertEquals(camera.key(), password.getText().toString());
        // Eight spaces must be refused with the format error message.
        password.setText("        ");
        settings.findViewById(R.id.btnDone).performClick();
        run(200);
        assertEquals(settings.getString(R.string.wifi_setup_format_error), message());
        password.setText("newkey123");
        settings.findViewById(R.id.btnDone).performClick();
        // The key setting also takes any text in Camera, so the new key shows once the app sends
        // it.
        until(() -> "newkey123".equals(camera.key()));
    }

    @Test(timeout = 120000)
    public void resetRestoresTheCamerasDefaults() {
        open();
        tap(7);
        yes();
        // Reset makes Camera reload its defaults, where cf_sound is 2, shown as Normal. The wait
        // also needs the progress layout gone.
        until(() -> "2".equals(camera.settings.get("cf_sound")) && !progressShown());
        assertEquals("Normal", detail(6));
    }

    @Test(timeout = 120000)
    public void formatEmptiesTheCard() {
        open();
        tab(R.id.B_ui_settingmenu_textTopGeneral);
        tap(11);
        yes();
        // Formatting deletes every file in the camera folder, and the progress layout must also be
        // gone.
        until(() -> camera.files().isEmpty() && !progressShown());
    }

    /** The camera accepts the update and restarts; the upgrade ends on the phone gallery by itself. */
    @Test(timeout = 120000)
    public void firmwareUpgradeSendsTheBundledFileAndUpdates() {
        open();
        tab(R.id.B_ui_settingmenu_textTopGeneral);
        tap(12);
        until(() -> settings.getString(R.string.camera_upgrade_sending_complete).equals(message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(UI_PhoneGalleryController.class);
    }

    @Test(timeout = 120000)
    public void firmwareUpgradeOverBleJoinsTheCamerasWifiFirst() {
        settings = settingsOverBle();
        list = settings.findViewById(R.id.LV_ui_settingmenu_listOption);
        tab(R.id.B_ui_settingmenu_textTopGeneral);
        tap(12);
        // Over BLE the app first asks to join the camera's Wi-Fi, and yes() agrees.
        assertEquals(settings.getString(R.string.camera_upgrade_connecet_wifi_checking), message());
        yes();
        until(() -> settings.getString(R.string.camera_upgrade_sending_complete).equals(message()));
        assertEquals(33, main.getCurrentMode());
    }

    @Test(timeout = 120000)
    public void aboutAndInstructionsOpenAndClose() {
        open();
        tab(R.id.B_ui_settingmenu_textTopGeneral);
        tap(14);
        run(200);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.SV_ui_settingmenu_aboutScrollView).getVisibility());
        // Back from the about page must bring the option list back.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, list.getVisibility());
        tap(13);
        Activity instructions = next(UI_SettingUserInstructions.class);
        instructions.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
        next(UI_SettingMenuController.class);
        // Back from the instructions must return to settings, with mode 2064 as when settings
        // first opened.
        assertEquals(2064, main.getMode());
    }

    /** Settings as the user opens it: connected, live view, the nav bar's setup button. */
    void open() {
        // These differ from Camera's defaults of 2 and CAMERA, so the menu can only show them if
        // it read them from the camera.
        camera.settings.put("cf_sound", "1");
        camera.settings.put("cf_dsc_customize_name", "ROOF");
        connect().findViewById(R.id.B_SetupMode).performClick();
        settings = (UI_SettingMenuController) next(UI_SettingMenuController.class);
        list = settings.findViewById(R.id.LV_ui_settingmenu_listOption);
    }

    void tab(int id) {
        settings.findViewById(id).performClick();
        run(200);
    }

    /** Taps the row of this menu id on the tab shown. */
    void tap(int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row with a matching item id is clicked, with the id also passed as the click's
            // id. If no row matches, only the 200 ms run happens.
            if (list.getAdapter().getItemId(i) == id) list.performItemClick(null, i, id);
        }
        run(200);
    }

    /** The value the row of this menu id shows. */
    String detail(int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                // getView with no view to reuse builds a fresh row, and that row's detail text is
                // read.
                return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.settingmenu_list_item_detail)).getText().toString();
            }
        }
        // A menu id with no row on the tab shown gives null, which fails the tests' equality
        // checks.
        return null;
    }

    void yes() {
        // The tests treat the negative button as the one that confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    boolean progressShown() {
        return settings.findViewById(R.id.LL_ui_settingmenu_ProgressLayout).getVisibility() == View.VISIBLE;
    }
}
