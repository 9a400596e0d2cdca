package app.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import app.Logger;

/**
 * A BroadcastReceiver that notifies of important wifi p2p events.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private WifiDirectManager directManager;
    
    static void log(String str, int debugLevel) {
		Logger.log("WiFiDirectBroadcastReceiver", str, debugLevel);
	}

    /**
     * directManager must be non-null: every action branch dereferences it.
     */
    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
    		WifiDirectManager directManager) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.directManager = directManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        log("onReceive:" + action, 3);
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check to see if Wi-Fi P2P is enabled
        	int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                // Wifi P2P is enabled
            	directManager.setWifiP2pEnabled(true);
            } else {
                // Wi-Fi P2P is not enabled
            	directManager.setWifiP2pEnabled(false);
            	// Disabling P2P also drops peers and connection info, so stale peers do not
            	// survive a radio off.
            	directManager.resetState();
            }
            log("P2P state changed - " + state, 4);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Call WifiP2pManager.requestPeers() to get a list of current peers
        	// request available peers from the wifi p2p manager. This is an
            // asynchronous call and the caller is notified with a
            // callback on PeerListListener.onPeersAvailable()
        	
            if (manager != null) {
                // The result arrives later in deviceListListener.onPeersAvailable, not here.
                manager.requestPeers(channel, directManager.deviceListListener);
            }
            log("P2P peers changed", 4);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Respond to new connection or disconnections
        	if (manager == null) return;
        	NetworkInfo networkInfo = (NetworkInfo) intent
        			.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        	log("networkInfo:" + networkInfo.isConnected(), 3);
        	// Listeners are notified before the follow-up request, so onConnected fires before
        	// deviceDetailListener has the new info.
        	if (networkInfo.isConnected()) {
        		directManager.handleConnected();
        		manager.requestConnectionInfo(channel, directManager.deviceDetailListener);
        	} else {
        		directManager.handleDisconnected();
        		// Runs after onDisconnected, so the listener still sees the old peers and state
        		// during its callback.
        		directManager.resetState();
        	}
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // Respond to this device's wifi state changing
        	directManager.deviceListListener.setThisDevice((WifiP2pDevice) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));

        	// print this device's mac address
        	String deviceAddress = ((WifiP2pDevice) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)).
        		deviceAddress;
        	log("Device WiFi P2p MAC Address: " + deviceAddress, 3);
        	// Keeps the address available through getDeviceAddress().
        	directManager.updateDeviceAddress(deviceAddress);
        }
    }

}
