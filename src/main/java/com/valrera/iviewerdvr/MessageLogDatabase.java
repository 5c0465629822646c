/*
 * Keeps a local SQLite log of notification messages in the MessageLog table of MessageLog.db, at
 * schema version 4. Inserts, updates and deletes use the writable handle. Queries return open
 * cursors that the caller owns and must close. Rows are addressed by the autoincrement _id, and
 * selections are built by appending numeric ids to the SQL text. onUpgrade adds the Status column
 * when the stored version is 3.
 */
package com.valrera.iviewerdvr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessageLogDatabase extends SQLiteOpenHelper {
	   
	public MessageLogDatabase(final Context context) {
	        // Version 4 makes SQLiteOpenHelper call onCreate on a new file and onUpgrade when the
	        // stored version is lower. The null factory selects the default cursor.
	        super(context, "MessageLog.db", null, 4);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// An SQLException from the CREATE is caught and printed here rather than propagated to the
		// caller of getWritableDatabase.
		try {
            db.execSQL("CREATE TABLE " + "MessageLog" +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "Message TEXT, Time INTEGER, Type INTEGER, DvrIdx INTEGER, TimeText TEXT, PreviewTime INTEGER, Channel INTEGER, IP TEXT, Port TEXT, Status INTEGER);");
            Log.i("MsgLogDatabase", "Create message log database!");
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Returns the new row's _id, or -1 if SQLiteDatabase.insert fails, since insert reports errors
	 * by returning -1 rather than throwing.
	 */
	public long insertMessage(String msg, long time, int type, int dvr_idx, String time_txt, int preview_time, int channel, String ip, String port) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("Message", msg);
        insertValues.put("Time", time);
        insertValues.put("Type", type);
        insertValues.put("DvrIdx", dvr_idx);
        insertValues.put("TimeText", time_txt);
        insertValues.put("PreviewTime", preview_time);
        insertValues.put("Channel", channel);
        insertValues.put("IP", ip);
        insertValues.put("Port", port);
        // Every new row starts with Status 1, which MessageCursorAdapter shows as the status icon.
        insertValues.put("Status", 1);

        Log.i("MsgLogDatabase", "Insert message to database!");
        // The first call opens the file and may run onCreate or onUpgrade. SQLiteOpenHelper then
        // reuses the same handle.
        SQLiteDatabase db = getWritableDatabase();
        return db.insert("MessageLog", null, insertValues);
    }
	
	/**
	 * Returns all rows, newest first by descending _id. The cursor is left before the first row,
	 * so the caller must move it before reading.
	 */
	public Cursor queryAllMessages()
    {
    	SQLiteDatabase db;
    	Cursor rc = null;
        
        Log.i("MsgLogDatabase", "Query all message from database!");
        db = getReadableDatabase();
        rc = db.query("MessageLog", new String[] { "_id", "Message", "Time", "Type", "DvrIdx", "TimeText", "PreviewTime", "Channel", "IP", "Port", "Status"}, 
		null, null, null, null, "_id desc");
        
        return rc;
    }
	
	/**
	 * Unlike queryAllMessages, this moves the cursor to its first row before returning it. With no
	 * matching row, moveToFirst returns false and the column getters would throw. Rows come back
	 * in no defined order.
	 */
	public Cursor queryByDvr(final int dvr_idx)
    {
    	SQLiteDatabase db;
    	Cursor rc = null;
        
        db = getReadableDatabase();
        rc = db.query("MessageLog", new String[] { "_id", "Message", "Time", "Type", "DvrIdx", "TimeText", "PreviewTime", "Channel", "IP", "Port", "Status"}, 
		"DvrIdx=" + dvr_idx, null, null, null, null, null);
        
        Log.i("MsgLogDatabase", "Query DVR info from database!");
        
        if (rc != null)
        	rc.moveToFirst();
        
        return rc;
    }

	/**
	 * Returns true when a row with this _id was removed, and false for an unknown id.
	 */
	public boolean deleteMessage(long rowIndex) {
		SQLiteDatabase db;
		
        Log.i("MsgLogDatabase", "Delete message from database!");
		db = getWritableDatabase();
		return db.delete("MessageLog", "_id=" + rowIndex, null) > 0;
	}
	
	/**
	 * Overwrites every column of the row, including Status, so callers must pass the current
	 * values for fields they do not mean to change. Returns false when no row has this _id.
	 */
	public boolean updateMessage(long rowIndex, String msg, long time, int type, int dvr_idx, String time_txt, int preview_time, int channel, String ip, String port, int status) {
		SQLiteDatabase db;
		
        ContentValues updateValues = new ContentValues();
        updateValues.put("Message", msg);
        updateValues.put("Time", time);
        updateValues.put("Type", type);
        updateValues.put("DvrIdx", dvr_idx);
        updateValues.put("TimeText", time_txt);
        updateValues.put("PreviewTime", preview_time);
        updateValues.put("Channel", channel);
        updateValues.put("IP", ip);
        updateValues.put("Port", port);
        updateValues.put("Status", status);
        
        Log.i("MsgLogDatabase", "Update message to database!");
		db = getWritableDatabase();
		return db.update("MessageLog", updateValues, "_id=" + rowIndex, null) > 0;
	}
    
    /**
     * Returns at most one row, because _id is the primary key. The cursor is already on that row
     * when one is found, as in queryByDvr.
     */
    public Cursor queryMessageById(long id)
    {
    	SQLiteDatabase db;
    	Cursor rc = null;
        
        db = getReadableDatabase();
        rc = db.query("MessageLog", new String[] { "_id", "Message", "Time", "Type", "DvrIdx", "TimeText", "PreviewTime", "Channel", "IP", "Port", "Status"}, 
		"_id=" + id, null, null, null, null, null);

        Log.i("MsgLogDatabase", "Query message from database!");
        
        if (rc != null)
        	rc.moveToFirst();
        
        return rc;
    }
    
	/**
	 * A null where clause deletes every row. AUTOINCREMENT keeps SQLite from reusing the old _id
	 * values afterwards.
	 */
	public void clearMessages() {
		getWritableDatabase().delete("MessageLog", null, null);
	}
	
	 /*
     * Upgrade the MessageLog table.
     */
    @Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {

        if (newVersion > oldVersion) {
        	Log.i("MsgLogDatabase", "Upgrade database to new version!");
        	boolean success = false;
        	db.beginTransaction();
        	// From version 3, Status is added with default 0, so older rows show no icon. Control
        	// then falls through case 4 to the break. For any other old version, success stays
        	// false.
        	switch (oldVersion) {
        	case 3:
        		db.execSQL("ALTER TABLE MessageLog ADD COLUMN Status INTEGER DEFAULT 0");
        		success = true;
        	case 4:
        		break;
        	}
        	// Without setTransactionSuccessful, endTransaction rolls the work back, so the schema
        	// changes only when a listed case ran.
        	if (success) {
        		db.setTransactionSuccessful();
        	}
        	db.endTransaction();
        } else {
        	// Runs onCreate on this same handle. Creating a table that already exists raises an
        	// SQLException, which onCreate catches and prints.
        	onCreate(db);
        }
        
        // Only logs, after any migration above has finished. It picks a message based on the old
        // version alone.
        switch (oldVersion) {
    	case 4:
    		Log.i("MsgLogDatabase", "Upgrade database not implement!");
    		break;
    	default:
    		Log.i("MsgLogDatabase", "Database version not support!");
    		break;
    	}
    }


}
