/*
 * Wraps one CustomControlPoint, created at construction, and starts or stops its search. A
 * searching flag makes repeated start or stop calls log and return success without touching the
 * control point. Both methods return 0 on success and -1 on failure.
 */
package app.upnp;

import android.content.Context;

import app.Logger;

import org.cybergarage.upnp.UPnP;

public class UpnpManager {
	private Context context = null;
	private CustomControlPoint controlPoint = null;
	private boolean searching = false;
	// Result code
	private static final int OPERATION_OK = 0;
	private static final int OPERATION_FAILED = -1;
	// Status code
	private static final int STATUS_NONE = 0;
	
	private int status = STATUS_NONE;
	
	static void log(String str, int debugLevel) {
		Logger.log("UpnpManager", str, debugLevel);
	}

	public UpnpManager(Context context) {
		super();
		this.context = context;
		UPnP.setEnable(9);
		controlPoint = new CustomControlPoint();
	}
	
	public int startSearch() {
		if (searching) {
			log("Already searching", 1);
		} else {
			if (controlPoint == null) {
				log("StartSearch controlPoint is null!", 0);
				return OPERATION_FAILED;
			}
			// The flag is set only once start() succeeds, so a failed start can be retried.
			if (!controlPoint.start()) return OPERATION_FAILED;
			searching = true;
		}
		return OPERATION_OK;
	}
	
	public int stopSearch() {
		if (!searching) {
			log("Already stop searching", 1);
		} else {
			if (controlPoint == null) {
				log("StopDiscover controlPoint is null!", 0);
				return OPERATION_FAILED;
			}
			// The flag is cleared before stop(), so a failed stop still returns -1 but leaves the
			// manager ready for a new startSearch.
			searching = false;
			if (!controlPoint.stop()) return OPERATION_FAILED;
		}
		return OPERATION_OK;
	}
	
}
