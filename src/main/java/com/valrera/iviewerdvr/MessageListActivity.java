/*
 * Shows the logged push messages in a ListView backed by a database cursor, and keeps the list
 * current. onStart reloads the list, registers a receiver for MSGLISTCHANGE and clears the
 * modeAutoConnect preference; onStop unregisters that receiver. The receiver posts message 1 to
 * the handler, and case 1 of handleMessage reloads the list. Tapping a message opens
 * DecoderActivity at the event time on the event channel. Tapping a message that cannot be played
 * rewrites its row with the last value 0. If the message's device no longer exists, all of that
 * device's messages are deleted. A long press deletes one message, and the clear button deletes
 * all.
 */
package com.valrera.iviewerdvr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;

import tw.com.ixvatia.packet.DvrInfoDatabase;

public class MessageListActivity extends Activity implements  View.OnClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener{
	
	/**
	 * Created in onStart and unregistered in onStop, so it is registered only while the activity
	 * is started.
	 */
	UIChangeMsgListReceiver receiver = null;
	MessageHandler handler = null;

	/**
	 * Creates the handler at most once; the receiver checks for null before posting to it.
	 */
	private void ensureHandler() {
		if (handler == null) {
			handler = new MessageHandler(this);
		}
	}
	
    // Handles messages posted to the handler.
    void handleMessage(Message message) {
        switch (message.what) {
            // The message list has changed.
            case 1:
            	MessageLogDatabase db = new MessageLogDatabase(this);
        		Cursor messages = db.queryAllMessages();
         		ListView lv = (ListView)findViewById(R.id.listMessage);
         		// The cursor of the list shown so far is closed; the new one stays open for its adapter.
         		if ( lv.getAdapter() != null )
         			((CursorAdapter)lv.getAdapter()).getCursor().close();
         		// For an empty log, the new cursor is closed and the adapter removed. Saving and
         		// restoring instance state around setAdapter keeps the scroll position when rows
         		// remain.
         		if ( messages.moveToFirst() ){
        			MessageCursorAdapter mca = new MessageCursorAdapter(this, messages);
        			Parcelable p = lv.onSaveInstanceState();
        			lv.setAdapter(mca);
        			lv.setOnItemClickListener(this);
        			lv.setOnCreateContextMenuListener(this);
        			lv.onRestoreInstanceState(p);
        		} else {
        			messages.close();
        			lv.setAdapter(null);
        		}
        		db.close();
            	break;

            default:
                break;
        }
    }
	
	public void deleteMessagesByDevice(final int dvrIdx){
		MessageLogDatabase db = new MessageLogDatabase(this);
		Cursor messages = db.queryByDvr(dvrIdx);
		if ( messages.moveToFirst() ){
			// Ids are collected first and deleted afterwards, so that deleting rows does not
			// happen while the cursor is still being walked. The break stops the loop early if the
			// cursor runs out before the array is full.
			int[] deleteIds = new int[messages.getCount()];
			for ( int i=0; i < deleteIds.length; ++i ){
				deleteIds[i] = messages.getInt(messages.getColumnIndex("_id"));
				if ( messages.moveToNext() == false )
					break;
			}
			for ( int i=0; i < deleteIds.length; ++i ){
				db.deleteMessage(deleteIds[i]);
			}
		}
		messages.close();
		// After deleting, the list is rebuilt from the full log, or emptied when no messages
		// remain.
		ListView view = (ListView)findViewById(R.id.listMessage);
		Cursor allmsg = db.queryAllMessages();
		if ( allmsg.moveToFirst() ){
			view.setAdapter(new MessageCursorAdapter(this, allmsg));
			view.setOnItemClickListener(this);
		}
		else{
			view.setAdapter(null);
		}

		db.close();
	}
	
	/**
	 * Maps a channel bit mask to the index of its lowest set bit in bits 0 to 15, or -1 if there
	 * is none. For example, 0x04 gives channel 2.
	 */
	public int lowestSetBitIndex( int v ){
		int n = -1;
		if ( v != 0 ){
			for ( int i=0; i < 16; ++i )
				if ( (v&(1<<i)) != 0 ){
					n = i; 
					break;
				}
		}
		return n;
	}
	
