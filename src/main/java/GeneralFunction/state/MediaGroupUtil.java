/*
 * Stores file rows for two sources, 1 for the phone and 2 for the camera, in one table reached
 * through DatabaseUtil, and builds gallery views from them. open passes the context to
 * DatabaseUtil, and the other methods query, insert, update or delete through db(). createView
 * turns sorted rows into entries grouped by group index, and buildView expands one such entry into
 * one entry per file. insertRemoteFile deletes any row with the same source, group and child
 * before inserting, while importRecords replaces the whole camera list in one transaction.
 */
package GeneralFunction.state;

import GeneralFunction.database.DatabaseUtil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.ble.cgi.DatabaseEntry;
import app.ble.cgi.ResultRecord;

/**
 * Reads and writes the file table of the app database (source 1 the phone's files, 2 the camera's) and builds the
 * views the galleries show.
 */
public class MediaGroupUtil {
	private final Context context;

	public MediaGroupUtil(Context context) {
		this.context = context;
	}

	public void open() {
		DatabaseUtil.open(context);
	}

	private static SQLiteDatabase db() {
		return DatabaseUtil.database();
	}

	/**
	 * The files of a source in sort order (1 newest first, 2 oldest first). Grouped, a group is one entry, placed
	 * where its first file falls, with its children in index order; with eachFile every file is its own entry.
	 */
	public FileDatabaseView createView(int source, int sortOrder, boolean eachFile) {
		FileDatabaseView view = new FileDatabaseView();
		view.records = new HashMap<Long, FileDatabaseView.Record>();
		// Finds the entry that a later file of the same group joins; with eachFile it is never
		// read, so each record opens a new entry.
		LinkedHashMap<Integer, SelectionState> groups = new LinkedHashMap<Integer, SelectionState>();
		// Rows arrive in sort order, so a group sits where its first row falls. Grouped, rows (5,
		// 2), (3, 0), (5, 0) as (group, child) give group 5 with children [0, 2], then group 3
		// with [0]; with eachFile they give three entries in row order.
		for (FileDatabaseView.Record r : DatabaseUtil.readRecords(source, sortOrder)) {
			view.records.put(FileDatabaseView.key(r.groupIndex, r.childIndex), r);
			SelectionState entry = eachFile ? null : groups.get(r.groupIndex);
			if (entry == null) {
				entry = new SelectionState();
				entry.secondIndex = r.groupIndex;
				view.items.add(entry);
				groups.put(r.groupIndex, entry);
			}
			entry.selectedIndices.add(r.childIndex);
		}
		// Children are added in row order, so each list is sorted into index order.
		for (SelectionState entry : view.items) {
			Collections.sort(entry.selectedIndices);
		}
		return view;
	}

	/**
	 * A view of one entry's files, one entry each, for browsing inside a group. It holds no records: the
	 * FileDatabase it is given keeps its own.
	 */
	public static FileDatabaseView buildView(ArrayList<SelectionState> entries, int position) {
		FileDatabaseView view = new FileDatabaseView();
		// A position outside entries throws IndexOutOfBoundsException; each child becomes a
		// one-file entry under the same group index, in the group's order.
		for (Integer child : entries.get(position).selectedIndices) {
			SelectionState entry = new SelectionState();
			entry.secondIndex = entries.get(position).secondIndex;
			entry.selectedIndices.add(child);
			view.items.add(entry);
		}
		return view;
	}

	public void insertLocalFile(String fileName, String directory, long fileSize, int fileType, int orientation,
			int width, int height, int sequenceNumber, long captureTime, long downloadTime, int groupIndex,
			int childIndex, boolean thumbnailDownloaded, boolean slideshowDownloaded, boolean quickViewDownloaded,
			boolean showThumbnail, boolean ownVideoThumbnail, boolean isProtected, boolean isAutoSave) {
		// Phone rows get no secure flag and a null note, and unlike insertRemoteFile, no earlier
		// row with the same group and child is deleted first.
		insert(1, fileName, directory, fileSize, fileType, orientation, width, height, sequenceNumber, captureTime,
				downloadTime, groupIndex, childIndex, thumbnailDownloaded, slideshowDownloaded, quickViewDownloaded,
				showThumbnail, ownVideoThumbnail, isProtected, isAutoSave, false, null);
	}

