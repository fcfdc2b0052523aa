/*
 * Opens the app's SQLite database file at schema version 1 through SQLiteOpenHelper. onCreate only
 * logs and onUpgrade is empty, so every table has to be created by callers through createTable
 * with their own SQL.
 */
package www.vscomm.net.webview;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "netcamera.db";
	private static final int DATABASE_VERSION = 1;
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	    Environment.getExternalStorageDirectory().getAbsolutePath(); 
		Log.e("TAG:", "DBHelper！");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("TAG:", "创建person数据库表！");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * Hands the caller's statement straight to execSQL, so an SQL error surfaces as an exception
	 * in the caller.
	 */
	public void createTable(SQLiteDatabase db,String dbsql){
		db.execSQL(dbsql);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
