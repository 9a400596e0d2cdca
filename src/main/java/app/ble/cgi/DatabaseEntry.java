package app.ble.cgi;

/**
 * One file entry of the camera's database file, as CgiMain.readDatabaseFile reads it.
 */
public class DatabaseEntry {

	public int groupIndex;
	public short fileNumberInGroup;
	public short fileIndexInGroup;
	public String fileFullPath;
	public short year;
	public byte month;
	public byte day;
	public int time;
	public int preRecordingTime;
	public int width;
	public int height;
	public long fileSize;
	public int duration;
	public byte fileType;
	public byte orientation;
	public boolean protectedFile;
	public boolean is360File;
	public boolean have360Stitch;
}
