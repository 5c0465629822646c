/*
 * Lists the stored DVRs and lets the user open one, edit or delete entries, and turn push
 * notifications on or off for each DVR. Switching notifications or loading the notification filter
 * builds a short-lived pipeline: NetClient, then PacketDecoder, then DvrClient. A worker thread
 * then connects. Events from the client and the socket arrive in onMessage, which turns them into
 * numbered messages for uiHandler. handleUiMessage acts on those numbers: it refreshes the list,
 * shows toasts or opens the filter list. The fields pendingId, firmwareVersion, selectedId and
 * checkedPosition carry state between these steps. onStart also handles launches from a
 * notification and the auto-connect to the default DVR. It registers a list-change receiver that
 * onStop unregisters.
 */
package com.valrera.iviewerdvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Scanner;

import com.google.android.gcm.GCMRegistrar;

import tw.com.ixvatia.event.Listener;
import tw.com.ixvatia.event.Source;
import tw.com.ixvatia.net.NetClient;
import tw.com.ixvatia.net.util.NetworkUtils;
import tw.com.ixvatia.packet.DvrClient;
import tw.com.ixvatia.packet.DvrInfoDatabase;
import tw.com.ixvatia.packet.PacketDecoder;
import tw.com.ixvatia.packet.QueuedForwarder;

public class ADvrViewerActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, Listener {
	// connection parameters of the dvr being contacted
	String userName;
	String address;
	String port;
	String password;
	
	// for go to modify activity
	private int checkedPosition = ListView.INVALID_POSITION;
	/**
	 * Row id of the highlighted DVR, or -1 when none. Edit, Delete, the filter request and the
	 * filter list all use it.
	 */
	private long selectedId = -1;
	
	// push registration id, empty until registered
	protected String registrationId = "";
	
	/**
	 * Fourth dot-separated field of the last 35FV version string. It stays 0 until one arrives, so
	 * a 35VT event seen before any version counts as too old.
	 */
	int firmwareVersion = 0;
	
	boolean connecting = false;	
	boolean active = false;
	/**
	 * The pipeline objects are rebuilt on every connect and set back to null by disconnectDvr.
	 */
	NetClient connection = null;
	PacketDecoder dvrSession = null;
	DvrClient dvrClient = null;
	QueuedForwarder dvrSink = null;
	ProgressDialog progressDialog = null;
	
	// for list all dvr
	ListView dvrListView = null;
	
	// variable that record last active device id
	long pendingId = 0;
	
	// broadcast receiver for this activity
	private UIChangeDvrListReceiver dvrListReceiver = null;
	
	// handler for ui messages posted by other threads
	ActivityHandler uiHandler = null;
	
