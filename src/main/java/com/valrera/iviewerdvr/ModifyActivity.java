/*
 * Shows a DVR settings form, then adds a new device or updates an existing one in DvrInfoDatabase
 * before closing. onCreate reads DeviceIndex: -1 means an empty form for adding, and any other
 * value loads that device. Save inserts or updates the row, and both Save and Cancel finish the
 * activity. On edit, the registration key is kept and the push toggle applied when the address and
 * port are unchanged. Otherwise a new key is generated and push is turned off. Leaving the screen
 * finishes it, so an unsaved edit is discarded.
 */
package com.valrera.iviewerdvr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import tw.com.ixvatia.packet.DvrInfoDatabase;

public class ModifyActivity extends Activity implements View.OnClickListener {

	DvrSettingsView form = null;

	public void onClick(View v) {
		if (v != null) {
			if (v == form.saveButton) {
				// Detaching both listeners first stops a second tap from repeating the insert or
				// update before finish takes effect.
				form.saveButton.setOnClickListener(null);
				form.cancelButton.setOnClickListener(null);
				if ( form.isNew() ){
					DvrSettings settings = form.getSettings();
					DvrInfoDatabase dvrinfo = new DvrInfoDatabase(this);
					// clearDefaultConnection runs only when this device is marked as the default,
					// and before the write, so the new row's flag is the one left set.
					if ( settings.defaultConnection != 0 ){
						dvrinfo.clearDefaultConnection();
					}
					// A new device starts with push off. Its key is parsed from the form's QDLK
					// value, so a non-numeric value throws NumberFormatException.
					dvrinfo.insertDvr(settings.name, settings.address,
							settings.port, settings.username, settings.password,
							0,
							Integer.valueOf(form.getParam("QDLK")), settings.showAllChannel,
							settings.defaultConnection);
					dvrinfo.close();
				}
				else{
					DvrSettings settings = form.getSettings();
					DvrInfoDatabase dvrinfo = new DvrInfoDatabase(this);
					// The existing row is read to compare its stored address and port with the
					// form's values.
					if ( settings.defaultConnection != 0 ){
						dvrinfo.clearDefaultConnection();
					}
					Cursor cur = dvrinfo.getDvrById(settings.id);
					if (cur.moveToFirst()) {
						final String addr = cur
								.getString(cur.getColumnIndex("Address"));
						final String port = cur
								.getString(cur.getColumnIndex("Port"));
						int regKey = cur.getInt(cur
								.getColumnIndex("Key"));
						// Same address and port: keep the registration key and
						// apply the notification toggle.
						if (addr.equals(settings.address)
								&& port.equals(settings.port)) {
							if ( form.pushNotifyToggle.isChecked() ){
								dvrinfo.updateDvr(settings.id, settings.name,
										settings.address, settings.port,
										settings.username, settings.password, 
										1,
										regKey, settings.showAllChannel,
										settings.defaultConnection);
							}
							else{
								dvrinfo.updateDvr(settings.id, settings.name,
										settings.address, settings.port,
										settings.username, settings.password, 
										0,
										regKey, settings.showAllChannel,
										settings.defaultConnection);
							}
						} else { // Address or port changed: assign a new
									// registration key and disable
									// notification.
							regKey = (int) System.currentTimeMillis();
							dvrinfo.updateDvr(settings.id, settings.name,
									settings.address, settings.port,
									settings.username, settings.password, 
									0,
									regKey, settings.showAllChannel,
									settings.defaultConnection);
						}

					}
					cur.close();
					dvrinfo.close();
				}
			}
			// Any non-null view, Save or Cancel, reaches this point, so both close the form.
			form = null;
			this.finish();
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		form = new DvrSettingsView(this);
		Bundle pars = getIntent().getExtras();
		// Callers may pass the device index as an int or a long.
		Object deviceIndexValue = pars.get("DeviceIndex");
		// A missing or non-numeric value becomes 0 and is loaded as device 0, not treated as the
		// add case.
		long deviceIndex = deviceIndexValue instanceof Number ? ((Number) deviceIndexValue).longValue() : 0L;
		// -1 is the add case used by ListActivity for new devices and for an empty device list.
		if ( deviceIndex == -1 ){
			form.reset();
		} else {
			DvrInfoDatabase dvrinfo = new DvrInfoDatabase(this);
			form.load(deviceIndex, dvrinfo);
			dvrinfo.close();
		}
		this.setContentView(form);
		form.saveButton.setOnClickListener(this);
		form.cancelButton.setOnClickListener(this);
	}
	
	protected void onStart(){
		SharedPreferences settings = this.getSharedPreferences("ClientParameter", Context.MODE_PRIVATE);
		settings.edit().putBoolean("modeAutoConnect", false).commit();
        super.onStart();
    }

    protected void onStop(){
    	super.onStop();
    	// Finishing on stop means returning to this screen always goes through the caller, which
    	// reopens the form with fresh data.
    	this.finish();
    }
}
