/*
 * Drives Wi-Fi Direct from app code. The constructor gets the platform WifiP2pManager, builds the
 * intent filter for state, peer, connection and this-device broadcasts, and creates the two
 * listeners. register() then opens a channel on the main looper and registers a
 * WiFiDirectBroadcastReceiver, which calls back into the protected state methods here. register()
 * must run before discoverPeers, connect or disconnect, because they use the channel. Those three
 * methods turn asynchronous framework calls into blocking ones by polling the shared actionDone
 * flag that their ActionListener sets, so only one of them may be in flight at a time.
 */
package app.wifidirect;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.HandlerThread;
import android.os.Looper;

import app.Logger;

import java.lang.reflect.Method;
import java.util.List;

public class WifiDirectManager {
    // Context
	private Context context = null;
	/**
	 * Package-visible so the broadcast receiver can hand these listeners to requestPeers and
	 * requestConnectionInfo.
	 */
	DeviceListListener deviceListListener;
	DeviceDetailListener deviceDetailListener;
	// HandlerThread
	private HandlerThread handlerThread = null;
	// IntentFilter
	private final IntentFilter intentFilter = new IntentFilter();
	// Channel
	private WifiP2pManager.Channel channel;
	// BroadcastReceiver
	// This defines a BroadcastReceiver that notifies this
	// manager of relevant Wi-Fi P2P events.
	private WiFiDirectBroadcastReceiver receiver;
	// WiFi P2P Manager
	private WifiP2pManager p2pManager;
	// Listener
	private PeerListener peerListener = null;
	private ConnectionListener connectionListener = null;
	
	// State
	// Bool to track whether Wi-Fi P2P is enabled
	private boolean wifiP2pEnabled = false;
	// Bool to check peer was discovered successfully
	private boolean peerDiscoverSucceeded = false;
	// Bool to check connected
	private boolean connected = false;
	// Info
	private WifiP2pInfo connectionInfo = null;
	// Bool to check async action done
	private volatile boolean actionDone = false;
	// Self MAC Address
	private volatile String deviceAddress = null;
	// groupOwnerIntent: A numeric value that indicates device preference for becoming group owner
	private int groupOwnerIntent = -1;
	
    /**
     * Bridges DeviceListListener's callback to the PeerListener set by setPeerListener; with no
     * listener set, updates are dropped.
     */
    private DeviceListListener.PeerListListener peerListListener = new DeviceListListener.PeerListListener() {
        @Override
        public void onPeersUpdated(List<WifiP2pDevice>peers) {
        	// Notify discovery event
        	if (peerListener != null) peerListener.onPeersChanged(peers);
        }
    };
    
	public WifiDirectManager(Context context) {
		super();
		this.context = context;
		// Get P2P manager
		p2pManager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
		
		//  Indicates a change in the Wi-Fi P2P status.
	    intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

	    // Indicates a change in the list of available peers.
	    intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

	    // Indicates the state of Wi-Fi P2P connectivity has changed.
	    intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

	    // Indicates this device's details have changed.
	    intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
	    
	    deviceListListener = new DeviceListListener(peerListListener);
        deviceDetailListener = new DeviceDetailListener();
	    
	}
	
	public void register() {
		// Callbacks on this channel, including the ActionListener results awaited below, arrive on
		// the main thread.
		channel = p2pManager.initialize(context, Looper.getMainLooper(), null);
		receiver = new WiFiDirectBroadcastReceiver(p2pManager, channel,
                this);
		context.registerReceiver(receiver,intentFilter);
	}
	
	static void log(String str, int debugLevel) {
		Logger.log("[ABC]", str, debugLevel);
	}
	
	public interface PeerListener {
		public void onPeersChanged(List<WifiP2pDevice>peers);
	}
	
	public void setPeerListener(PeerListener listener) {
		peerListener = listener;
	}
	
	public interface ConnectionListener {
		public void onConnected();
		public void onDisconnected();
	}
	
	public void setConnectionListener(ConnectionListener listener) {
		connectionListener = listener;
	}
	
	public void unregister() {
		context.unregisterReceiver(receiver);
	}
	
	public int discoverPeers() {
		// Only the receiver's state broadcast sets wifiP2pEnabled, so until that broadcast
		// arrives, discovery returns -1 without calling the framework.
		if (!wifiP2pEnabled) {
			return -1;
		}
		log("StartPeerDiscover", 3);
		// Reset before the request is issued, so the wait below cannot end on an earlier
		// operation's result.
		actionDone = false;
		p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				log("StartPeerDiscover onSuccess",3);
				peerDiscoverSucceeded = true;
				actionDone = true;
			}

