/*
 * Builds the app's storage folder paths once, at class initialization, from the external storage
 * root; each folder under the app data directory ends with a slash so file names can be appended
 * directly.
 */
package ui_Controller.paths;

import android.os.Environment;

public class StoragePaths {
	public static final String externalRoot = Environment.getExternalStorageDirectory().getPath();
	
	/**
	 * Unlike the app data folders, this has no trailing slash.
	 */
	public static final String dcimDir = externalRoot + "/DCIM/Pocket360";

	public static final String appDataDir = externalRoot + "/Android/data/com.example.Pocket360/";

	public static final String quickViewDir = appDataDir + "QuickView/";

	public static final String tnThumbnailDir = appDataDir + "TNThumbnail/";
	
	public static final String largeThumbnailDir = appDataDir + "LargeThumbnail/";

	public static final String runTimeDir = appDataDir + "RunTime/";

	public static final String fwDataDir = appDataDir + "FwData/";
}
