/*
 * Groups the mutable state of one peer-to-peer camera connection in public fields: retry counters
 * and the current step, peer addresses and credentials, scan and BLE device lists, preference
 * storage, and references to the activity and the network and Bluetooth controllers. It has no
 * logic of its own, so callers read and write the fields directly.
 */
package GeneralFunction.connection;

import GeneralFunction.BaseDialogActivity;

import app.ble.BLEDevice;
import app.ble.DeviceInfoList;
import app.bluetooth.BluetoothController;
import app.wifi.NetworkController;

import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.p2p.WifiP2pDevice;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * No field is guarded or synchronized, so callers that share an instance across threads must
 * coordinate access themselves.
 */
public class P2pSession {

    public LinearLayout layout;
    public int scanPollCount = 0;
    public String p2pMacAddress = null;

    public byte[] payload = null;
    public int totalRetryCount = 0;
    public int stepRetryCount = 0;
    public int connectStep = 0;
    public boolean[] flags = {false, false};
    public int cameraRecordingStatus = -1;
    public int targetStep = 0;
    public int connectMode = 0;
    public int latestErrorCode = -1;
    public String ssid = null;
    public String peerAddress = null;
    public String bdAddress = null;
    public String passphrase = null;
    public String deviceName = null;
    public String deviceAddress = null;
    /**
     * Read from the system property camera.p2pClientIp when the instance is created; the literal
     * is used only if that property is unset.
     */
    public String gatewayIp = System.getProperty("camera.p2pClientIp", "192.168.49.10");
    public String defaultIp = System.getProperty("camera.routerIp", "192.168.1.1");
    public boolean connected = false;
    public PeerInfo peerInfo = new PeerInfo();
    public SelectionFlags selection = new SelectionFlags();
    public DeviceInfoList bleDevices = null;
    public ArrayList<ScanResult> scanResults = null;
    public ArrayList<WifiP2pDevice> p2pDevices = null;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public BLEDevice selectedDevice = null;
    public BaseDialogActivity activity;
    public NetworkController networkController;
    public BluetoothController bluetoothController;

    public P2pSession() {
        totalRetryCount = 0;
        stepRetryCount = 0;
        connectStep = 0;
    }
}
