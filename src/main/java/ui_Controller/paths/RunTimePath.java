/*
 * Re-exports the app data directory's RunTime folder path as a constant.
 */
package ui_Controller.paths;

public class RunTimePath {
	public static final String runTimePath = StoragePaths.runTimeDir;
}
