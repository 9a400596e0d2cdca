package GeneralFunction.state;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A snapshot of the file list: one SelectionState per entry (a group and its child indices), with the file records
 * that the entries point at.
 */
public class FileDatabaseView {

	/**
	 * One file, as the database holds it.
	 */
	public static class Record {
		public String fileName;
		public String directory;
		public long fileSize;
		public int fileType;
		public int orientation;
		public int width;
		public int height;
		public int sequenceNumber;
		public long captureTime;
		public long downloadTime;
		public int groupIndex;
		public int childIndex;
		public boolean thumbnailDownloaded;
		public boolean slideshowDownloaded;
		public boolean quickViewDownloaded;
		public boolean showThumbnail;
		public boolean ownVideoThumbnail;
		public boolean isProtected;
		public boolean isAutoSave;
		public boolean isSecure;
	}

	public ArrayList<SelectionState> items = new ArrayList<SelectionState>();

	/**
	 * Keyed by key(group, child). Null in a view made from another view's entries: a FileDatabase given such a view
	 * keeps the records it has.
	 */
	public HashMap<Long, Record> records = null;

	public static long key(int groupIndex, int childIndex) {
		return ((long) groupIndex << 32) | (childIndex & 0xFFFFFFFFL);
	}
}
