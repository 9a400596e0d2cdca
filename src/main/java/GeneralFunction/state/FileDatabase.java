package GeneralFunction.state;

import GeneralFunction.Logger;
import GeneralFunction.database.DatabaseUtil;

import java.util.ArrayList;
import java.util.HashMap;

import ui_Controller.paths.StoragePaths;

/**
 * The file list a gallery shows: a view's entries (by position) over the file records (by group and child index) of
 * one source, 1 the phone or 2 the camera.
 */
public class FileDatabase {
	private FileDatabaseView view = new FileDatabaseView();
	private HashMap<Long, FileDatabaseView.Record> records = new HashMap<Long, FileDatabaseView.Record>();
	private int source = 1;

	/**
	 * A view without records (one made by MediaGroupUtil.buildView) keeps the records held so far.
	 */
	public void setView(FileDatabaseView view) {
		this.view = view;
		if (view.records != null) {
			records = view.records;
		}
	}

	public void loadView(FileDatabaseView view, int source) {
		this.source = source;
		setView(view);
	}

	public FileDatabaseView getView() {
		FileDatabaseView copy = new FileDatabaseView();
		copy.items = view.items;
		copy.records = records;
		return copy;
	}

	public ArrayList<SelectionState> getSelections() {
		return view.items;
	}

	/**
	 * Re-reads the records (download flags included) from the database; the entries stay as they are.
	 */
	public void refresh() {
		HashMap<Long, FileDatabaseView.Record> fresh = DatabaseUtil.recordsByKey(source);
		if (fresh != null) {
			records = fresh;
		}
	}

	public void dump() {
		for (int i = 0; i < view.items.size(); i++) {
			Logger.log("FileDatabase", "[" + i + "] group " + view.items.get(i).secondIndex + " children "
					+ view.items.get(i).selectedIndices, 4);
		}
	}

	// ---- entries, by position ----

	public int getGroupCount() {
		return view.items.size();
	}

	public SelectionState getSelection(int position) {
		return view.items.get(position);
	}

	/**
	 * Files in all entries.
	 */
	public int getFileCount() {
		int count = 0;
		for (SelectionState entry : view.items) {
			count += entry.selectedIndices.size();
		}
		return count;
	}

	public int getFileCount(int position) {
		return view.items.get(position).selectedIndices.size();
	}

	/**
	 * The position of the entry of this group, -1 when none.
	 */
	public int getStoreGroupIndex(int groupIndex) {
		for (int i = 0; i < view.items.size(); i++) {
			if (view.items.get(i).secondIndex == groupIndex) {
				return i;
			}
		}
		return -1;
	}

	public int getGroupIndex(int position) {
		return view.items.get(position).secondIndex;
	}

	/**
	 * The first child of the entry; the positional getters below read that file.
	 */
	public int getChildIndex(int position) {
		return view.items.get(position).selectedIndices.get(0);
	}

	public String getFilePath(int position) {
		return getFullPath(getGroupIndex(position), getChildIndex(position));
	}

	public int getFileType(int position) {
		return getFileType(getGroupIndex(position), getChildIndex(position));
	}

	public boolean hasThumbnail(int position) {
		return hasThumbnail(getGroupIndex(position), getChildIndex(position));
	}

	/**
	 * Whether the larger picture of the entry is at hand: a phone file is its own, a camera file's is the downloaded
	 * slideshow image.
	 */
	public boolean isLargeThumbnailLoaded(int position) {
		return source == 1 || get(getGroupIndex(position), getChildIndex(position)).slideshowDownloaded;
	}

	/**
	 * Bytes of all files of the entry.
	 */
	public long getGroupSize(int position) {
		long size = 0;
		for (Integer child : view.items.get(position).selectedIndices) {
			size += getFileSize(getGroupIndex(position), child);
		}
		return size;
	}

