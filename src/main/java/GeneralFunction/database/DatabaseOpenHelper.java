/*
 * Callbacks that SQLiteOpenHelper runs when the database file is first made or its version rises;
 * both build the file table from DatabaseUtil's schema.
 */
package GeneralFunction.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database and creates its file table on first use.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

	public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DatabaseUtil.CREATE_FILES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade throws away every stored row, then rebuilds the table empty.
		db.execSQL("DROP TABLE IF EXISTS " + DatabaseUtil.TABLE_FILES);
		onCreate(db);
	}
}
