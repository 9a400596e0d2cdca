/*
 * Keeps one DatabaseOpenHelper per application context and the names of the file table and its
 * columns. open must run before database or readRecords; recordsByKey alone checks for this and
 * returns null. readRecords turns each row of one source into a Record, and recordsByKey indexes
 * those rows by FileDatabaseView.key of group and child, so later lookups need no query.
 */
package GeneralFunction.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import GeneralFunction.state.FileDatabaseView;

/**
 * The app database's file table, one row per file on the phone (source 1) or on the camera (source 2): its names,
 * the shared connection and the reading of its rows.
 */
public class DatabaseUtil {
	private static DatabaseOpenHelper helper = null;
	public static final String DATABASE_NAME = "VS80102W_DB";
	public static final String TABLE_FILES = "media_files";

	public static final String SOURCE = "source";
	public static final String FILE_NAME = "file_name";
	public static final String DIRECTORY = "directory";
	public static final String FILE_SIZE = "file_size";
	public static final String FILE_TYPE = "file_type";
	public static final String ORIENTATION = "orientation";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String SEQUENCE_NUMBER = "sequence_number";
	public static final String CAPTURE_TIME = "capture_time";
	public static final String DOWNLOAD_TIME = "download_time";
	public static final String GROUP_INDEX = "group_index";
	public static final String CHILD_INDEX = "child_index";
	public static final String THUMBNAIL_DOWNLOADED = "thumbnail_downloaded";
	public static final String SLIDESHOW_DOWNLOADED = "slideshow_downloaded";
	public static final String QUICKVIEW_DOWNLOADED = "quickview_downloaded";
	public static final String SHOW_THUMBNAIL = "show_thumbnail";
	public static final String OWN_VIDEO_THUMBNAIL = "own_video_thumbnail";
	public static final String PROTECTED = "protected";
	public static final String AUTO_SAVE = "auto_save";
	public static final String SECURE = "secure";
	public static final String NOTE = "note";

	/**
	 * Column names here must match the ones readRecords asks for, or getColumnIndexOrThrow fails;
	 * flags are kept as INTEGER.
	 */
	public static final String CREATE_FILES = "CREATE TABLE " + TABLE_FILES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ SOURCE + " INTEGER, " + FILE_NAME + " TEXT, " + DIRECTORY + " TEXT, " + FILE_SIZE + " INTEGER, "
			+ FILE_TYPE + " INTEGER, " + ORIENTATION + " INTEGER, " + WIDTH + " INTEGER, " + HEIGHT + " INTEGER, "
			+ SEQUENCE_NUMBER + " INTEGER, " + CAPTURE_TIME + " INTEGER, " + DOWNLOAD_TIME + " INTEGER, "
			+ GROUP_INDEX + " INTEGER, " + CHILD_INDEX + " INTEGER, " + THUMBNAIL_DOWNLOADED + " INTEGER, "
			+ SLIDESHOW_DOWNLOADED + " INTEGER, " + QUICKVIEW_DOWNLOADED + " INTEGER, " + SHOW_THUMBNAIL + " INTEGER, "
			+ OWN_VIDEO_THUMBNAIL + " INTEGER, " + PROTECTED + " INTEGER, " + AUTO_SAVE + " INTEGER, " + SECURE
			+ " INTEGER, " + NOTE + " TEXT)";

	/**
	 * The application context the helper was built for; comparing against it lets a different
	 * application context replace the helper.
	 */
	private static Context openedFor = null;

	/**
	 * One connection per application, shared by every caller.
	 */
	public static synchronized void open(Context context) {
		// Any Context of one application gives the same application context, so repeated calls
		// keep the existing helper.
		if (helper == null || openedFor != context.getApplicationContext()) {
			openedFor = context.getApplicationContext();
			helper = new DatabaseOpenHelper(openedFor, DATABASE_NAME, null, 1);
		}
	}

	public static SQLiteDatabase database() {
		// getWritableDatabase opens or creates the file on its first call, running onCreate then;
		// it throws NullPointerException if open has not run.
		return helper.getWritableDatabase();
	}