	/**
	 * Pipeline: connection feeds dvrSession, which feeds dvrClient; dvrClient's SC1 output goes
	 * through dvrSink back to connection. With reset true, the stored PushNotify column picks the
	 * state and active is ignored.
	 */
	private void connectDvr(long id, boolean active, boolean reset)
	{
		// Communicate with server
		if(NetworkUtils.isNetworkAvailable(this)) {
			// If no row has this id, nothing is wired, no dialog is shown and the list stays as it
			// is.
			DvrInfoDatabase dvrDatabase = new DvrInfoDatabase(this);
			Cursor cursor = dvrDatabase.getDvrById(id);
			
			if(cursor.moveToFirst()) {
				// Set before connecting so the PN1 acknowledgement in onMessage knows which row to
				// update.
				pendingId = id;

				//Connect server
				connection = new NetClient();
				dvrSession = new PacketDecoder();
				dvrClient = new DvrClient(2);
				dvrSink = new QueuedForwarder();
				
				// All wiring is finished before ViewerReconnectThread starts at the end, so events
				// from the connection already find their listeners.
				connection.setSink(dvrSession);
				connection.registerListener(this, "Net recv fail");
				connection.registerListener(this, "Net send fail");
				connection.registerListener(this, "Net connect fail");
				
				dvrSession.setDownstream(dvrClient);
				// This path does not listen for 35VT. Only the filter request in
				// onOptionsItemSelected asks for the channel titles that 35VT carries.
				dvrClient.addListener(dvrSink, "SC1");
				dvrClient.addListener(this, "PN1");
				dvrClient.addListener(this, "SC3");
				dvrClient.addListener(this, "35FV");
				dvrClient.addListener(this, "35HC");
				dvrSink.connect(connection);
				
				// The Key column is printed as eight upper-case hex digits with zero padding. For
				// example, 255 gives "000000FF" and -1 gives "FFFFFFFF".
				String dvrKey = String.format("%08X", cursor.getInt(cursor.getColumnIndex("Key")));
				SharedPreferences sharedPref = getSharedPreferences("NotifyID",Context.MODE_PRIVATE);
				// The MAC address comes from checkRegistration. If it was never stored, an empty
				// string is sent.
				dvrClient.setPushIds(registrationId, sharedPref.getString("DeviceMacAddress", ""), dvrKey);
				
				// Any earlier dialog is dismissed so only one is on screen. The new one is
				// indeterminate and cannot be cancelled.
				if(progressDialog != null) {
					progressDialog.dismiss();
				}
		        progressDialog = ProgressDialog.show(ADvrViewerActivity.this, 
		        		getString(R.string.Register_Dvr_Pushnotify_Title), 
		        		getString(R.string.Register_Dvr_Pushnotify_Message), true, false);

		        // retrieve user name, address, port, password and push notify status
		        userName = cursor.getString(cursor.getColumnIndex("UserName"));
		        address = cursor.getString(cursor.getColumnIndex("Address"));
		        port = cursor.getString(cursor.getColumnIndex("Port"));
		        password = cursor.getString(cursor.getColumnIndex("Password"));
		        // PushNotify 1 means notifications are on. It is only used when reset is true.
		        int nPush = cursor.getInt(cursor.getColumnIndex("PushNotify"));
		        byte[] extra = cursor.getBlob(cursor.getColumnIndex("FilterData"));
		        byte[] byteFilter = null;
		        
		        // each filter record is an enable flag followed by five ints
		        if(extra != null) {
			        // Whole records only, 24 bytes each. A 50-byte blob gives 2 records and its
			        // last 2 bytes are ignored.
			        int nSize = extra.length / 24;
			        ByteBuffer byteBuffer;
			        
			        if(nSize != 0) {
			        	byteBuffer = ByteBuffer.wrap(extra);
			        	// Little-endian, so the four bytes 01 00 00 00 read as a flag of 1.
			        	byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			        	int nFilter = 0;
			        	
			        	// The first pass only counts records whose flag is exactly 1, to size the
			        	// output. Any other flag value counts as disabled.
			        	for(int i = 0 ; i < nSize ; i++) {
			        		if(byteBuffer.getInt() == 1) {
			        			nFilter++;
			        		}
			        		
			        		byteBuffer.getInt();
			        		byteBuffer.getInt();
			        		byteBuffer.getInt();
			        		byteBuffer.getInt();
			        		byteBuffer.getInt();
			        	}
			        	
			        	// Goes back to the start for the second pass, which copies the data.
			        	byteBuffer.rewind();

			        	if(nFilter > 0) {
			        		// Only the five ints of each enabled record are kept, without the
			        		// flag. For example, flags 1, 0, 1 give 2 × 20 = 40 bytes.
			        		byteFilter = new byte[nFilter * 20];
			        		ByteBuffer byteFilterBuffer = ByteBuffer.wrap(byteFilter);
			        		byteFilterBuffer.order(ByteOrder.LITTLE_ENDIAN);
			        		
			        		for(int i = 0 ; i < nSize ; i++) {
			        			if(byteBuffer.getInt() == 1) {// get enable flag 
			        				byteFilterBuffer.putInt(byteBuffer.getInt());
			        				byteFilterBuffer.putInt(byteBuffer.getInt());
			        				byteFilterBuffer.putInt(byteBuffer.getInt());
			        				byteFilterBuffer.putInt(byteBuffer.getInt());
			        				byteFilterBuffer.putInt(byteBuffer.getInt());
			        			}
			        			else {
			        				byteBuffer.getInt();
			        				byteBuffer.getInt();
			        				byteBuffer.getInt();
			        				byteBuffer.getInt();
			        				byteBuffer.getInt();
			        			}
			        		}
			        	}
			        }
		        }

		        // byteFilter stays null when there is no blob, no full record or no enabled
		        // record.
		        dvrClient.setPushExtra(byteFilter);
		        
		        // State 2 goes with "on" (PushNotify 1 or active true) and 3 with "off". The
		        // filter request uses state 4.
		        if(reset) {
		        	if(nPush == 1) {
		        		dvrClient.setPushState(2);
		        	}
		        	else {
		        		dvrClient.setPushState(3);
		        	}
		        }
		        else {
			        if(active) {
			        	dvrClient.setPushState(2);
			        }
			        else {
			        	dvrClient.setPushState(3);
			        }
		        }
		        
			    // The thread gets the activity itself. The connection fields above are set before
			    // it starts.
			    ViewerReconnectThread connectThread = new ViewerReconnectThread(this);
		        connectThread.start();
			}
			// Closed whether or not the row was found.
			cursor.close();
			dvrDatabase.close();
		}
		else {
			// Without a network, code 2 only rebuilds the list, which also enables it again after
			// onClick disabled it.
			if(uiHandler != null) {
				Message msg = uiHandler.obtainMessage(2, null);
				uiHandler.sendMessage(msg);
			}
		}
	}
	
