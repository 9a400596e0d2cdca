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
 * All state sits in public mutable fields, so every holder of this session reads and writes the
 * same values.
 */
public class P2pSession {

    public LinearLayout layout;
    public int stateC = 0;
    public String deviceName = null;

    public byte[] payload = null;
    public int stateA = 0;
    public int stateB = 0;
    public int retryCount = 0;
    /**
     * Two independent flags, both starting false.
     */
    public boolean[] flags = {false, false};
    /**
     * -1 is the unset value, distinct from the 0 default of the other int fields.
     */
    public int selectedIndex = -1;
    public int timeout = 0;
    public int groupRole = 0;
    public int latestErrorCode = -1;
    public String ssid = null;
    public String peerAddress = null;
    public String groupName = null;
    public String passphrase = null;
    public String hostAddress = null;
    public String deviceAddress = null;
    public String gatewayIp = System.getProperty("camera.p2pClientIp", "192.168.49.10");
    public String defaultIp = System.getProperty("camera.routerIp", "192.168.1.1");
    public boolean connected = false;
    /**
     * Created eagerly, so these two are never null on a new session.
     */
    public PeerInfo peerInfo = new PeerInfo();
    public SelectionFlags selection = new SelectionFlags();
    /**
     * The three discovery collections start null, not empty, so readers must null-check before
     * iterating.
     */
    public DeviceInfoList transport = null;
    public ArrayList<ScanResult> scanResults = null;
    public ArrayList<WifiP2pDevice> p2pDevices = null;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public BLEDevice handler = null;
    public BaseDialogActivity session;
    public NetworkController controller;
    public BluetoothController socketSession;

    public P2pSession() {
        stateA = 0;
        stateB = 0;
        retryCount = 0;
    }
}
