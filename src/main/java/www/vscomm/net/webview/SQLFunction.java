/*
 * Keeps push messages in the pushmsg table of SQLite through a single shared DBManager. Each
 * static synchronized method opens the manager, runs one statement or query, and closes it again,
 * so calls from different threads never overlap. initTable must run first, because the other
 * methods use sqlManager without checking it. Query results come back as a JSONArray of objects
 * built from JSON text stored in the rows, or null when no usable cursor is returned.
 */
package www.vscomm.net.webview;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Control SQLite Function
 */
public class SQLFunction {

	/**
	 * Shared by every method. It is created once, by initTable.
	 */
	static DBManager sqlManager;
	
	private String tbName;
    
    /**
     * Only the first call creates the manager and runs CreatSQL. Later calls do nothing, even when
     * they pass different SQL.
     */
    public synchronized static void initTable(Context context, String CreatSQL) {
    	if(sqlManager == null)
        {
    		sqlManager = new DBManager(context, false);
    		sqlManager.open(false);
        
        	sqlManager.createTable( CreatSQL );
        	sqlManager.close();
        }
    }


    public static synchronized void update(Context context, Object[] args, String pushJson) {
    }
    
    /**
     * Runs the given insert, then trims the table in a second open/close.
     */
    public static synchronized void insert(Context context, String insertSQL) {
        
    	sqlManager.open(true);
    	sqlManager.updateSQLite(insertSQL,null);
    	sqlManager.close();
    	
        // keep only the newest 200 messages
        String delSQL = "delete from pushmsg where (select count(Date) from pushmsg) > 200 and Date in (select Date from pushmsg order by Date desc limit (select count(Date) from pushmsg) offset 200 )";
		// Ordering by Date newest first and using offset 200 skips the 200 newest rows and deletes
		// the rest. For example, with 205 rows the 5 oldest Dates are removed. The count check
		// means nothing is deleted at 200 rows or fewer.
		sqlManager.open(true);
    	sqlManager.updateSQLite(delSQL, null);
    	sqlManager.close();
    }
    
    /**
     * Date acts as the row key, so every row with this exact Date is removed.
     */
    public static synchronized void delete(long Date) {
        
    	String delSQL = "delete from pushmsg where Date=" + Date;
    	sqlManager.open(true);
    	sqlManager.updateSQLite(delSQL, null);
    	sqlManager.close();
    }
    
    public static synchronized void update(long Date) {
        
    	// Marks the row with this Date as read.
    	String updateSQL = "update pushmsg set Read=1 where Date=" + Date;
    	sqlManager.open(true);
    	sqlManager.updateSQLite(updateSQL, null);
    	sqlManager.close();
    }
    
    /**
     * A nonzero ncid selects that NCID's rows in no set order. Zero selects every row, newest
     * first. Each row's Data text is parsed as JSON, and NCID and Read overwrite any keys of the
     * same name. Rows whose Data does not parse are logged and skipped.
     */
    public static synchronized JSONArray queryPushMsg(long ncid)
    {
    	String Query;
        if( ncid != 0 )
        	Query = "select NCID,Date,Read,Data from pushmsg where NCID=" + ncid;
        else
        	Query = "select NCID,Date,Read,Data from pushmsg ORDER BY Date DESC";
        
        sqlManager.open(false);
        Cursor cursor = sqlManager.sqlQuery(Query);
        
        if(cursor == null){
        	sqlManager.close();
        	return null;
        }
        
        if(cursor.isClosed()){
        	sqlManager.close();
            return null;
        }
		
  		JSONArray array = new JSONArray();
  		
        while(cursor.moveToNext())
        {
        	try {
        		int read 		= cursor.getInt(2);
        		JSONObject Data = new JSONObject(cursor.getString(3));
   
        		Data.put("NCID", cursor.getInt(0));
        		Data.put("Read", read);
        		
        		array.put(Data);
        	} catch (JSONException e) {
        			e.printStackTrace();
        	}
        }
        cursor.close();
        sqlManager.close();
        
        return array;
    }
    
    /**
     * Expects the query's first column to hold JSON object text and turns each row into one
     * object. Rows that fail to parse are logged and left out.
     */
    public static synchronized JSONArray querySQLite(String Query)
    {
    	sqlManager.open(false);
        Cursor cursor = sqlManager.sqlQuery(Query);
        
        if(cursor == null){
        	sqlManager.close();
        	return null;
        }
        
        if(cursor.isClosed()){
        	sqlManager.close();
            return null;
        }
		
  		JSONArray array = new JSONArray();
  		
        while(cursor.moveToNext())
        {
        	try {
        		array.put(new JSONObject(cursor.getString(0)));
        	} catch (JSONException e) {
        			e.printStackTrace();
        	}
        }
        cursor.close();
        sqlManager.close();
        
        return array;
    }
}
