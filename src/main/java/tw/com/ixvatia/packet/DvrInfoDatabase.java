/*
 * Stores saved DVR connection entries in one SQLite table, DVRInfo, kept by SQLiteOpenHelper. The
 * insert, update and delete helpers each return whether SQLite reported a row. The query helpers
 * return cursors over the same fifteen columns. onCreate builds the current schema in one
 * statement. onUpgrade instead adds columns step by step, so an older database ends up with the
 * same columns.
 */
package tw.com.ixvatia.packet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DvrInfoDatabase extends SQLiteOpenHelper {

	public DvrInfoDatabase(Context context) {
		// Schema version 6. SQLiteOpenHelper compares it with the version stored in the file to
		// decide whether to call onCreate or onUpgrade.
		super(context, "HMDVRInfo.db", null, 6);
	}

	public long insertDvr(String srcName, String srcAddress, String srcPort,
			String srcUserName, String srcPassword, int srcPushNotify,
			int srcKey, int srcShowAllchannel, int srcDefaultConnect) {
		
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("Name", srcName);
		initialValues.put("Address", srcAddress);
		initialValues.put("Port", srcPort);
		initialValues.put("UserName", srcUserName);
		initialValues.put("Password", srcPassword);
		initialValues.put("PushNotify", srcPushNotify);
        initialValues.put("Key", srcKey);
        // New rows start with SyncStatus 1 and null FilterData and P2PKey. P2PType and
        // P2PKeyExpireDate are not set, so they take the column default: NULL in a table made by
        // onCreate, 0 in a table upgraded from version 5 or earlier.
        initialValues.put("SyncStatus", 1);
        initialValues.putNull("FilterData");
        initialValues.put("ShowAllChannel", srcShowAllchannel);
        initialValues.put("DefaultConnection", srcDefaultConnect);
        initialValues.putNull("P2PKey");
        
		return getWritableDatabase().insert("DVRInfo", null, initialValues);
	}

	public Cursor getAllDvrs() {
		return getReadableDatabase().query(
				"DVRInfo",
				new String[] { "_id", "Name", "Address", "Port", "UserName",
						"Password", "PushNotify", "Key", "SyncStatus",
						"FilterData", "ShowAllChannel", "DefaultConnection", "P2PKey", "P2PType", "P2PKeyExpireDate" }, null,
				null, null, null, null);
	}

	public Cursor getDvrByKey(int key) {
		Cursor cursor = getReadableDatabase().query(
				"DVRInfo",
				new String[] { "_id", "Name", "Address", "Port", "UserName",
						"Password", "PushNotify", "Key", "SyncStatus",
						"FilterData", "ShowAllChannel", "DefaultConnection", "P2PKey", "P2PType", "P2PKeyExpireDate" }, "Key=" + key,
				null, null, null, null, null);
		// moveToFirst returns false on an empty result, leaving an empty cursor, so callers must
		// check the count. When several rows share the key, only the first one is positioned.
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public boolean deleteDvr(long rowId) {
		// Returns true only when at least one row was removed; an unknown rowId gives false.
		return getWritableDatabase().delete("DVRInfo", "_id=" + rowId, null) > 0;
	}

	public boolean updateSyncStatus(long rowId, int status) {
		ContentValues args = new ContentValues();
		args.put("SyncStatus", status);
		return getWritableDatabase().update("DVRInfo", args, "_id=" + rowId,
				null) > 0;
	}

	public boolean updateSyncStatusAndFilter(long rowId, int status,
			byte[] filter) {
		ContentValues args = new ContentValues();
		args.put("SyncStatus", status);
		if (filter == null) {
			args.putNull("FilterData");
		} else {
			args.put("FilterData", filter);
		}
		return getWritableDatabase().update("DVRInfo", args, "_id=" + rowId,
				null) > 0;
	}

	public boolean updateDvr(long rowId, String dvrName, String dvrHost,
			String dvrPort, String dvrUserName, String dvrPassword,
			int byPushNotify, int byKey, int byShowAllChannel, int byDefaultConnection) {
		ContentValues args = new ContentValues();
		args.put("Name", dvrName);
		args.put("Address", dvrHost);
		args.put("Port", dvrPort);
		args.put("UserName", dvrUserName);
		args.put("Password", dvrPassword);
		args.put("PushNotify", byPushNotify);
		args.put("Key", byKey);
		args.put("ShowAllChannel", byShowAllChannel);
		args.put("DefaultConnection", byDefaultConnection);
		// Editing a DVR clears its three P2P columns and leaves SyncStatus and FilterData
		// untouched.
		args.putNull("P2PKey");
		args.putNull("P2PType");
		args.putNull("P2PKeyExpireDate");
		
		return getWritableDatabase().update("DVRInfo", args, "_id=" + rowId,
				null) > 0;
	}

	public Cursor getDefaultDvr() {
		// Matches every row whose DefaultConnection is non-zero. If more than one is marked, the
		// cursor sits on the first.
		Cursor cursor = getReadableDatabase().query(
				"DVRInfo",
				new String[] { "_id", "Name", "Address", "Port", "UserName",
						"Password", "PushNotify", "Key", "SyncStatus", "FilterData", 
						"ShowAllChannel", "DefaultConnection", "P2PKey", "P2PType", "P2PKeyExpireDate" }, "DefaultConnection<> 0", 
						null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getDvrById(long rowId) {
		Cursor cursor = getReadableDatabase().query(
				"DVRInfo",
				new String[] { "_id", "Name", "Address", "Port", "UserName",
						"Password", "PushNotify", "Key", "SyncStatus",
						"FilterData", "ShowAllChannel", "DefaultConnection", "P2PKey", "P2PType", "P2PKeyExpireDate" }, "_id=" + rowId,
				null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public boolean clearDefaultConnection() {

		ContentValues args = new ContentValues();
		args.put("DefaultConnection", 0);

		// Resets every marked row to 0 and returns false when none was marked. Calling this before
		// marking a new default leaves at most that one row marked.
		return getWritableDatabase().update("DVRInfo", args, "DefaultConnection<> 0",
				null) > 0;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Writes the full version-6 schema directly, so a fresh install never runs the ALTER
			// steps in onUpgrade.
			db.execSQL("CREATE TABLE DVRInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Address TEXT, "
					+ "Port TEXT, UserName TEXT, Password TEXT, PushNotify INTEGER, Key INTEGER, SyncStatus INTEGER, "
					+ "FilterData BLOB, ShowAllChannel INTEGER, DefaultConnection INTEGER, P2PKey TEXT, P2PType INTEGER, P2PKeyExpireDate INTEGER);");
			Log.i("CHMGenericDVRDatabase", "Create DVR info database!");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			Log.i("CHMGenericDVRDatabase", "Upgrade database to new version!");
			db.beginTransaction();
	        boolean doTransaction = true;
			// The cases fall through with no break until case 5, so each old version applies its
			// own step and every later step. For example, oldVersion 3 runs cases 3, 4 and 5,
			// adding ShowAllChannel, DefaultConnection and the three P2P columns.
			switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE DVRInfo ADD COLUMN PushNotify INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE DVRInfo ADD COLUMN Key INTEGER DEFAULT 0");
            case 2:
                db.execSQL("ALTER TABLE DVRInfo ADD COLUMN SyncStatus INTEGER DEFAULT 1");
                db.execSQL("ALTER TABLE DVRInfo ADD COLUMN FilterData BLOB");
            case 3:
            	db.execSQL("ALTER TABLE DVRInfo ADD COLUMN ShowAllChannel INTEGER DEFAULT 0");
            case 4:
            	db.execSQL("ALTER TABLE DVRInfo ADD COLUMN DefaultConnection INTEGER DEFAULT 0");
            case 5:
            	db.execSQL("ALTER TABLE DVRInfo ADD COLUMN P2PKey TEXT");
            	db.execSQL("ALTER TABLE DVRInfo ADD COLUMN P2PType INTEGER DEFAULT 0");
            	db.execSQL("ALTER TABLE DVRInfo ADD COLUMN P2PKeyExpireDate INTEGER DEFAULT 0");
                break;
            default:
                // For versions outside 1 to 5, no column is added and the transaction is never
                // marked successful, so endTransaction commits nothing.
                doTransaction = false;
                break;
			}
	        if (doTransaction) {
	        	db.setTransactionSuccessful();
	        }
	        db.endTransaction();
	        
	        // A version-1 database received Key 0 for every row from the column default. This pass
	        // gives each row its own key, and it runs after the transaction has ended, so these
	        // updates are not part of it.
	        if (oldVersion == 1) {
	        	Cursor cursor = db.query("DVRInfo",
						new String[] { "_id" },
						null, null, null, null, null);
	        	// Takes the low 32 bits of the current time in milliseconds, which may be
	        	// negative. Keys count upward from there in cursor order: K, K+1, K+2 for three
	        	// rows.
	        	int key = (int) System.currentTimeMillis();
	        	if (cursor.moveToFirst()) {
	        		int _id;
	        		do {
	        			_id = cursor.getInt(0);
	        			ContentValues cv = new ContentValues();
	        			cv.put("Key", key++);
	        			db.update("DVRInfo", cv, "_id=" + _id, null);
	        		} while(cursor.moveToNext());
	        	}
	        	cursor.close();
	        }

		} else {
			// When DVRInfo already exists, CREATE TABLE throws. onCreate catches that SQLException
			// and prints it, so the table stays as it was.
			onCreate(db);
		}

	}
}