	public void insertRemoteFile(String fileName, String directory, long fileSize, int fileType, int orientation,
			int width, int height, int sequenceNumber, long captureTime, long downloadTime, int groupIndex,
			int childIndex, boolean thumbnailDownloaded, boolean slideshowDownloaded, boolean quickViewDownloaded,
			boolean showThumbnail, boolean isProtected, boolean isAutoSave, boolean isSecure, String note) {
		// A file the camera reports again replaces its earlier row.
		deleteFile(2, groupIndex, childIndex);
		// Camera rows never set the own-video-thumbnail flag.
		insert(2, fileName, directory, fileSize, fileType, orientation, width, height, sequenceNumber, captureTime,
				downloadTime, groupIndex, childIndex, thumbnailDownloaded, slideshowDownloaded, quickViewDownloaded,
				showThumbnail, false, isProtected, isAutoSave, isSecure, note);
	}

	private void insert(int source, String fileName, String directory, long fileSize, int fileType, int orientation,
			int width, int height, int sequenceNumber, long captureTime, long downloadTime, int groupIndex,
			int childIndex, boolean thumbnailDownloaded, boolean slideshowDownloaded, boolean quickViewDownloaded,
			boolean showThumbnail, boolean ownVideoThumbnail, boolean isProtected, boolean isAutoSave,
			boolean isSecure, String note) {
		ContentValues v = new ContentValues();
		v.put(DatabaseUtil.SOURCE, source);
		v.put(DatabaseUtil.FILE_NAME, fileName);
		v.put(DatabaseUtil.DIRECTORY, directory);
		v.put(DatabaseUtil.FILE_SIZE, fileSize);
		v.put(DatabaseUtil.FILE_TYPE, fileType);
		v.put(DatabaseUtil.ORIENTATION, orientation);
		v.put(DatabaseUtil.WIDTH, width);
		v.put(DatabaseUtil.HEIGHT, height);
		v.put(DatabaseUtil.SEQUENCE_NUMBER, sequenceNumber);
		v.put(DatabaseUtil.CAPTURE_TIME, captureTime);
		v.put(DatabaseUtil.DOWNLOAD_TIME, downloadTime);
		v.put(DatabaseUtil.GROUP_INDEX, groupIndex);
		v.put(DatabaseUtil.CHILD_INDEX, childIndex);
		v.put(DatabaseUtil.THUMBNAIL_DOWNLOADED, thumbnailDownloaded);
		v.put(DatabaseUtil.SLIDESHOW_DOWNLOADED, slideshowDownloaded);
		v.put(DatabaseUtil.QUICKVIEW_DOWNLOADED, quickViewDownloaded);
		v.put(DatabaseUtil.SHOW_THUMBNAIL, showThumbnail);
		v.put(DatabaseUtil.OWN_VIDEO_THUMBNAIL, ownVideoThumbnail);
		v.put(DatabaseUtil.PROTECTED, isProtected);
		v.put(DatabaseUtil.AUTO_SAVE, isAutoSave);
		v.put(DatabaseUtil.SECURE, isSecure);
		v.put(DatabaseUtil.NOTE, note);
		db().insert(DatabaseUtil.TABLE_FILES, null, v);
	}

	private void deleteFile(int source, int groupIndex, int childIndex) {
		// Source, group and child are bound as string arguments; a call that matches no row
		// deletes nothing.
		db().delete(DatabaseUtil.TABLE_FILES, DatabaseUtil.SOURCE + " = ? AND " + DatabaseUtil.GROUP_INDEX + " = ? AND "
				+ DatabaseUtil.CHILD_INDEX + " = ?", new String[] { String.valueOf(source),
				String.valueOf(groupIndex), String.valueOf(childIndex) });
	}

	public void deleteLocalFile(int groupIndex, int childIndex) {
		deleteFile(1, groupIndex, childIndex);
	}

	public void deleteRemoteFile(int groupIndex, int childIndex) {
		deleteFile(2, groupIndex, childIndex);
	}

