/*
 * Holds Wi-Fi network lists, selection, password and pending-request state, plus static helpers
 * that choose a list title and map a network to its icons. getSignalIcon calls isSecured to choose
 * the secure or normal drawable set, then buckets the negated signal strength by tens. getLockIcon
 * picks the add or remove drawable from whether the network is saved.
 */
package ui_Controller.state;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;

import app.ble.cgi.Attribute;

public class WifiNetworkList {
	/**
	 * isSecured treats only the exact string OPEN as unsecured, so every other name here, the last
	 * included, counts as secured.
	 */
	public static final String[] SECURITY_NAMES = { 
		"OPEN", 
		"WEP_OPEN", 
		"WEP_SHARED", 
		"WPA_AES_PSK", 
		"WPA_TKIP_PSK", 
		"WPA2_AES_PSK", 
		"WPA2_TKIP_PSK", 
		"WPA2_MIXED_PSK", 
		"UNKOWN"
	};
	
	public Attribute currentNetwork;
	public ArrayList<Attribute> myNetworks = new ArrayList<Attribute>();
	public ArrayList<Attribute> availableNetworks = new ArrayList<Attribute>();
	public ArrayList<Attribute> savedNetworks = new ArrayList<Attribute>();
	
	public int networkCount;
	public int sortMode = 0;
	public int selectedIndex = 0;
	public int highlightedIndex = -1;
	public boolean connected;
	public boolean scanning = false;
	public String filterText = "";
	public int scrollPosition = 0;
	// Auto-backup screen: savedNetworks (camera favourites) and availableNetworks (scan result,
	// networkCount entries) shown as displayNetworks, where null entries are section titles.
	public ArrayList<Attribute> displayNetworks = new ArrayList<Attribute>();
	public int savedCount = 0;
	public Attribute selectedNetwork;
	public String password = "";
	public boolean showPassword = false;
	// 0 stay, 1 setup, 2 live view, 3 camera gallery: the screen to open once station mode is off.
	public int modeSelection = 0;
	// 0 idle, otherwise the camera request still waiting for its event.
	public int operationState = 0;
	public boolean listLoaded = false;

	/**
	 * Example: sortMode 0 with 3 networks gives My Networks; sortMode 0 with no networks, or any
	 * other sortMode, gives Available Networks.
	 */
	public static String getListTitle(int sortMode, int count) {
		if (sortMode == 0 && count != 0) {
			return "My Networks";
		}
		return "Available Networks";
	}

	/**
	 * Case-sensitive comparison; a null security throws NullPointerException.
	 */
	public static boolean isSecured(String security) {
		return !security.equals("OPEN");
	}
	
	public static int getSignalIcon(int signalStrength, String security) {
		boolean secured = isSecured(security);

		if (!secured) {
			// Integer division truncates toward zero: -45 gives 4 (level 1), -65 gives 6 (level
			// 2), -5 gives 0; a strength of 10 or more gives a negative quotient and -100 or lower
			// gives 10 or more, and both return 0.
			switch (-signalStrength / 10) {
				case 0:
					return R.drawable.setupmenu_autobackup_signal_normal_0;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					return R.drawable.setupmenu_autobackup_signal_normal_1;
				case 6:
					return R.drawable.setupmenu_autobackup_signal_normal_2;
				case 7:
					return R.drawable.setupmenu_autobackup_signal_normal_3;
				case 8:
				case 9:
					return R.drawable.setupmenu_autobackup_signal_normal_4;
				default:
					return 0;
			}
		}
		else {
			// Same buckets as the normal set above, using the secure drawables.
			switch (-signalStrength / 10) {
				case 0:
					return R.drawable.setupmenu_autobackup_signal_secure_0;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					return R.drawable.setupmenu_autobackup_signal_secure_1;
				case 6:
					return R.drawable.setupmenu_autobackup_signal_secure_2;
				case 7:
					return R.drawable.setupmenu_autobackup_signal_secure_3;
				case 8:
				case 9:
					return R.drawable.setupmenu_autobackup_signal_secure_4;
				default:
					return 0;
			}
		}
	}

	/**
	 * A saved network shows the remove icon; any other shows the add icon.
	 */
	public static int getLockIcon(boolean saved) {
		if (saved) {
			return R.drawable.setupmenu_autobackup_remove;
		}
		return R.drawable.setupmenu_autobackup_add;
	}
}
