/*
 * Receives the peer lists the broadcast receiver requests when peers change. It replaces its
 * stored list with the new devices, forwards that list to the PeerListListener given at
 * construction, and then logs each peer's name and address.
 */
package app.wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import app.Logger;

import java.util.ArrayList;
import java.util.List;

public class DeviceListListener implements WifiP2pManager.PeerListListener {

	private List<WifiP2pDevice>peers = new ArrayList<WifiP2pDevice>();
	private WifiP2pDevice thisDevice;
	private PeerListListener listener = null;
	
	public DeviceListListener(PeerListListener listener) {
		this.listener = listener;
	}
	
	static void log(String str, int debugLevel) {
		Logger.log("DeviceListListener", str, debugLevel);
	}
	
	public void setThisDevice(WifiP2pDevice device)
	{
        thisDevice=device;
    }
	
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peerList) {
		peers.clear();
		peers.addAll(peerList.getDeviceList());
		log("onPeersAvailable:" + peers.size(), 3);
        // The same list object is passed on every time, and later callbacks and clearPeers empty
        // or refill it. A receiver that keeps the reference sees those changes.
        listener.onPeersUpdated(peers);
        
        // print peer
        for (int i = 0; i < peers.size(); i++) {
        	log("peer[" + i +"]:" + peers.get(i).deviceName, 4);
        	log("peer[" + i +"]:" + peers.get(i).deviceAddress, 4);
        }
        
        if (peers.size() == 0) {
        	log("No devices found", 1);
            return;
        }
        
	}
	
	public void clearPeers() {
		peers.clear();
	}
	
	public interface PeerListListener {
		public void onPeersUpdated(List<WifiP2pDevice>peers);
	}

}
