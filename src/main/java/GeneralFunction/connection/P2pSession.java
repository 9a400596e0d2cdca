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

    public LinearLayout linearLayout;
    public int currentPeerCount = 0;
    public String centralBluetoothName = null;

    public byte[] broadcastedPayload = null;
    public int scanInputState = 0;
    public int setupState = 0;
    public int bleSessionPhase = 0;
    /**
     * Two independent flags, both starting false.
     */
    public boolean[] retryTimerRunning = {false, false};
    /**
     * -1 is the unset value, distinct from the 0 default of the other int fields.
     */
    public int selectedStaName = -1;
    public int currentPageRaw = 0;
    public int switchControlState = 0;
    public int latestErrorCode = -1;
    public String remoteNodeName = null;
    public String peerAddressSnapshot = null;
    public String sessionReferenceName = null;
    public String inputSnapshot = null;
    public String selectedDeviceName = null;
    public String selectedDeviceAddress = null;
    public String p2pClientIp = System.getProperty("camera.p2pClientIp", "192.168.49.10");
    public String routerIp = System.getProperty("camera.routerIp", "192.168.1.1");
    public boolean permissionsGranted = false;
    /**
     * Created eagerly, so these two are never null on a new session.
     */
    public PeerInfo currentPeerInfo = new PeerInfo();
    public SelectionFlags selectionFlags = new SelectionFlags();
    /**
     * The three discovery collections start null, not empty, so readers must null-check before
     * iterating.
     */
    public DeviceInfoList discoveredDeviceList = null;
    public ArrayList<ScanResult> discoveredScanResults = null;
    public ArrayList<WifiP2pDevice> discoveredP2pDeviceList = null;
    public SharedPreferences preferenceStorage;
    public SharedPreferences.Editor preferenceEditor;
    public BLEDevice currentBleDevice = null;
    public BaseDialogActivity parentSession;
    public NetworkController networkController;
    public BluetoothController bluetoothController;

    public P2pSession() {
        scanInputState = 0;
        setupState = 0;
        bleSessionPhase = 0;
    }
}
