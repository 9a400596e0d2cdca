/*
 * Extends the CyberGarage UPnP control point and, in its constructor, registers itself as the
 * listener for SSDP notify packets and SSDP search responses. Each callback only logs its arrival
 * at debug level 3 and does not read the packet.
 */
package app.upnp;

import app.Logger;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class CustomControlPoint extends ControlPoint implements NotifyListener, SearchResponseListener{

	static void log(String str, int debugLevel) {
		Logger.log("CustomControlPoint", str, debugLevel);
	}
	
	public CustomControlPoint() {
		super();
		addNotifyListener(this);
		addSearchResponseListener(this);
	}

	@Override
	public void deviceNotifyReceived(SSDPPacket packet) {
		log("deviceNotifyReceived", 3);
	}

	@Override
	public void deviceSearchResponseReceived(SSDPPacket packet) {
		log("deviceSearchResponseReceived", 3);
	}

}
