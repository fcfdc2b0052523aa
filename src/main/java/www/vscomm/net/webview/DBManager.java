/*
 * Wraps DBHelper. The call order is: construct, open, run statements, then close.
 */
package www.vscomm.net.webview;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app's database (DBHelper, netcamera.db) for one batch of statements at a time.
 */
public class DBManager {
	private DBHelper helper;
	private SQLiteDatabase db;

	public DBManager(Context context, boolean writable) {
		helper = new DBHelper(context);
	}

	public void open(boolean writable) {
		// db stays null until this runs, so every statement method needs open first.
		db = writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
	}

	public void close() {
		helper.close();
		// Once closed, open must run again before the next statement.
		db = null;
	}

	public void createTable(String sql) {
		helper.createTable(db, sql);
	}

	public void updateSQLite(String sql, Object[] args) {
		// With null args the statement runs with no bound values.
		if (args == null)
			db.execSQL(sql);
		else
			db.execSQL(sql, args);
	}

	public Cursor sqlQuery(String sql) {
		// The caller owns the returned Cursor and must close it.
		return db.rawQuery(sql, null);
	}
}