	// handle ui request
	final void handleUiMessage(Message msg) {
		// Codes: 1 means the push change failed, 2 is a plain list refresh, 3 means the firmware
		// is too old for push, 4 opens the filter list with titles in msg.obj, and 5 means the
		// firmware is too old for the filter.
		switch (msg.what) {
		// Failure: rebuild the list, drop the pending row and the connection, close the dialog,
		// show a toast and enable the list again.
		case 1:
			DvrInfoDatabase dvrDatabase;
			Cursor queryCursor;
			Parcelable state;
			DvrListAdapter dvrListAdapter;
			
			dvrDatabase = new DvrInfoDatabase(this);

			queryCursor = dvrDatabase.getAllDvrs();
			((CursorAdapter)dvrListView.getAdapter()).getCursor().close();
			// The old adapter's cursor was closed just above. The new adapter owns queryCursor
			// until the next refresh.
			dvrListAdapter = new DvrListAdapter(this, queryCursor);
			dvrListAdapter.clickListener = this;
			// Save ListView state
			state = dvrListView.onSaveInstanceState();
			// Set new items
			dvrListView.setAdapter(dvrListAdapter);
			// Restore previous state (including selected item index and scroll position)
			dvrListView.onRestoreInstanceState(state);
			dvrDatabase.close();
			
			// Cleared before disconnecting, so any acknowledgement that still arrives leaves the
			// database alone.
			pendingId = 0;
			disconnectDvr();
			
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
			Toast.makeText(this, R.string.Register_Dvr_Pushnotify_Fail, Toast.LENGTH_SHORT).show();
			
	        dvrListView.setEnabled(true);
			break;
		// Plain refresh. Unlike codes 1, 3 and 5, it leaves the connection and the dialog alone.
		case 2:
			DvrInfoDatabase db;
			Cursor cursor;
			Parcelable listState;
			
			db = new DvrInfoDatabase(this);
			cursor = db.getAllDvrs();

			// Save ListView state
			listState = dvrListView.onSaveInstanceState();
			// Set new items
			((CursorAdapter)dvrListView.getAdapter()).getCursor().close();
	        dvrListAdapter = new DvrListAdapter(this, cursor);
			dvrListAdapter.clickListener = this;
			// A new adapter starts with no highlight, so the selection is applied again.
			dvrListAdapter.setSelectedId(selectedId);
	        dvrListView.setAdapter(dvrListAdapter);
	        dvrListView.setEnabled(true);
	        // Restore previous state (including selected item index and scroll position)
	        dvrListView.onRestoreInstanceState(listState);
	        
	        db.close();
			break;
			
		// The sender already called disconnectDvr before posting 3, so only the UI is reset here.
		case 3:
			
			DvrInfoDatabase dvrData;
			Cursor query;
			Parcelable dvrState;
			DvrListAdapter dvrListDataAdapter;
			
			dvrData = new DvrInfoDatabase(this);

			query = dvrData.getAllDvrs();
			((CursorAdapter)dvrListView.getAdapter()).getCursor().close();
			dvrListDataAdapter = new DvrListAdapter(this, query);
			dvrListDataAdapter.clickListener = this;
			// Save ListView state
			dvrState = dvrListView.onSaveInstanceState();
			// Set new items
			dvrListView.setAdapter(dvrListDataAdapter);
			// Restore previous state (including selected item index and scroll position)
			dvrListView.onRestoreInstanceState(dvrState);
			dvrData.close();
			
			pendingId = 0;
			
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
			Toast.makeText(this, R.string.Old_FW_Version, Toast.LENGTH_SHORT).show();
			
	        dvrListView.setEnabled(true);
			break;
		// msg.obj is the String[] from the 35VT event. The connection is closed first because the
		// list is edited in another activity.
		case 4:
			disconnectDvr();
			
			Intent filterIntent = new Intent();
        	Bundle filterBundle = new Bundle();
        	
			filterIntent.setClass(this, DvrNotifyFilterListActivity.class);
			filterBundle.putStringArray("title", (String[])msg.obj);
			filterBundle.putLong("id", selectedId);
			filterIntent.putExtras(filterBundle);
			
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// Request code 1 brings the result back to onActivityResult.
			startActivityForResult(filterIntent, 1);
			break;
		// Same reset as code 3, but with the toast for firmware too old for the notification
		// filter.
		case 5:
			DvrInfoDatabase dvrInfo;
			Cursor cursorInfo;
			Parcelable filterState;
			DvrListAdapter dvrDataAdapter;
			
			dvrInfo = new DvrInfoDatabase(this);

			cursorInfo = dvrInfo.getAllDvrs();
			((CursorAdapter)dvrListView.getAdapter()).getCursor().close();
			dvrDataAdapter = new DvrListAdapter(this, cursorInfo);
			dvrDataAdapter.clickListener = this;
			// Save ListView state
			filterState = dvrListView.onSaveInstanceState();
			// Set new items
			dvrListView.setAdapter(dvrDataAdapter);
			// Restore previous state (including selected item index and scroll position)
			dvrListView.onRestoreInstanceState(filterState);
			dvrInfo.close();
			
			pendingId = 0;
			
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
			Toast.makeText(this, R.string.Old_FW_Version_Filter, Toast.LENGTH_SHORT).show();
			
	        dvrListView.setEnabled(true);
			break;
		default:
			// unknown
			break;
		}
	}

	/**
	 * Only one handler is created. A second call keeps the existing one.
	 */
	private void createUiHandler()
	{
		// Create the Handler object
		if(uiHandler == null) {
			uiHandler = new ActivityHandler(this);
		}
	}
	
