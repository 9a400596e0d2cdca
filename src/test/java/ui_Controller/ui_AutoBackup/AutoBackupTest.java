/*
 * Opens the auto-backup screen over BLE, with the camera seeded with saved and nearby networks,
 * then drives its list, password field, delete dialog, menu and return button. Each test checks
 * both the list rows and the camera's own state afterwards, such as its favorites or station flag.
 * Every test calls open first; a saved entry holds the name and then the password at index 1.
 */
package ui_Controller.ui_AutoBackup;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ble.cgi.Attribute;
import stubs.camera.CameraGatt;
import stubs.camera.CameraWifi;
import ui_Controller.WithCamera;
import ui_Controller.ui_Setup.UI_SetupController;

/** The auto-backup screen's jobs (on a landscape screen, as the manifest locks it): the camera's saved and nearby networks listed, registered, removed, scanned again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = {CameraGatt.class, CameraWifi.class})
public class AutoBackupTest extends WithCamera {
    UI_AutoBackupController backup;
    ListView list;

    /**
     * Connected over BLE as the setup screens are, setup, its auto-backup button: the list once the camera's scan is in.
     */
    void open() {
        camera.favorites.add(new String[]{"Home", "homepass1", "WPA2_AES_PSK", "00:00:00:00:00:01"});
        camera.nearby.add(new String[]{"Cafe", "OPEN", "-50", "00:00:00:00:00:02"});
        camera.nearby.add(new String[]{"Office", "WPA2_AES_PSK", "-70", "00:00:00:00:00:03"});
        settingsOverBle();
        run(1000);
        UI_SetupController setup = Robolectric.buildActivity(UI_SetupController.class).setup().get();
        run(300);
        setup.findViewById(R.id.IB_ui_setup_AutoBackup).performClick();
        backup = (UI_AutoBackupController) next(UI_AutoBackupController.class);
        list = backup.findViewById(R.id.LV_ui_autobackup_listWifi);
        // Two section title rows plus one row per saved and nearby network: with one saved and two
        // nearby networks, the wait ends at 5 rows.
        until(() -> list.getAdapter().getCount() == 2 + camera.favorites.size() + camera.nearby.size());
    }

    @Test(timeout = 120000)
    public void listsTheSavedAndNearbyNetworks() {
        open();
        assertEquals(List.of("-", "Home", "-", "Cafe", "Office"), names());
    }

    @Test(timeout = 120000)
    public void securedNetworkIsRegisteredWithItsPassword() {
        open();
        // Rows run title, Home, title, Cafe, Office, so row 4 is Office, a WPA2 network that needs
        // the password typed next.
        list.performItemClick(null, 4, 4);
        run(200);
        ((EditText) backup.findViewById(R.id.ET_ui_autobackup_passwordEditText)).setText("officepass");
        backup.findViewById(R.id.B_ui_autobackup_btnDone).performClick();
        until(() -> camera.favorites.size() == 2);
        // The newly registered network goes to the front of the camera's list, and the screen
        // lists it ahead of Home.
        assertEquals("officepass", camera.favorites.get(0)[1]);
        until(() -> names().equals(List.of("-", "Office", "Home", "-", "Cafe")));
    }

    @Test(timeout = 120000)
    public void ninthNetworkIsRefused() {
        // These seven join Home to make eight saved networks; the rows are then title, eight
        // saved, title, Cafe, Office, so row 11 is Office.
        for (int i = 2; i <= 8; i++) camera.favorites.add(new String[]{"Net" + i, "netpass" + i, "WPA2_AES_PSK", "00:00:00:00:01:0" + i});
        open();
        list.performItemClick(null, 11, 11);
        run(200);
        assertEquals(backup.getString(R.string.autobackup_network_list_full), message());
        assertEquals(8, camera.favorites.size());
    }

    @Test(timeout = 120000)
    public void savedNetworkIsRemoved() {
        open();
        // Row 1 is Home; in this screen's dialog the negative button is the one that removes it,
        // as the wait for an empty favorites list shows.
        list.performItemClick(null, 1, 1);
        run(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> camera.favorites.isEmpty());
        assertEquals(List.of("-", "Cafe", "Office"), names());
    }

    @Test(timeout = 120000)
    public void refreshScansAgain() {
        open();
        // Added after the first scan, so Library shows up, making six rows, only if the second
        // item of the more menu makes the screen scan again.
        camera.nearby.add(new String[]{"Library", "OPEN", "-60", "00:00:00:00:00:04"});
        backup.findViewById(R.id.IB_ui_autobackup_btnMore).performClick();
        run(200);
        ((ListView) backup.findViewById(R.id.LV_ui_autobackup_listMoreOption)).performItemClick(null, 1, 1);
        until(() -> list.getAdapter().getCount() == 6);
    }

    @Test(timeout = 120000)
    public void returnTurnsTheStationOffAndGoesBackToSetup() {
        open();
        backup.findViewById(R.id.IB_ui_autobackup_btnReturn).performClick();
        next(UI_SetupController.class);
        assertEquals(false, camera.station);
    }

    /** The rows' network names, "-" for a section title. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null item marks a section title row.
            Attribute row = (Attribute) list.getAdapter().getItem(i);
            names.add(row == null ? "-" : row.ssid);
        }
        return names;
    }
}