	/**
	 * The rows of a source by group and child, or null while the database has not been opened.
	 */
	public static HashMap<Long, FileDatabaseView.Record> recordsByKey(int source) {
		if (helper == null) {
			return null;
		}
		HashMap<Long, FileDatabaseView.Record> records = new HashMap<Long, FileDatabaseView.Record>();
		// The map drops the query's order; when two rows share a group and child, the later one
		// wins, which under order 1's descending capture time is the older row.
		for (FileDatabaseView.Record r : readRecords(source, 1)) {
			records.put(FileDatabaseView.key(r.groupIndex, r.childIndex), r);
		}
		return records;
	}

	/**
	 * The rows of a source, newest first for order 1, oldest first for order 2.
	 */
	public static ArrayList<FileDatabaseView.Record> readRecords(int source, int sortOrder) {
		// Any order other than 2, including 0, sorts newest first.
		String direction = sortOrder == 2 ? " ASC" : " DESC";
		// Equal capture times fall back to group index in the same direction, and children always
		// run ascending: order 1 puts capture 200 before 100, and at equal time and group, child 0
		// before child 1.
		Cursor c = database().query(TABLE_FILES, null, SOURCE + " = ?",
				new String[] { String.valueOf(source) }, null, null, CAPTURE_TIME + direction + ", "
						+ GROUP_INDEX + direction + ", " + CHILD_INDEX + " ASC");
		ArrayList<FileDatabaseView.Record> list = new ArrayList<FileDatabaseView.Record>();
		// The finally closes the cursor even when a column is missing and getColumnIndexOrThrow
		// throws IllegalArgumentException.
		try {
			while (c.moveToNext()) {
				FileDatabaseView.Record r = new FileDatabaseView.Record();
				r.fileName = c.getString(c.getColumnIndexOrThrow(FILE_NAME));
				r.directory = c.getString(c.getColumnIndexOrThrow(DIRECTORY));
				r.fileSize = c.getLong(c.getColumnIndexOrThrow(FILE_SIZE));
				r.fileType = c.getInt(c.getColumnIndexOrThrow(FILE_TYPE));
				r.orientation = c.getInt(c.getColumnIndexOrThrow(ORIENTATION));
				r.width = c.getInt(c.getColumnIndexOrThrow(WIDTH));
				r.height = c.getInt(c.getColumnIndexOrThrow(HEIGHT));
				r.sequenceNumber = c.getInt(c.getColumnIndexOrThrow(SEQUENCE_NUMBER));
				r.captureTime = c.getLong(c.getColumnIndexOrThrow(CAPTURE_TIME));
				r.downloadTime = c.getLong(c.getColumnIndexOrThrow(DOWNLOAD_TIME));
				r.groupIndex = c.getInt(c.getColumnIndexOrThrow(GROUP_INDEX));
				r.childIndex = c.getInt(c.getColumnIndexOrThrow(CHILD_INDEX));
				// Any non-zero stored value reads as true.
				r.thumbnailDownloaded = c.getInt(c.getColumnIndexOrThrow(THUMBNAIL_DOWNLOADED)) != 0;
				r.slideshowDownloaded = c.getInt(c.getColumnIndexOrThrow(SLIDESHOW_DOWNLOADED)) != 0;
				r.quickViewDownloaded = c.getInt(c.getColumnIndexOrThrow(QUICKVIEW_DOWNLOADED)) != 0;
				r.showThumbnail = c.getInt(c.getColumnIndexOrThrow(SHOW_THUMBNAIL)) != 0;
				r.ownVideoThumbnail = c.getInt(c.getColumnIndexOrThrow(OWN_VIDEO_THUMBNAIL)) != 0;
				r.isProtected = c.getInt(c.getColumnIndexOrThrow(PROTECTED)) != 0;
				r.isAutoSave = c.getInt(c.getColumnIndexOrThrow(AUTO_SAVE)) != 0;
				r.isSecure = c.getInt(c.getColumnIndexOrThrow(SECURE)) != 0;
				list.add(r);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
