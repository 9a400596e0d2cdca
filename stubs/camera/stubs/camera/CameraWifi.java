package stubs.camera;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in camera's access point as the app's WifiManager sees it on Robolectric: listed in
 * scan results while its Wi-Fi is on, and joined once the app enables a network with its SSID and
 * key, after which the connection info names it with the camera server's address.
 */
@Implements(WifiManager.class)
public class CameraWifi extends ShadowWifiManager {

    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        List<ScanResult> results = super.getScanResults() == null ? new ArrayList<>() : new ArrayList<>(super.getScanResults());
        Camera camera = CameraGatt.camera;
        if (camera != null && camera.wifiOn) {
            ScanResult ap = new ScanResult();
            ap.SSID = camera.ssid();
            ap.BSSID = CameraGatt.ADDRESS.toLowerCase();
            ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
            ap.level = -40;
            ap.frequency = 2437;
            results.add(ap);
        }
        return results;
    }

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        Camera camera = CameraGatt.camera;
        WifiConfiguration config = getWifiConfiguration(netId);
        if (enabled && camera != null && camera.wifiOn && config != null && ("\"" + camera.ssid() + "\"").equals(config.SSID)
                && ("\"" + camera.key() + "\"").equals(config.preSharedKey)) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            ShadowWifiInfo shadow = Shadows.shadowOf(info);
            shadow.setSSID(camera.ssid());
            shadow.setBSSID(CameraGatt.ADDRESS.toLowerCase());
            shadow.setNetworkId(netId);
            try {
                shadow.setInetAddress(InetAddress.getByName(CameraServer.host));
            } catch (UnknownHostException e) {
                return false;
            }
            setConnectionInfo(info);
        }
        return enabled;
    }
}
