/*
 * Shows the stored DVR devices as a single-choice list and routes the user to viewing, adding,
 * editing or deleting them. A first tap on a row only selects it; a second tap on the same row
 * opens DecoderActivity when the network is up. The options menu opens ModifyActivity, passing
 * DeviceIndex -1 to add a device or the selected row id to edit one. Delete removes the selected
 * row and rebuilds the list. onStart rebuilds the list and sends the user straight to the add form
 * whenever no device is stored.
 */
package com.valrera.iviewerdvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import tw.com.ixvatia.packet.DvrInfoDatabase;
import tw.com.ixvatia.net.util.NetworkUtils;

public class ListActivity extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * Holds the row checked by the previous tap; a tap that finds the list still at this position
	 * counts as a repeat tap.
	 */
	private int checkedPosition = ListView.INVALID_POSITION;
	private int selectedDeviceIndex = -1;

	// Handles item clicks from the DvrListView.
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		
		// Compares against the position saved by the previous tap, which is updated only below.
		// This ordering is what makes the second tap on the same row open the viewer.
		if ( ((DvrListView)parent).getCheckedItemPosition() == checkedPosition ){
			if (NetworkUtils.isNetworkAvailable(this)) {
				Intent toViewer = new Intent();
				toViewer.setClass(this, DecoderActivity.class);
				Bundle pars = new Bundle();
				pars.putLong("DeviceIndex", id);
				toViewer.putExtras(pars);
				startActivity(toViewer);
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.No_Network_Title)
						.setMessage(R.string.No_Network_Message)
						.setPositiveButton(
								android.R.string.ok,
								new ListDialogClickListener(this))
						.show();
			}

		}
		checkedPosition = ((DvrListView) parent).getCheckedItemPosition();
		// The adapter row id is kept as the device index for the Edit and Delete menu items.
		selectedDeviceIndex = (int) id;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST + 0: {
			// Edit needs both a row id and a checked position; after onStart or a delete,
			// checkedPosition is invalid, so Edit does nothing until a row is tapped again.
			if (selectedDeviceIndex != -1 && checkedPosition != ListView.INVALID_POSITION) {
				Intent toEditor = new Intent();
				toEditor.setClass(this, ModifyActivity.class);
				Bundle pars = new Bundle();
				pars.putInt("DeviceIndex", selectedDeviceIndex);
				toEditor.putExtras(pars);
				startActivity(toEditor);
			}
		}
			break;
		case Menu.FIRST + 1: {
			if (selectedDeviceIndex >= 0) {
				DvrInfoDatabase dvrinfo = new DvrInfoDatabase(this);
				dvrinfo.deleteDvr(selectedDeviceIndex);
				Cursor allDvr = dvrinfo.getAllDvrs();
				// Deleting the last device goes directly to the add form with -1. Otherwise a new
				// list view replaces the content and the checked position is cleared.
				if ( allDvr.getCount() == 0 ){
					Intent toEditor = new Intent();
					toEditor.setClass(this, ModifyActivity.class);
					Bundle pars = new Bundle();
					pars.putInt("DeviceIndex", -1);
					toEditor.putExtras(pars);
					startActivity(toEditor);
				}
				else{
					DvrListView v = new DvrListView(this);
					v.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					v.setOnItemClickListener(this);
					v.loadList(this, dvrinfo);
					this.setContentView(v);
					checkedPosition = ListView.INVALID_POSITION;
				}
				allDvr.close();
				dvrinfo.close();
			}
		}
			break;
		case Menu.FIRST + 2: {
			Intent toEditor = new Intent();
			toEditor.setClass(this, ModifyActivity.class);
			Bundle pars = new Bundle();
			pars.putInt("DeviceIndex", -1);
			toEditor.putExtras(pars);
			startActivity(toEditor);
		}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared, so the group is removed first to avoid
		// duplicate items. The order values put Add first, then Edit, then Delete.
		menu.removeGroup(0);
		menu.add(0, Menu.FIRST + 2, 0, R.string.Add);
		menu.add(0, Menu.FIRST + 0, 1, R.string.Edit);
		menu.add(0, Menu.FIRST + 1, 2, R.string.Delete);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The selection is reset every time the screen returns, because the list is rebuilt from
		// the database below.
		selectedDeviceIndex = -1;
		checkedPosition = ListView.INVALID_POSITION;
		DvrInfoDatabase dvrinfo = new DvrInfoDatabase(this);
		DvrListView v = new DvrListView(this);
		v.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		v.setOnItemClickListener(this);
		v.loadList(this, dvrinfo);
		this.setContentView(v);
		Cursor allDvr = dvrinfo.getAllDvrs();
		if ( allDvr.getCount() == 0 ){
			Intent toEditor = new Intent();
			toEditor.setClass(this, ModifyActivity.class);
			Bundle pars = new Bundle();
			pars.putInt("DeviceIndex", -1);
			toEditor.putExtras(pars);
			startActivity(toEditor);
		}
		allDvr.close();
		dvrinfo.close();
	}
}
