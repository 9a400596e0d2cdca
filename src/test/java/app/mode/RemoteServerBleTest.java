package app.mode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import GeneralFunction.CrcUtil;
import GeneralFunction.Logger;
import app.ble.BLEDevice;
import app.ble.cgi.Attribute;
import app.wifi.NetworkController;
import stubs.camera.Camera;
import stubs.camera.CameraGatt;
import stubs.camera.CameraWifi;

/**
 * The camera's Bluetooth LE jobs and the join of its access point, sent to RemoteServer as the app
 * sends them, against the stand-in camera on Robolectric's Bluetooth and Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {CameraGatt.class, CameraWifi.class})
public class RemoteServerBleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Camera camera;
    CameraLink app;

    @Before
    public void setUp() throws Exception {
        camera = CameraLink.camera(tmp.newFolder("camera"));
        CameraGatt.start(camera);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        app = new CameraLink();
    }

    @After
    public void tearDown() {
        CameraGatt.stop();
    }

    /** Scans until the camera shows up, as the device list does, and stops the scan. */
    BLEDevice scan() throws Exception {
        assertEquals(0, app.ask(16640).getInt("result"));
        assertEquals(0, app.ask(16641).getInt("result"));
        BLEDevice device = (BLEDevice) app.await(18181).getHolder("deviceInfo").getValue();
        app.ask(16642);
        app.clear();
        return device;
    }

    @Test(timeout = 30000)
    public void scanFindsTheCameraAndWakeUpWakesIt() throws Exception {
        BLEDevice device = scan();
        assertEquals(CameraGatt.ADDRESS, device.address);
        assertEquals("00000000-0000-1000-1b7e-430ea194e6cf", device.adInfo.uuid);
        assertEquals(camera.ssid(), device.adInfo.localName);
        assertEquals(1, device.adInfo.cameraType);
        assertEquals(0, device.adInfo.operationStatus);
        // The advertised CRC is the one the app computes over the address it stored.
        assertArrayEquals(CrcUtil.compute(Logger.fromHex(CameraGatt.ADDRESS.replace(":", "")), 0, 6), device.adInfo.addressCrc);

        assertEquals(0, app.ask(16643, "mac", CameraGatt.ADDRESS, "timeout", 5000).getInt("result"));
        assertEquals(0, app.ask(16646, "szDeviceName", camera.ssid()).getInt("result"));
        // Hits of the first scan may still be on their way; the camera must come up awake.
        BLEDevice hit;
        do {
            hit = (BLEDevice) app.await(18181).getHolder("deviceInfo").getValue();
        } while (hit.adInfo.operationStatus != 1);
    }

    @Test(timeout = 60000)
    public void bleSessionIdentifiesTheCameraAndJoinsItsAccessPoint() throws Exception {
        BLEDevice device = scan();
        assertEquals(0, app.ask(17408, "mac", device.address, "timeout", 35000).getInt("result"));

        // picocam: the app's CRC over the advertised address CRC and class byte, low byte first.
        byte[] crc = CrcUtil.compute(new byte[]{device.adInfo.addressCrc[0], device.adInfo.addressCrc[1], device.adInfo.modelCode}, 0, 3);
        UiMessage info = app.ask(17410, "osversion", 35, "appversion", "1.0", "guid", "AB20152030020150",
                "udid", "000000000000000", "picocam", Logger.toHex(crc, 1, 2) + Logger.toHex(crc, 0, 1));
        assertEquals(0, info.getInt("result"));
        assertEquals(camera.settings.get("cf_dsc_customize_name"), info.getString("DscName"));
        assertEquals(camera.version, info.getString("DscVersion"));
        // The connection step that follows keeps the camera's Bluetooth address.
        assertEquals(CameraGatt.ADDRESS, app.ask(17704).getString("value"));

        String ssid = app.ask(17669).getString("value");
        String key = app.ask(17671).getString("value");
        assertEquals(camera.ssid(), ssid);
        assertEquals(camera.key(), key);
        assertEquals(0, app.ask(17444, "value", "wifi_on", "ap_selection", "0").getInt("result"));

        NetworkController network = new NetworkController(RuntimeEnvironment.getApplication());
        assertEquals(0, app.ask(16387, "NetworkControler", new UiMessage.FrameHolder(network), "ssid", ssid, "password", key).getInt("result"));
        assertEquals("\"" + ssid + "\"", network.getSsid());

        // A setting over BLE is kept by the camera and read back.
        assertEquals(0, app.ask(17670, "value", "CAMERA_NEW1").getInt("result"));
        assertEquals("CAMERA_NEW1", app.ask(17669).getString("value"));
        // The settings screen's rename over BLE.
        assertEquals(0, app.ask(17698, "value", "MYCAM").getInt("result"));
        assertEquals("MYCAM", app.ask(17673).getString("cf_dsc_customize_name"));
        // The loop-recording (cyclic) setting over BLE, set and read back.
        assertEquals(0, app.ask(17703, "value", "2").getInt("result"));
        assertEquals("2", app.ask(17702).getString("value"));
    }

    @Test(timeout = 60000)
    public void autoBackupKeepsHomeNetworksAndScansForThem() throws Exception {
        BLEDevice device = scan();
        assertEquals(0, app.ask(17408, "mac", device.address, "timeout", 35000).getInt("result"));
        camera.nearby.add(new String[]{"HOME", "WPA2", "-50", "11:22:33:44:55:66"});
        // The screen's chain: Wi-Fi Direct off, station on, favourites, scan, then a network registered.
        assertEquals(0, app.ask(17448, "value", "off").getInt("result"));
        assertEquals("off", app.await(17970).getString("State"));
        assertEquals(0, app.ask(17444, "value", "wifi_station_on", "ap_selection", "0").getInt("result"));
        app.await(17960);
        assertEquals(0, ((ArrayList<?>) app.ask(17666).getHolder("WifiApList").getValue()).size());
        assertEquals(0, app.ask(17441).getInt("result"));
        UiMessage scanned = app.await(17952);
        assertEquals(1, scanned.getInt("TotalApNumber"));
        Attribute home = (Attribute) ((ArrayList<?>) scanned.getHolder("WifiApList").getValue()).get(0);
        assertEquals("HOME", home.ssid);
        assertEquals(-50, home.signalStrength);
        assertEquals(0, app.ask(17667, "SSID", home.ssid, "Password", "secret1", "encryption_type", home.encryptionType, "mac_address", home.macAddress).getInt("result"));
        assertEquals(0, app.await(17962).getInt("result"));
        Attribute saved = (Attribute) ((ArrayList<?>) app.ask(17666).getHolder("WifiApList").getValue()).get(0);
        assertEquals("secret1", saved.password);
        assertEquals(home.macAddress, saved.macAddress);
    }

    @Test(timeout = 60000)
    public void eventsArriveOverBleAndADroppedLinkIsReported() throws Exception {
        BLEDevice device = scan();
        assertEquals(0, app.ask(17408, "mac", device.address, "timeout", 35000).getInt("result"));
        // The camera was recording before the app connected; stopping it sends its events.
        camera.status = "video_recording";
        assertEquals(0, app.ask(17446).getInt("result"));
        assertEquals("0", app.await(17937).getString("stop_reason"));
        assertEquals("3", app.await(17976).getString("FileIndex"));

        CameraGatt.dropLink();
        app.await(18180);
        app.await(17409);
    }
}