			@Override
			public void onFailure(int reason) {
				log("StartPeerDiscover onFailure:" + reason + " P2P_UNSUPPORTED :(1) ERROR :(1)or BUSY (2",3);
				peerDiscoverSucceeded = false;
				actionDone = true;;
			}
			
		});
		// Blocking wait
		while(!actionDone) {
			// Polls every 50 ms until a callback sets actionDone. This must not be called on the
			// main thread, because the callbacks run on its looper and could not set the flag
			// while it sleeps. An interrupt restores the interrupt flag and returns -1.
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return -1;
			}
		}
		if (peerDiscoverSucceeded) {
			return 0;
		}
		return -1;
	}
	
	public int connect(String peerAddr)  {
		log("[WFD] WiFiDirect Service connect to device:" + peerAddr + " " + groupOwnerIntent, 1);
		WifiP2pConfig config = new WifiP2pConfig();
        // groupOwnerIntent stays at its initial -1 unless setGroupOwnerIntent was called first.
        config.groupOwnerIntent = groupOwnerIntent;
		config.deviceAddress = peerAddr;
		config.wps.setup = WpsInfo.PBC;
		actionDone = false;
		
		p2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				log("[WFD]  connect onSuccess", 3);
				// This only records that the framework accepted the request; the receiver's
				// connection broadcast later triggers handleConnected.
				connected = true;
				actionDone = true;
			}

			@Override
			public void onFailure(int reason) {
				log("[WFD] WARNING! WFD connect onFailure: " + reason + " P2P_UNSUPPORTED :(1) ERROR :(1)or BUSY (2", 1);
				connected = false;
				actionDone = true;
			}
		
		});
		
		// Blocking wait
		while(!actionDone) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return -1;
			}
		}
		if (!connected)
			return -1;
		return 0;
	}
	
	
	// Disconnect
	public void disconnect() {
		log("[DEBUG] disconnect", 3);
		actionDone = false;
		p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
			
			@Override
			public void onFailure(int reason) {
				log("[WFD] Disconnect failed. Reason :" + reason,1);
				log("[WFD] P2P_UNSUPPORTED :(1) ERROR :(1)or BUSY (2",1);
				// On failure, connected and connectionInfo keep their values, and the method still
				// returns normally because it reports no result.
				actionDone = true;
			}
			
			@Override
			public void onSuccess() {
				log("Disconnect onSuccess",3);
				connected = false;
				connectionInfo = null;
				actionDone = true;
			}
			
		});
		
		// Blocking wait
		while(!actionDone) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				// Unlike discoverPeers and connect, an interrupt here just ends the wait and
				// returns.
				break;
			}
		}
	}
	
	public void deletePersistentGroups(){
		try {
	        // Finds deletePersistentGroup by name through reflection and calls it with no listener
	        // for each network id from 0 to 31. Any exception from the lookup or a call is printed
	        // and ends the loop.
	        Method[] methods = WifiP2pManager.class.getMethods();
	        for (int i = 0; i < methods.length; i++) {
	            if (methods[i].getName().equals("deletePersistentGroup")) {
	                // Delete any persistent group
	                for (int netId = 0; netId < 32; netId++) {
	                    methods[i].invoke(p2pManager, channel, netId, null);
	                }
	            }
	        }  
	    } catch (Exception e) {  
	        e.printStackTrace(); 
	    }
		
	}
	
	public void setGroupOwnerIntent(int owner) {
		groupOwnerIntent = owner;
	}
	
	protected void setWifiP2pEnabled(boolean isEnabled) {
		log("[DEBUG] setIsWifiP2pEnabled:" + isEnabled, 4);
		wifiP2pEnabled = isEnabled;
	}
	
	/**
	 * Called by the receiver when P2P is disabled or the connection drops; it clears the stored
	 * peers without notifying the PeerListener.
	 */
	protected void resetState() {
		// Clear peer info
		if (deviceListListener != null) deviceListListener.clearPeers();
		
		// Clear connection info
		connected = false;
		connectionInfo = null;
	}
	
	protected void handleConnected() {
		if (connectionListener != null) connectionListener.onConnected();
	}
	
	protected void handleDisconnected() {
		if (connectionListener != null) connectionListener.onDisconnected();
	}
	
	/**
	 * Set from the receiver's this-device broadcast. It is volatile so callers on other threads
	 * see the latest value, and getDeviceAddress returns null until the first broadcast.
	 */
	protected void updateDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
		log("[WFD] update device's mac address as :" + deviceAddress,1);
	}
	
	public String getDeviceAddress() {
		return deviceAddress;
	}
	
	}