	public void clearRemote() {
		db().delete(DatabaseUtil.TABLE_FILES, DatabaseUtil.SOURCE + " = ?", new String[] { "2" });
	}

	/**
	 * Writes reach the database at once; the commit points only mark where a batch of changes ends.
	 */
	public void commitLocal() {
	}

	public void commitRemote() {
	}

	/**
	 * Only camera rows are updated, since source 2 is written into the clause; a group and child
	 * with no such row change nothing.
	 */
	private void setFlag(String column, int groupIndex, int childIndex, boolean value) {
		ContentValues v = new ContentValues();
		v.put(column, value);
		db().update(DatabaseUtil.TABLE_FILES, v, DatabaseUtil.SOURCE + " = 2 AND " + DatabaseUtil.GROUP_INDEX
				+ " = ? AND " + DatabaseUtil.CHILD_INDEX + " = ?", new String[] { String.valueOf(groupIndex),
				String.valueOf(childIndex) });
	}

	public void setThumbnailDownloaded(int groupIndex, int childIndex, boolean value) {
		setFlag(DatabaseUtil.THUMBNAIL_DOWNLOADED, groupIndex, childIndex, value);
	}

	public void setSlideshowDownloaded(int groupIndex, int childIndex, boolean value) {
		setFlag(DatabaseUtil.SLIDESHOW_DOWNLOADED, groupIndex, childIndex, value);
	}

	public void setQuickViewDownloaded(int groupIndex, int childIndex, boolean value) {
		setFlag(DatabaseUtil.QUICKVIEW_DOWNLOADED, groupIndex, childIndex, value);
	}

	/**
	 * The highest group index on the phone, -1 when it holds no file.
	 */
	public int getLastIndex() {
		// MAX over no rows still returns one row holding NULL, so the NULL check, not moveToFirst,
		// is what yields -1 for an empty phone list.
		Cursor c = db().rawQuery("SELECT MAX(" + DatabaseUtil.GROUP_INDEX + ") FROM " + DatabaseUtil.TABLE_FILES
				+ " WHERE " + DatabaseUtil.SOURCE + " = ?", new String[] { "1" });
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Whether the phone's list holds this file.
	 */
	public boolean contains(String directory, String fileName) {
		Cursor c = db().query(DatabaseUtil.TABLE_FILES, new String[] { DatabaseUtil.FILE_NAME }, DatabaseUtil.SOURCE
				+ " = 1 AND " + DatabaseUtil.DIRECTORY + " = ? AND " + DatabaseUtil.FILE_NAME + " = ?", new String[] {
				directory, fileName }, null, null, null);
		try {
			// Only whether a row matches counts; both strings must equal the stored ones exactly.
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Replaces the camera's list with the entries of its database file.
	 */
	public void importRecords(ResultRecord record) {
		// The delete and the inserts share this transaction: if any step throws, endTransaction
		// runs without setTransactionSuccessful, every change is rolled back and the old camera
		// list stays.
		SQLiteDatabase database = db();
		database.beginTransaction();
		try {
			clearRemote();
			for (DatabaseEntry e : record.items) {
				// Backslashes become slashes before splitting at the last slash: DCIM\100\A.JPG
				// gives name A.JPG and directory DCIM/100/. With no slash, lastIndexOf is -1, so
				// the whole path is the name and the directory is empty.
				String path = e.fileFullPath.replace("\\", "/");
				Calendar time = Calendar.getInstance();
				// clear zeroes the time of day, so the base is midnight of the entry's date in the
				// default time zone; month - 1 because Calendar months start at 0, and e.time is
				// then added as milliseconds.
				time.clear();
				time.set(e.year, e.month - 1, e.day);
				// Camera rows start with download time 0, nothing downloaded, thumbnail shown,
				// auto-save and secure off and an empty note; only the protected flag comes from
				// the entry.
				insert(2, path.substring(path.lastIndexOf('/') + 1), path.substring(0, path.lastIndexOf('/') + 1),
						e.fileSize, e.fileType, e.orientation, e.width, e.height, e.duration,
						time.getTimeInMillis() + e.time, 0, e.groupIndex, e.fileIndexInGroup, false, false, false, true,
						false, e.protectedFile, false, false, "");
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
}
