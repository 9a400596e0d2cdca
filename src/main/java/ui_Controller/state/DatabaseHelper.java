/*
 * Opens a writable SQLite database, named VS80102W_DB at version 1, as soon as an instance is
 * constructed.
 */
package ui_Controller.state;

import GeneralFunction.database.DatabaseOpenHelper;
import GeneralFunction.database.DatabaseUtil;

import android.database.sqlite.SQLiteDatabase;

import ui_Controller.ui_StartMode.UI_ModeMain;

public class DatabaseHelper {
	public DatabaseOpenHelper sqliteHelper;
	public SQLiteDatabase database;
	public DatabaseUtil dbUtil = new DatabaseUtil();

	public DatabaseHelper() {
		// Must run before the next line, which reads sqliteHelper; without it that field would be
		// null.
		createHelper();
		database = sqliteHelper.getWritableDatabase();
	}
	
	private void createHelper() {
		sqliteHelper = new DatabaseOpenHelper(UI_ModeMain.getAppContext(), "VS80102W_DB", null, 1);
	}
}
