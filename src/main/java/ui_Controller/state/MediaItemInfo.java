/*
 * Describes one media item: type, dimensions, size, orientation, paths, date text, EXIF and video
 * details; fileSize starts at -1 while the other numbers start at 0.
 */
package ui_Controller.state;

import app.ble.cgi.RequestContext;
import app.ble.cgi.ServiceConfig;

public class MediaItemInfo {
	public boolean selected = false;
	public int mediaType = 0;
	public int width = 0;
	public int height = 0;
	public long fileSize = -1;
	public int orientation = 0;
	public String fileName = null;
	public String filePath = null;
	public String thumbnailPath = null;
	public String dateText = null;
	public ServiceConfig exifInfo = null;
	public RequestContext videoInfo = null;
	
	public MediaItemInfo() {
		this.selected = false;
	}
}