	/**
	 * Only the clear button is registered with this listener, so any click here clears the whole
	 * log.
	 */
	public void onClick(View v){
		MessageLogDatabase db = new MessageLogDatabase(this);
		db.clearMessages();
		db.close();
		ListView lv = (ListView)findViewById(R.id.listMessage);
		lv.setAdapter(null);
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST + 0: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			MessageLogDatabase db = new MessageLogDatabase(this);
    		ListView lv = (ListView)findViewById(R.id.listMessage);
    		// info.id is the adapter row id of the long-pressed item, which is the message's _id.
    		db.deleteMessage(info.id);
    		Cursor messages = db.queryAllMessages();
    		if ( messages.moveToFirst() ){
    			MessageCursorAdapter mca = new MessageCursorAdapter(this, messages);
    			Parcelable p = lv.onSaveInstanceState();
    			lv.setAdapter(mca);
    			lv.setOnItemClickListener(this);
    			lv.onRestoreInstanceState(p);
    		}
    		else{
    			lv.setAdapter(null);
    		}
    		db.close();
			}
    		break;
		}
		return super.onContextItemSelected(item);
	}
	
	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger);
        Log.v("MessageListActivity", "Start");
        Button button = (Button)findViewById(R.id.btnClear);
        button.setOnClickListener(this);
        ensureHandler();
        MessageLogDatabase db = new MessageLogDatabase(this);
     	Cursor messages = db.queryAllMessages();
     	// The cursor stays open for the adapter when rows exist. onStart, which runs next,
     	// replaces this adapter and closes its cursor.
     	if ( messages.moveToFirst() ){
     		ListView lv = (ListView)findViewById(R.id.listMessage);
     		lv.setAdapter(new MessageCursorAdapter(this, messages));
     		lv.setOnItemClickListener(this);
     		lv.setOnCreateContextMenuListener(this);
     	}
     	db.close();
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, Menu.FIRST + 0, 0, R.string.Delete_Single_Message);
	}
    
    public void onItemClick(AdapterView parent, View v, int position, long id) {
    	Log.v("MessageListActivity", "OnItemClick!");
    	MessageLogDatabase db = new MessageLogDatabase(this);
    	Cursor messages = db.queryMessageById(id);
    	if ( messages.moveToFirst() ){
    		int type = messages.getInt(messages.getColumnIndex("Type"));
    		DvrInfoDatabase dvrinfo = new DvrInfoDatabase(this);
    		// A message's DvrIdx holds the device's registration key, so the device is looked up
    		// by key, not by row id.
    		Cursor cur = dvrinfo.getDvrByKey(messages.getInt(messages.getColumnIndex("DvrIdx")));
    		if ( cur.moveToFirst() ){
    			// Playback needs a type from 0 to 99 and a channel mask with a set bit in bits 0
    			// to 15. For example, a channel of 0 fails this test and takes the else path.
    			if ( type >= 0 && type < 100 && lowestSetBitIndex(messages.getInt(messages.getColumnIndex("Channel")))!=-1 ){
    				long dvrIndex = cur
							.getLong(cur.getColumnIndex("_id"));
		    		Intent toViewer = new Intent();
					toViewer.setClass(this, DecoderActivity.class);
					Bundle pars = new Bundle();
					pars.putLong("DeviceIndex", dvrIndex);
					// Same start time as GCMIntentService's notification: Time minus PreviewTime,
					// in seconds.
					pars.putInt("EventTime",
							messages.getInt(messages.getColumnIndex("Time"))-messages.getInt(messages.getColumnIndex("PreviewTime")));
					pars.putInt("EventChannel", lowestSetBitIndex(messages.getInt(messages.getColumnIndex("Channel"))));
					pars.putLong("MessageIndex", messages.getLong(messages.getColumnIndex("_id")));
					toViewer.putExtras(pars);
					startActivity(toViewer);
    			} else {
    				// Rewrites the row with every field kept except the last value, which is set
    				// to 0. The list is then reloaded so the change shows.
    				db.updateMessage(messages.getLong(messages.getColumnIndex("_id")), 
    						messages.getString(messages.getColumnIndex("Message")),
    		    			messages.getLong(messages.getColumnIndex("Time")),
    		    			messages.getInt(messages.getColumnIndex("Type")), 
    		    			messages.getInt(messages.getColumnIndex("DvrIdx")),
    		    			messages.getString(messages.getColumnIndex("TimeText")),
    		    			messages.getInt(messages.getColumnIndex("PreviewTime")),
    		    			messages.getInt(messages.getColumnIndex("Channel")),
    		    			messages.getString(messages.getColumnIndex("IP")),
    		    			messages.getString(messages.getColumnIndex("Port")),
    		    			0);
    				ListView lv = (ListView)findViewById(R.id.listMessage);
    				Cursor readStatus = db.queryAllMessages();
    				if ( readStatus.moveToFirst() ){
    					MessageCursorAdapter mca = new MessageCursorAdapter(this, readStatus);
    					Parcelable p = lv.onSaveInstanceState();
    					lv.setAdapter(mca);
    					lv.setOnItemClickListener(this);
    					lv.onRestoreInstanceState(p);
    				}
    				else{
    					lv.setAdapter(null);
    				}
    			}
    		}
    		else{
    			Toast.makeText(this, R.string.Dvr_NotFound_Message, Toast.LENGTH_SHORT).show();
    			// The device is gone, so every message carrying its key is removed and the list is
    			// rebuilt.
    			deleteMessagesByDevice(messages.getInt(messages.getColumnIndex("DvrIdx")));
    		}
    		cur.close();
    		dvrinfo.close();
    	}
    	messages.close();
    	db.close();
    }
    
    protected void onStart(){
    	super.onStart();
    	SharedPreferences settings = this.getSharedPreferences("ClientParameter", Context.MODE_PRIVATE);
		// modeAutoConnect is stored as false each time this screen starts; ModifyActivity does the
		// same.
		settings.edit().putBoolean("modeAutoConnect", false).commit();
        MessageLogDatabase db = new MessageLogDatabase(this);
     	Cursor messages = db.queryAllMessages();
     	if ( messages.moveToFirst() ){
     		ListView lv = (ListView)findViewById(R.id.listMessage);
     		// The old adapter's cursor is closed before it is replaced. When the log is empty,
     		// only the new cursor is closed and the old adapter stays.
     		if ( lv.getAdapter() != null )
     			((CursorAdapter)lv.getAdapter()).getCursor().close();
     		Parcelable p = lv.onSaveInstanceState();
     		lv.setAdapter(new MessageCursorAdapter(this, messages));
     		lv.setOnItemClickListener(this);
     		lv.setOnCreateContextMenuListener(this);
     		lv.onRestoreInstanceState(p);
     	}
     	else {
     		messages.close();
     	}
     	db.close();
    	IntentFilter filter = new IntentFilter( UIChangeMsgListReceiver.INTENT_ACTION );
		receiver = new UIChangeMsgListReceiver();
		this.registerReceiver(receiver, filter);
    }
    
    protected void onStop(){
    	// Pairs with the registration in onStart; unregistering a receiver that is not registered
    	// throws IllegalArgumentException.
    	this.unregisterReceiver(receiver);
    	super.onStop();
    }

	public class UIChangeMsgListReceiver extends BroadcastReceiver {

		static final String INTENT_ACTION = "com.valrera.iviewerdvr.MSGLISTCHANGE";

		public void onReceive(Context context, Intent intent) {
			Log.d( "MessageListActivity", "Receive msg list change!");
			if (MessageListActivity.this.handler != null) {
				// Run the call on the UI thread so that call back data can be safely applied to the UI.
				Message message = MessageListActivity.this.handler.obtainMessage(1, null);
				MessageListActivity.this.handler.sendMessage( message );
			}
		}

	}
}