	/**
	 * Returns false only when no MAC is stored and the wifi MAC is empty. In that case it shows an
	 * alert. Otherwise it stores the MAC once and loads the push registration id, starting
	 * registration when the id is empty and the network is up. Because registration is
	 * asynchronous, registrationId stays empty until a later call reads it again.
	 */
	private boolean checkRegistration()
	{
		boolean result = true;
    	SharedPreferences sharedPref = getSharedPreferences("NotifyID",Context.MODE_PRIVATE);
		
		// Once the MAC is stored, later calls skip the wifi lookup.
		if(sharedPref.contains("DeviceMacAddress")) {
			registrationId = GCMRegistrar.getRegistrationId(this);
			
		    if(registrationId.equals("")) {
		    	if(NetworkUtils.isNetworkAvailable(this)) {
				    GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		    	}
		    }
		}
		else {
			// get device wifi mac address
			if(NetworkUtils.getWifiMacAddress(this).equals("")) {
				// alert
	    		AlertDialog.Builder needWifiAddr = new AlertDialog.Builder(this)
	    							.setTitle(R.string.Need_Wifi_MacAddress_Title)
	                    	    	.setMessage(R.string.Need_Wifi_MacAddress_Message)
	                    	    	.setPositiveButton(android.R.string.ok, new ViewerAlertClickListener(this));
	    		needWifiAddr.show();
	    		result = false;
			}
			else {// already got wifi mac address
				// commit() writes before returning, so the next read of this preference sees the
				// MAC.
				sharedPref.edit().putString("DeviceMacAddress", NetworkUtils.getWifiMacAddress(this)).commit();

				registrationId = GCMRegistrar.getRegistrationId(this);

				if(registrationId.equals("")) {
			    	if(NetworkUtils.isNetworkAvailable(this)) {
					    GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			    	}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Synchronized because both onMessage handlers and UI paths call it.
	 */
	protected synchronized void disconnectDvr()
	{
		// Shutdown server
		if(connection != null) {
			// Listeners are removed before the disconnect thread starts, so socket errors from the
			// old connection no longer reach onMessage.
			connection.unregisterListener(this, "Net recv fail");
			connection.unregisterListener(this, "Net send fail");
			connection.unregisterListener(this, "Net connect fail");
		}
		
		ViewerDisconnectThread disconnectThread = new ViewerDisconnectThread(this);
        disconnectThread.start();
		
		connection = null;
		
		// Unlinking each stage breaks the chain, so data still arriving is not passed on to the
		// old client.
		if(dvrSession != null) {
			dvrSession.setDownstream(null);
			
			dvrSession = null;
		}
		
		if(dvrClient != null) {
			dvrClient.removeListener(dvrSink, "SC1");
			dvrClient.removeListener(this, "PN1");
			dvrClient.removeListener(this, "SC3");
			dvrClient.removeListener(this, "35FV");
			dvrClient.removeListener(this, "35HC");
			dvrClient.removeListener(this, "35VT");
			dvrClient = null;
		}
		
		if(dvrSink != null) {
			dvrSink.connect(null);
			dvrSink = null;
		}
	}
	
	@Override
	public void onMessage(Source src, String event, Object param) {
		// Events are matched by name. No view is touched here; every outcome is posted to
		// uiHandler as a code.
		if(event.equals("Net send fail")) {
			Log.d("ADvrViewerActivity","HM_NET_SEND_FAIL");
			
			if(uiHandler != null) {
				Message msg = uiHandler.obtainMessage(1, null);
				uiHandler.sendMessage(msg);
			}
		}
		else if(event.equals("35VT")) {
			// Versions 57 and below get code 5. For example, 57 gives code 5 and 58 gives code 4,
			// with the titles passed on in param.
			if(firmwareVersion <= 57) {
				disconnectDvr();
				
				if(uiHandler != null) {
					Message msg = uiHandler.obtainMessage(5, null);
					uiHandler.sendMessage(msg);
				}
			}
			else {
				if(uiHandler != null) {
					Message msg = uiHandler.obtainMessage(4, param);
					uiHandler.sendMessage(msg);
				}
			}
		}
		else if(event.equals("35HC")) {
			// Bit 16 clear counts as firmware too old: the connection is dropped and code 3 is
			// posted. For example, 0x1000F passes and 0x000F fails.
			int channel = (Integer) param;
			
			if((channel & 0x10000) == 0) {
				disconnectDvr();
				
				if(uiHandler != null) {
					Message msg = uiHandler.obtainMessage(3, null);
					uiHandler.sendMessage(msg);
				}
			}
		}
		else if(event.equals("35FV")) {
			String strVersion = (String)param;
			
			// An empty version string is handled as a failure, code 1.
			if(strVersion.equals("")) {
				if(uiHandler != null) {
					Message msg = uiHandler.obtainMessage(1, null);
					uiHandler.sendMessage(msg);
				}
			}
			else {// check firmware version
				Scanner scanner = new Scanner(strVersion);
				scanner.useDelimiter("\\.");
				scanner.nextInt();
			    scanner.nextInt();
			    scanner.nextInt();
			  
			    firmwareVersion = scanner.nextInt();
			    
			    // Below 55 is rejected here. Versions 55 to 57 pass here but are still rejected by
			    // the 35VT check.
			    if(firmwareVersion < 55) {
					disconnectDvr();
					
					if(uiHandler != null) {
						Message msg = uiHandler.obtainMessage(3, null);
						uiHandler.sendMessage(msg);
					}
				}
			}
		}
		else if(event.equals("Net recv fail")) {
			Log.d("ADvrViewerActivity","HM_NET_RECV_FAIL");
			
			if(uiHandler != null) {
				Message msg = uiHandler.obtainMessage(1, null);
				uiHandler.sendMessage(msg);
			}
		}
		else if(event.equals("Net connect fail")) {
			Log.d("ADvrViewerActivity","HM_NET_CONNECT_FAIL");
			
			if(uiHandler != null) {
				Message msg = uiHandler.obtainMessage(1, null);
				uiHandler.sendMessage(msg);
			}
		}
		else if(event.equals("PN1")) {
			int nState = (Integer)param;
			boolean success = false;
			
			// 1 confirms "on" and 0 confirms "off". Any other value is a failure.
			if((nState == 1) || (nState == 0)) {// notify on or off
				Log.d("ADvrViewerActivity","HM_PUSH_NOTIFY_ACK Success");
				
				// pendingId is 0 after a failure reset or onStop. Then nothing is written and
				// success stays false.
				if(pendingId != 0) {
					long lId = pendingId;
					DvrInfoDatabase dvrDatabase = new DvrInfoDatabase(this);
					
					Cursor cursor = dvrDatabase.getDvrById(lId);
					
					if(cursor.moveToFirst()) {
				        String name = cursor.getString(cursor.getColumnIndex("Name"));
				        String address = cursor.getString(cursor.getColumnIndex("Address"));
				        String port = cursor.getString(cursor.getColumnIndex("Port"));
				        String username = cursor.getString(cursor.getColumnIndex("UserName"));
				        String password = cursor.getString(cursor.getColumnIndex("Password"));
				        int key = cursor.getInt(cursor.getColumnIndex("Key"));
				        int showAllChannel = cursor.getInt(cursor.getColumnIndex("ShowAllChannel"));
				        int defaultConnection = cursor.getInt(cursor.getColumnIndex("DefaultConnection"));
						
						// The whole row is written back with its own values, and only the
						// PushNotify argument changes.
						if(nState == 1) {
							dvrDatabase.updateDvr(lId, name, address, port, username, password, 1, key, showAllChannel, defaultConnection);
						}
						else {
							dvrDatabase.updateDvr(lId, name, address, port, username, password, 0, key, showAllChannel, defaultConnection);
						}

					    // Marks the row as synced with the DVR.
					    dvrDatabase.updateSyncStatus(pendingId, 1);
					}
					
					cursor.close();
					dvrDatabase.close();
					success = true;
				}
			}
			else {
				Log.d("ADvrViewerActivity","HM_PUSH_NOTIFY_ACK Fail");
				
				if(uiHandler != null) {
					Message msg = uiHandler.obtainMessage(1, null);
					uiHandler.sendMessage(msg);
				}
			}
			
			// The connection is closed after every PN1, whether it succeeded or failed.
			disconnectDvr();
			
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// A refresh is posted only after a successful write. A failure was already reported
			// with code 1.
			if(success) {
				if(uiHandler != null) {
					Message msg = uiHandler.obtainMessage(2, null);
					uiHandler.sendMessage(msg);
				}
			}
		}
		else if(event.equals("SC3")) {
			// Connect requests from an older, already disconnected dvrClient are ignored.
			if((src == dvrClient) && (dvrClient != null)) {
				Log.d("ModifyActivity","DVR request to connect!");
				if((param != null) && (connection != null)) {
					try {
						InetSocketAddress addr = (InetSocketAddress)param;
						
						// The DvrClient chose this address. A failure reports code 1 through the
						// catch below.
						connection.connect(addr);
					}
					catch(Exception e) {
						Log.d("ModifyActivity","DVR request to connect fail!");
						// As a refused connection does: the failure message, the dialog closed
						if(uiHandler != null) {
							Message msg = uiHandler.obtainMessage(1, null);
							uiHandler.sendMessage(msg);
						}
					}
				}
			}
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
    	// Request 1 is the filter list. On OK the DVR is contacted again with reset true:
    	// connectDvr reads FilterData from the row again and keeps the stored on/off state.
    	if(requestCode == 1) {
    		if(resultCode == RESULT_OK) {
    			Bundle bundle = data.getExtras();
    			Log.d("ADvrViewerActivity","Result " + bundle.getLong("id") + " ok!");
    			long nId = bundle.getLong("id");
    			
    			// The alert does not stop this method. connectDvr checks the network itself and
    			// posts code 2.
    			if(!NetworkUtils.isNetworkAvailable(this)) {// check network
    	    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
    	    							.setTitle(R.string.No_Network_Title)
    	                    	    	.setMessage(R.string.No_Network_Message)
    	                    	    	.setPositiveButton(android.R.string.ok, new ViewerConfirmClickListener(this));
    	    		alertDialog.show();
    			}

    			if(!checkRegistration()) {// failed due to no wifi mac address
    				// refresh dvr list
					if(uiHandler != null) {
						Message msg = uiHandler.obtainMessage(2, null);
						uiHandler.sendMessage(msg);
					}
    			}
    			else {
    				// Read again because checkRegistration may have just loaded it.
    				registrationId = GCMRegistrar.getRegistrationId(this);

    				if(registrationId.equals("")) {
    					Toast.makeText(this, R.string.Need_Register_ID, Toast.LENGTH_SHORT).show();
    					
    					if(NetworkUtils.isNetworkAvailable(this)) {
    						GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
    					}
    					
    					// refresh dvr list
    					if(uiHandler != null) {
    						Message msg = uiHandler.obtainMessage(2, null);
    						uiHandler.sendMessage(msg);
    					}
    				}
    				else {
    					// connect DVR to update push notify state
    					connectDvr(nId, true, true);
    				}
    			}
    		}
    	}
    }
	
	@Override
	public void onClick(View v) {
		ToggleButton button = (ToggleButton)v;
		int nIndex = (Integer)(v.getTag());

		// Stays disabled until one of codes 1, 2, 3 or 5 rebuilds the list.
		dvrListView.setEnabled(false);
		
		boolean checked = button.isChecked();
		
		button.setChecked(!button.isChecked());
		
		if(!NetworkUtils.isNetworkAvailable(this)) {// show dialog to prompt no network
    		AlertDialog.Builder networkErrorMessage = new AlertDialog.Builder(this)
							.setTitle(R.string.No_Network_Title)
        	    			.setMessage(R.string.No_Network_Message)
							.setPositiveButton(android.R.string.ok, new DialogNeutralListener(this));
    		networkErrorMessage.show();
		}

    	if(!checkRegistration()) {// failed due to no wifi mac address
			// refresh dvr list
			if(uiHandler != null) {
				Message msg = uiHandler.obtainMessage(2, null);
				uiHandler.sendMessage(msg);
			}
    	}
    	else {
    		Log.i("aDvrViewerActivity","ID = " + Integer.toString((Integer)button.getTag()));

			registrationId = GCMRegistrar.getRegistrationId(this);

    		if(registrationId.equals("")) {
    			button.setChecked(!button.isChecked());
    			
    			Toast.makeText(this, R.string.Need_Register_ID, Toast.LENGTH_SHORT).show();
				
    			if(NetworkUtils.isNetworkAvailable(this)) {
    				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
    			}

    			// refresh dvr list
    			if(uiHandler != null) {
					Message msg = uiHandler.obtainMessage(2, null);
					uiHandler.sendMessage(msg);
    			}
    		}
    		else {
    			// The requested state is passed as active, and reset is false so the stored
    			// PushNotify value is not used.
    			connectDvr(nIndex, checked, false);
    		}
    	}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler is created first so that listeners and the receiver always find one.
        super.onCreate(savedInstanceState);
        
        // Create the Handler object in this UI thread
        createUiHandler();
        
        // init layout
        setContentView(R.layout.dvr_list_view);
        
        dvrListView = (ListView)findViewById(R.id.dvrListView);
        dvrListView.setOnItemClickListener(this);
    }
    
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {	
		// The first tap only selects a row. A tap on the row that was already checked opens the
		// viewer. Because checkedPosition starts invalid, for example tapping row 2 and then row 2
		// again opens it on the second tap.
		ListView l = (ListView)parent;
		
	    DvrListAdapter dvrListAdapter = (DvrListAdapter)l.getAdapter();
	    dvrListAdapter.setSelectedId(id);
	    
		// This message is handled after this method returns. By then selectedId below holds the
		// new id, so the refresh highlights it.
		if(uiHandler != null) {
			Message msg = uiHandler.obtainMessage(2, null);
			uiHandler.sendMessage(msg);
		}
		
	    if(l.getCheckedItemPosition() == checkedPosition) {
	    	if(NetworkUtils.isNetworkAvailable(ADvrViewerActivity.this)) {
				dvrListView.setEnabled(false);
				
	    		Intent intent = new Intent();
	    		intent.setClass(this, DecoderActivity.class);
	    		
	    		Bundle bundle = new Bundle();
	    		bundle.putLong("DeviceIndex", id);
	    		intent.putExtras(bundle);
	    		
	    		startActivity(intent);
	    		// startActivity returns at once, so the list is enabled again right away.
	    		dvrListView.setEnabled(true);
	    	}
	    	else {
	    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ADvrViewerActivity.this)
	    							.setTitle(R.string.No_Network_Title)
	                    	    	.setMessage(R.string.No_Network_Message)
	                    	    	.setPositiveButton(android.R.string.ok, new DialogCancelListener(ADvrViewerActivity.this));
	    		alertDialog.show();
	    	}
	    }
	    
	    checkedPosition = l.getCheckedItemPosition();
	    selectedId = (int) id;
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets modeAutoConnect to true, so the next onStart without extras opens the default
		// DVR again.
		SharedPreferences sharedPref = getSharedPreferences("ClientParameter",Context.MODE_PRIVATE);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sharedPref.edit().putBoolean("modeAutoConnect", true).commit();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids match onPrepareOptionsMenu: 1 Edit, 2 Delete, 3 Add, 4 message center, 5
		// notification filter.
		switch (item.getItemId()) {
		case 1:
			// Edit needs both a selected id and a checked row.
			if((selectedId != -1) && (checkedPosition != ListView.INVALID_POSITION)) {
				Intent intent = new Intent();
				intent.setClass(this, ModifyActivity.class);

	    		Bundle bundle = new Bundle();
	    		bundle.putLong("DeviceIndex", selectedId);
	    		intent.putExtras(bundle);
	    		
				startActivity(intent);
			}
			break;
		case 2:
			// After the delete, an empty table shows the alert, the list is refreshed and the
			// selection is cleared.
			if(selectedId >= 0) {
				DvrInfoDatabase dvrDatabase;
				Cursor            cursor;
				
				dvrDatabase = new DvrInfoDatabase(this);
				
				dvrDatabase.deleteDvr(selectedId);
		
				cursor = dvrDatabase.getAllDvrs();
				
				if(cursor.getCount() == 0) {
		    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
							.setTitle(R.string.EmptyDatabase_Title)
							.setMessage(R.string.EmptyDatabase_Message)
							.setPositiveButton(android.R.string.ok, new DialogDismissListener(this));
		    		
			        alertDialog.show();
				}
				if(uiHandler != null) {
					Message msg = uiHandler.obtainMessage(2, null);
					uiHandler.sendMessage(msg);
				}

				cursor.close();
				dvrDatabase.close();
				
				checkedPosition = ListView.INVALID_POSITION;
				selectedId = -1;
			}
			break;
		case 3:
			Intent intent = new Intent();
			intent.setClass(this, ModifyActivity.class);
    		Bundle bundle = new Bundle();
    		bundle.putInt("DeviceIndex", -1);
    		intent.putExtras(bundle);
    		
			startActivity(intent);
			break;
		case 4:
			Intent intent2 = new Intent();
			intent2.setClass(this, MessageListActivity.class);
    		startActivity(intent2);
			break;
		// Builds the same pipeline as connectDvr, plus the 35VT listener for the channel titles
		// that code 4 needs. pendingId is not set, so an acknowledgement here does not write to
		// the database.
		case 5:
			if(selectedId != -1) {
				if(NetworkUtils.isNetworkAvailable(this)) {
					DvrInfoDatabase dvrDatabase = new DvrInfoDatabase(this);
					Cursor cursor = dvrDatabase.getDvrById(selectedId);
					
					if(cursor.moveToFirst()) {
						// connect 
						connection = new NetClient();
						dvrSession = new PacketDecoder();
						dvrClient = new DvrClient(2);
						dvrSink = new QueuedForwarder();
						
						connection.setSink(dvrSession);
						connection.registerListener(this, "Net recv fail");
						connection.registerListener(this, "Net send fail");
						connection.registerListener(this, "Net connect fail");
			
						dvrSession.setDownstream(dvrClient);
						dvrClient.addListener(dvrSink, "SC1");
						dvrClient.addListener(this, "PN1");
						
						dvrClient.addListener(this, "SC3");
						dvrClient.addListener(this, "35FV");
						dvrClient.addListener(this, "35HC");
						dvrClient.addListener(this, "35VT");
						
						dvrSink.connect(connection);
						
						String dvrKey = String.format("%08X", cursor.getInt(cursor.getColumnIndex("Key")));
						SharedPreferences sharedPref = getSharedPreferences("NotifyID",Context.MODE_PRIVATE);
						dvrClient.setPushIds(registrationId, sharedPref.getString("DeviceMacAddress", ""), dvrKey);
						
						if(progressDialog != null) {
							progressDialog.dismiss();
						}
				        progressDialog = ProgressDialog.show(ADvrViewerActivity.this, 
				        		getString(R.string.Register_Dvr_Pushnotify_Title), 
				        		getString(R.string.Register_Dvr_Pushnotify_Message), true, false);

				        dvrClient.setPushState(4);// get list channel

				        // retrieve user name, address, port, password
				        userName = cursor.getString(cursor.getColumnIndex("UserName"));
				        address = cursor.getString(cursor.getColumnIndex("Address"));
				        port = cursor.getString(cursor.getColumnIndex("Port"));
				        password = cursor.getString(cursor.getColumnIndex("Password"));
				        
				        ViewerConnectThread connectThread = new ViewerConnectThread(this);
				        connectThread.start();
					}
					
					cursor.close();
					dvrDatabase.close();
				}
				else {// need network
		    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ADvrViewerActivity.this)
		                    	    	.setTitle(R.string.No_Network_Title)
		                    	    	.setMessage(R.string.No_Network_Message)
		                    	    	.setPositiveButton(android.R.string.ok, new ViewerPromptClickListener(this));
		    		alertDialog.show();
					// Code 2 rebuilds and enables the list.
					if(uiHandler != null) {
						Message msg = uiHandler.obtainMessage(2, null);
						uiHandler.sendMessage(msg);
					}
				}
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is shown. Removing group 0 first prevents duplicate
		// items.
		menu.removeGroup(0);

		menu.add(0, 3, 0, R.string.Add);
		menu.add(0, 1, 1, R.string.Edit);
		menu.add(0, 2, 2, R.string.Delete);
		
		// The message center and notification filter need push support, which Google Cloud
		// Messaging provides only from API 8 (Froyo).
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			menu.add(0, 4, 3, R.string.MessageCenter);
			menu.add(0, 5, 4, R.string.EditNotifyConfig);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		Intent intent = null;
		Bundle extras = null;
		DvrInfoDatabase db = null;
		Cursor cursor = null;
		Cursor queryCursor = null;
		MessageLogDatabase messageDatabase = null;
		Intent startIntent = null;
		DvrListAdapter dvrListAdapter;
		
		super.onStart();

		// Push registration is only attempted on Froyo and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			checkRegistration();
		}
		
		db = new DvrInfoDatabase(this);
    	cursor = db.getAllDvrs();

		// The adapter is only replaced when there is at least one stored DVR; the cursor it held
		// is closed.
		if(cursor.moveToFirst()) {
			if(dvrListView.getAdapter() != null) {
				((CursorAdapter)dvrListView.getAdapter()).getCursor().close();
			}
	        dvrListAdapter = new DvrListAdapter(this, cursor);
			dvrListAdapter.clickListener = this;
			dvrListAdapter.setSelectedId(selectedId);
	        
			// Save ListView state
			Parcelable state = dvrListView.onSaveInstanceState();
			
	        dvrListView.setAdapter(dvrListAdapter);
	        
	        // Restore previous state (including selected item index and scroll position)
	        dvrListView.onRestoreInstanceState(state);
		}
		else {
			// With no rows the old adapter is kept, so this unused cursor is closed here.
			cursor.close();
		}
		
        dvrListView.setEnabled(true);
        
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			setTitle(R.string.Dvr_List_Title_froyo);
		}
		else {
			setTitle(R.string.Dvr_List_Title);
		}
		
		// show a dialog when there is no dvr data
		queryCursor = db.getAllDvrs();
		
		// A second query is used only to count the rows for the empty-database alert.
		if(queryCursor. getCount() == 0) {
    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.EmptyDatabase_Title)
					.setMessage(R.string.EmptyDatabase_Message)
					.setPositiveButton(android.R.string.ok, new ViewerChoiceClickListener(this));
	        alertDialog.show();
		}
		
		queryCursor.close();
		db.close();
 
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			intent = getIntent();
			extras = intent.getExtras();
			if(extras != null) {
				// A launch from a notification carries all four keys. A message type from 1 to 99
				// with a real channel opens the viewer with the same extras. For example, type 5
				// on channel 2 opens the viewer, while type 0 or 100 opens the message list.
				// Either way this activity finishes.
				if(extras.containsKey("DeviceIndex") && extras.containsKey("EventTime") && extras.containsKey("EventChannel") && extras.containsKey("MessageIndex")) {
					messageDatabase = new MessageLogDatabase(this);
					cursor = messageDatabase.queryMessageById(extras.getLong("MessageIndex"));
					
					if(cursor.moveToFirst()) {
						int nEventType = cursor.getInt(cursor.getColumnIndex("Type"));
						
						if((nEventType > 0) && (nEventType < 100) && (extras.getInt("EventChannel") != -1)) {
							startIntent = new Intent();
				    		startIntent.setClass(this, DecoderActivity.class);
				    		
							startIntent.putExtras(extras);
				    		
				    		startActivity(startIntent);
				    		
				    		finish();
						}
						else {
							startIntent = new Intent();
				    		startIntent.setClass(this, MessageListActivity.class);
				    		
				    		startActivity(startIntent);
				    		
				    		finish();
						}
					}
					cursor.close();
					messageDatabase.close();
				}
				
				// Extras are cleared, so a later onStart neither replays the notification nor
				// treats it as a launch with extras.
				intent.replaceExtras((Bundle)null);

			}
			else {// auto connect to the default dvr
			    SharedPreferences sharedPref = getSharedPreferences("ClientParameter",Context.MODE_PRIVATE);
		        
		        // On first run, auto-connect defaults to on.
		        if(!sharedPref.contains("modeAutoConnect")) {// default is on
		        	sharedPref.edit().putBoolean("modeAutoConnect", true).commit();
		        }
		        
		        if(sharedPref.getBoolean("modeAutoConnect", true)) {
					db = new DvrInfoDatabase(this);
			    	cursor = db.getDefaultDvr();
			    	
			    	if(cursor.moveToFirst()) {
				        // do automatic connect
						Intent autoIntent = new Intent();
						autoIntent.setClass(this, DecoderActivity.class);
			    		Bundle bundle2 = new Bundle();
			    		// The viewer is given the row id of the default DVR.
			    		bundle2.putLong("DeviceIndex", cursor.getLong(cursor.getColumnIndex("_id")));
			    		autoIntent.putExtras(bundle2);
						startActivity(autoIntent);
					}
					cursor.close();
					db.close();
		        }
			}
		}
		
		// Registered on every onStart and unregistered in onStop, so the two calls stay paired.
		IntentFilter intentFilter = new IntentFilter("com.valrera.iviewerdvr.DVRLISTCHANGE");
		
		dvrListReceiver = new UIChangeDvrListReceiver(this);
		registerReceiver(dvrListReceiver, intentFilter);
	}
	
	@Override
	protected void onStop() {
		// close progress dialog
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// Clearing pendingId means a late PN1 acknowledgement after stopping does not update the
		// database.
		progressDialog = null;
		pendingId = 0;
		
		unregisterReceiver(dvrListReceiver);
		
		super.onStop();
	}
}
