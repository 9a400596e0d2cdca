/*
 * Receives the Wi-Fi P2P connection info that the broadcast receiver requests once a connection
 * comes up. It keeps the latest WifiP2pInfo in a field and logs the group owner address, whether a
 * group was formed and whether this device owns it.
 */
package app.wifidirect;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import app.Logger;

public class DeviceDetailListener implements WifiP2pManager.ConnectionInfoListener {

    private WifiP2pInfo info;
    
    static void log(String str, int debugLevel) {
		Logger.log("DeviceDetailListener", str, debugLevel);
	}
    
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		this.info = info;
	    if (info.groupOwnerAddress != null) {
	    	log("Group Owner IP - " + info.groupOwnerAddress.getHostAddress(), 3);
	    }
	    log("groupFormed " + info.groupFormed, 4);
	    log("isGroupOwner " + info.isGroupOwner, 4);
	    // other information
	    log("other info:\n" + info.toString(), 4);

	    if (info.groupFormed && info.isGroupOwner) {
	    } else if (info.groupFormed) {
	    }
	}

}
