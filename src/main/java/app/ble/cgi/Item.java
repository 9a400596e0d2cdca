/*
 * Public record of one media file: version numbers, type, orientation, name, date, path, size,
 * dimensions, size-variant flags and video duration.
 */
package app.ble.cgi;

public class Item {

	public short major;
	public short minor;
	public short patch;
	public int orientation;
	public int fileType;

	public String fileName;
	public String dateTime;
	public String filePath;

	public long fileSize;
	
	public int width;
	public int height;

	public boolean hasLarge;
	public boolean hasSmall;
	public boolean hasThumbnail;
	
	public long videoDuration;

	/**
	 * fileType defaults to 99, and orientation is left at 0.
	 */
	public Item() {
		this.major = 0;
		this.minor = 0;
		this.patch = 0;
		// 99 is the starting fileType, unlike every other numeric field, which starts at 0.
		this.fileType = 99;
		this.fileName = null;
		this.dateTime = null;
		// fileSize and videoDuration start at 0.
		this.filePath = null;
		this.fileSize = 0;
		this.width = 0;
		this.height = 0;
		this.hasLarge = false;
		this.hasSmall = false;
		this.hasThumbnail = false;
		this.videoDuration = 0L;	
	}
	
}