	/**
	 * The position of the entry that holds the file, -1 when none.
	 */
	public int positionOf(int groupIndex, int childIndex) {
		for (int i = 0; i < view.items.size(); i++) {
			if (view.items.get(i).secondIndex == groupIndex && view.items.get(i).selectedIndices.contains(childIndex)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Whether the position is an entry whose file is held.
	 */
	public boolean isFileValid(int position) {
		return position >= 0 && position < view.items.size() && get(getGroupIndex(position), getChildIndex(position)) != null;
	}

	/**
	 * An equirectangular (360) picture is twice as wide as it is high.
	 */
	public boolean isSphericalFile(int position) {
		FileDatabaseView.Record r = get(getGroupIndex(position), getChildIndex(position));
		return r.height > 0 && r.width == 2 * r.height;
	}

	// ---- records, by group and child index ----

	private FileDatabaseView.Record get(int groupIndex, int childIndex) {
		return records.get(FileDatabaseView.key(groupIndex, childIndex));
	}

	public boolean containsChild(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex) != null;
	}

	/**
	 * The highest group index held, -1 when empty.
	 */
	public int getLastGroupIndex() {
		int last = -1;
		for (FileDatabaseView.Record r : records.values()) {
			last = Math.max(last, r.groupIndex);
		}
		return last;
	}

	/**
	 * The highest child index of the group, -1 when the group holds none.
	 */
	public int getLastChildIndex(int groupIndex) {
		int last = -1;
		for (FileDatabaseView.Record r : records.values()) {
			if (r.groupIndex == groupIndex) {
				last = Math.max(last, r.childIndex);
			}
		}
		return last;
	}

	public String getFullPath(int groupIndex, int childIndex) {
		FileDatabaseView.Record r = get(groupIndex, childIndex);
		return r == null ? null : r.directory + r.fileName;
	}

	public String getDirectoryPath(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).directory;
	}

	public String getFileName(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).fileName;
	}

	/**
	 * The camera folder under DCIM that a camera file's downloaded thumbnails are kept in, e.g. "100X".
	 */
	private static String cameraFolder(String directory) {
		String dir = directory.replace("\\", "/");
		return dir.substring(dir.lastIndexOf("DCIM/") + 5, dir.lastIndexOf("/"));
	}

	/**
	 * A phone file is its own thumbnail; a camera file's is the downloaded one (a video's as .thm), null until
	 * downloaded.
	 */
	public String getThumbnailPath(int groupIndex, int childIndex) {
		FileDatabaseView.Record r = get(groupIndex, childIndex);
		if (r == null || !r.thumbnailDownloaded) {
			return null;
		}
		if (source == 1) {
			return r.directory + r.fileName;
		}
		String name = r.fileName;
		if (r.fileType == 1 || r.fileType == 5) {
			name = name.substring(0, name.lastIndexOf('.') + 1) + "thm";
		}
		return StoragePaths.tnThumbnailDir + cameraFolder(r.directory) + "/" + name;
	}

	/**
	 * The larger picture shown in the single view: the phone file itself, or the camera file's downloaded slideshow
	 * image.
	 */
	public String getPreviewPath(int groupIndex, int childIndex) {
		FileDatabaseView.Record r = get(groupIndex, childIndex);
		if (source == 1) {
			return r.directory + r.fileName;
		}
		return StoragePaths.largeThumbnailDir + cameraFolder(r.directory) + "/" + r.fileName;
	}

	public int getFileType(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).fileType;
	}

	public long getFileSize(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).fileSize;
	}

	public int getOrientation(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).orientation;
	}

	public int getWidth(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).width;
	}

	public int getHeight(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).height;
	}

	public int getSequenceNumber(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).sequenceNumber;
	}

	public long getCaptureTime(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).captureTime;
	}

	public boolean hasThumbnail(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).thumbnailDownloaded;
	}

	public boolean hasOwnVideoThumbnail(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).ownVideoThumbnail;
	}

	public boolean isProtected(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).isProtected;
	}

	public boolean isAutoSave(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).isAutoSave;
	}

	/**
	 * File type 5 is the 360 video.
	 */
	public boolean isVideo360(int groupIndex, int childIndex) {
		return get(groupIndex, childIndex).fileType == 5;
	}

	// ---- the phone gallery's single view: the entry's first file, by position ----

	/**
	 * -1 for a video the app made (stitched or from frames).
	 */
	public long getFileSize(int position) {
		return getFileSize(getGroupIndex(position), getChildIndex(position));
	}

	public String getFileName(int position) {
		return getFileName(getGroupIndex(position), getChildIndex(position));
	}

	public int getWidth(int position) {
		return getWidth(getGroupIndex(position), getChildIndex(position));
	}

	public int getHeight(int position) {
		return getHeight(getGroupIndex(position), getChildIndex(position));
	}

	/**
	 * A video's length in seconds is kept in its sequence number.
	 */
	public int getDurationSeconds(int position) {
		return getSequenceNumber(getGroupIndex(position), getChildIndex(position));
	}

	/**
	 * A 360 file ready for the 360 views: everything but a camera video (type 1) not yet through the stitch editor,
	 * whose output is named *_stitched[_N].mp4.
	 */
	public boolean isStitched(int position) {
		return isSphericalFile(position) && (getFileType(position) != 1 || getFileName(position).contains("_stitched"));
	}
}
