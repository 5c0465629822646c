/*
 * Manages the notification filters stored as a blob on one DVR record in DvrInfoDatabase. onCreate
 * parses the blob into PacketHeader objects, and populateList shows each as a time range with an
 * enabled flag through FilterListAdapter. The options menu adds, deletes or edits the selected
 * entry. Edit stores the whole list Base64-encoded in the "FilterInfo" preferences and starts
 * DvrNotifyConfigActivity. onActivityResult rebuilds the list from that store and applies the
 * edited bytes at the returned index. OK writes the list back with sync status 0 and returns the
 * record id.
 */
package com.valrera.iviewerdvr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.ixvatia.packet.DvrInfoDatabase;
import tw.com.ixvatia.packet.PacketHeader;

/**
 * Edits at most 8 notification filters of one DVR record. Each filter is 24 little-endian bytes:
 * enabled (1 means enabled), the date/time word, the motion, video-loss and sensor channel masks
 * and a reserved int.
 */
public class DvrNotifyFilterListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Paired by position with columnIds: "title" fills the text view and "enabled" fills the
	 * toggle.
	 */
	String[] columnNames = new String[] { "title", "enabled" };
	int[] columnIds = new int[] { R.id.dvrPushnotifyFilterText, R.id.dvrPushnotifyFilterEnableButton };
	private String[] titles = null;
	/**
	 * Last tapped row. Edit and Delete do nothing while it is INVALID_POSITION.
	 */
	int selectedPosition = ListView.INVALID_POSITION;
	/**
	 * PacketHeader entries in the same order as the list rows, so row positions index straight
	 * into this list.
	 */
	private List filters = new ArrayList();
	/**
	 * DVR record id from the caller. It is used for loading and saving and is sent back on OK.
	 */
	private long filterId = 0;

	/**
	 * Copies each adapter row's "enabled" Boolean into the matching filter as 1 or 0, indexed in
	 * step with the adapter's items.
	 */
	void syncEnabledFromAdapter()
	{
		ListView filterList = (ListView) findViewById(R.id.filterListview);
		FilterListAdapter fla = (FilterListAdapter) filterList.getAdapter();
		for (int i = 0; i < fla.items.size(); ++i)
		{
			PacketHeader filter = (PacketHeader) filters.get(i);
			if ((Boolean) ((Map) fla.items.get(i)).get("enabled"))
			{
				filter.enabled = 1;
			}
			else
			{
				filter.enabled = 0;
			}
		}
	}

	void populateList()
	{
		List items = new ArrayList();
		for (int i = 0; i < filters.size(); ++i)
		{
			Map map = new HashMap();
			PacketHeader filter = (PacketHeader) filters.get(i);
			// Uses the same bit layout as the editor's date/time word. For example, dateTime
			// 2984904 shows "08 : 30 - 17 : 45".
			int startHour = filter.dateTime & 0x1f;
			int startMin = (filter.dateTime >> 5) & 0x3f;
			int endHour = (filter.dateTime >> 11) & 0x1f;
			int endMin = (filter.dateTime >> 16) & 0x3f;
			map.put("title", String.format("%02d : %02d - %02d : %02d", startHour, startMin, endHour, endMin));
			// Only the exact value 1 shows as enabled; any other value shows as off.
			if (filter.enabled == 1)
			{
				map.put("enabled", true);
			}
			else
			{
				map.put("enabled", false);
			}
			items.add(map);
		}

		// A new adapter is built on every call, so each change to filters must be followed by
		// populateList to show up.
		FilterListAdapter fla = new FilterListAdapter(this, this, items, R.layout.dvr_pushnotify_setting_list_item, columnNames, columnIds);
		ListView filterList = (ListView) findViewById(R.id.filterListview);
		filterList.setOnItemClickListener(this);
		filterList.setAdapter(fla);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent input)
	{
		// Request code 1 is the editor launched by the Edit menu item.
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			SharedPreferences sp = getSharedPreferences("FilterInfo", MODE_PRIVATE);
			// The list comes back from the preference store, not from memory. The store is cleared
			// straight after reading so it cannot be reused by a later result.
			if (sp.contains("FilterSelectPos") && sp.contains("FilterData"))
			{
				filters.clear();
				selectedPosition = sp.getInt("FilterSelectPos", -1);
				String encodedFilters = sp.getString("FilterData", null);
				sp.edit().clear().commit();
				byte[] filtersData = Base64.decode(encodedFilters, Base64.DEFAULT);
				// Integer division ignores a trailing partial record; for example, 50 bytes give 2
				// filters.
				int filtersLength = filtersData.length / 24;
				ByteBuffer bbFilter = ByteBuffer.wrap(filtersData);
				bbFilter.order(ByteOrder.LITTLE_ENDIAN);
				for (int j = 0; j < filtersLength; ++j)
				{
					PacketHeader filter = new PacketHeader();
					filter.enabled = bbFilter.getInt();
					filter.dateTime = bbFilter.getInt();
					filter.motionMask = bbFilter.getInt();
					filter.videoLossMask = bbFilter.getInt();
					filter.sensorMask = bbFilter.getInt();
					filter.reserved = bbFilter.getInt();
					this.filters.add(filter);
				}
				Bundle inputData = input.getExtras();
				byte[] filterData = inputData.getByteArray("FilterData");
				// The returned index selects which restored entry receives the editor's 20 bytes
				// through decode.
				int index = inputData.getInt("FilterIndex");
				((PacketHeader) this.filters.get(index)).decode(filterData);
				populateList();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// OK and Cancel both reach here and both finish. Only OK saves and sets a result, so
		// Cancel leaves the caller with RESULT_CANCELED.
		if (v.getId() == R.id.filterListOK)
		{
			DvrInfoDatabase db = new DvrInfoDatabase(this);
			Cursor maincursor = db.getDvrById(filterId);
			if (maincursor.moveToFirst())
			{
				// An empty list is stored as a null blob rather than a zero-length array.
				if (filters.size() != 0)
				{
					// Sized for 24 bytes per entry, so each toBytes() result must fit that slot or
					// put() throws BufferOverflowException.
					byte[] filtersData = new byte[24 * filters.size()];
					ByteBuffer bbFilter = ByteBuffer.wrap(filtersData);
					for (int j = 0; j < filters.size(); ++j)
					{
						byte[] filterData = ((PacketHeader) filters.get(j)).toBytes();
						bbFilter.put(filterData);
					}
					db.updateSyncStatusAndFilter(filterId, 0, filtersData);
				}
				else
				{
					db.updateSyncStatusAndFilter(filterId, 0, null);
				}
			}
			maincursor.close();
			db.close();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("id", filterId);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvr_pushnotify_setting_list);
		Button btn = (Button) findViewById(R.id.filterListOK);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.filterListCancel);
		btn.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		// The "title" extra must be present. Its copy is only forwarded to the editor.
		titles = extras.getStringArray("title").clone();
		filterId = extras.getLong("id");

		DvrInfoDatabase db = new DvrInfoDatabase(this);
		Cursor maincursor = db.getDvrById(filterId);
		if (maincursor.moveToFirst())
		{
			int idxfilterData = maincursor.getColumnIndex("FilterData");
			byte[] filtersData = maincursor.getBlob(idxfilterData);
			// A record with no blob, or no matching record, starts with an empty list.
			if (filtersData != null)
			{
				int filtersLength = filtersData.length / 24;
				ByteBuffer bbFilter = ByteBuffer.wrap(filtersData);
				bbFilter.order(ByteOrder.LITTLE_ENDIAN);
				for (int j = 0; j < filtersLength; ++j)
				{
					PacketHeader filter = new PacketHeader();
					filter.enabled = bbFilter.getInt();
					filter.dateTime = bbFilter.getInt();
					filter.motionMask = bbFilter.getInt();
					filter.videoLossMask = bbFilter.getInt();
					filter.sensorMask = bbFilter.getInt();
					filter.reserved = bbFilter.getInt();
					this.filters.add(filter);
				}
			}
		}
		maincursor.close();
		db.close();
		populateList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Stores the selection and rebuilds the list. That rebuild is the only reaction to a tap.
		selectedPosition = position;
		populateList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Add: appends a new PacketHeader unless the list already holds 8.
		case 3:
		{
			if (filters.size() < 8)
			{
				PacketHeader filter = new PacketHeader();
				filters.add(filter);
				populateList();
			}
		}
		break;
		// Delete: removes the selected entry.
		case 2:
		{
			if (selectedPosition != ListView.INVALID_POSITION)
			{
				filters.remove(selectedPosition);
				// The removed entry can no longer be selected
				selectedPosition = ListView.INVALID_POSITION;
				populateList();
			}
		}
		break;
		// Edit: needs a selection and a non-empty list.
		case 1:
		{
			if (selectedPosition != ListView.INVALID_POSITION && filters.size() != 0)
			{
				byte[] filtersData = new byte[24 * filters.size()];
				ByteBuffer bbFilter = ByteBuffer.wrap(filtersData);
				for (int j = 0; j < filters.size(); ++j)
				{
					byte[] filterData = ((PacketHeader) filters.get(j)).toBytes();
					bbFilter.put(filterData);
				}
				// The whole list is saved under two keys with separate commits, and
				// onActivityResult requires both keys to be present.
				String encodedFilters = Base64.encodeToString(filtersData, Base64.DEFAULT);
				SharedPreferences sp = getSharedPreferences("FilterInfo", MODE_PRIVATE);
				sp.edit().putInt("FilterSelectPos", selectedPosition).commit();
				sp.edit().putString("FilterData", encodedFilters).commit();

				PacketHeader filter = ((PacketHeader) filters.get(selectedPosition));
				// The editor receives the 20 bytes after the enabled flag, from the date/time word on.
				byte[] filterData = new byte[20];
				ByteBuffer bbData = ByteBuffer.wrap(filterData);
				bbData.order(ByteOrder.LITTLE_ENDIAN);
				bbData.putInt(filter.dateTime);
				bbData.putInt(filter.motionMask);
				bbData.putInt(filter.videoLossMask);
				bbData.putInt(filter.sensorMask);
				bbData.putInt(filter.reserved);

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(DvrNotifyFilterListActivity.this, DvrNotifyConfigActivity.class);
				bundle.putByteArray("FilterData", filterData);
				bundle.putInt("FilterIndex", selectedPosition);
				bundle.putStringArray("title", titles);
				intent.putExtras(bundle);
				// The request code 1 must match the check in onActivityResult.
				startActivityForResult(intent, 1);
			}
		}
		break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs before each display of the menu. Removing group 0 first stops the items from piling
		// up. The order values list Add, Edit, Delete, and their item ids are 3, 1 and 2 as
		// handled in onOptionsItemSelected.
		menu.removeGroup(0);
		menu.add(0, 3, 0, R.string.Add);
		menu.add(0, 1, 1, R.string.Edit);
		menu.add(0, 2, 2, R.string.Delete);
		return super.onPrepareOptionsMenu(menu);
	}
}
