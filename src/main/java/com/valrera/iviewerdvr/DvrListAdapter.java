/*
 * Shows one list row per cursor record of a DVR table. newView inflates the row layout, and
 * bindView fills in the title, the push-notification toggle and the highlight from the Name,
 * SyncStatus, PushNotify and _id columns. The highlight follows selectedId, which setSelectedId
 * only stores, so it appears when rows are next bound.
 */
package com.valrera.iviewerdvr;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

public class DvrListAdapter extends CursorAdapter {

	private final LayoutInflater inflater;

	/**
	 * -1 leaves every row unhighlighted unless some row's _id is itself -1.
	 */
	private long selectedId = -1;

	protected View.OnClickListener clickListener = null;

	public DvrListAdapter(Context context, Cursor c) {
		super(context, c);
		inflater = LayoutInflater.from(context);
	}

	public void setSelectedId(long id) {
		selectedId = id;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView textView = (TextView) view.findViewById(R.id.dvrTitle);
		ToggleButton toggleButton = (ToggleButton) view
				.findViewById(R.id.pushnotifyButton);

		if (cursor.getInt(cursor.getColumnIndex("SyncStatus")) == 1) {
			textView.setText(cursor.getString(cursor.getColumnIndex("Name")));
		} else {
			// Rows whose SyncStatus is not 1 get a leading '*', so "Front" becomes "*Front".
			textView.setText('*' + cursor.getString(cursor.getColumnIndex("Name")));
		}

		int PushNotify = cursor.getInt(cursor.getColumnIndex("PushNotify"));
		Long RowId = cursor.getLong(cursor.getColumnIndex("_id"));

		if (RowId == selectedId) { // Selected
			view.setBackgroundResource(R.drawable.list_selector_background_selected);
		} else {
			// Clearing is needed because a recycled row view may still carry the selected
			// background from another row.
			view.setBackgroundResource(0);
		}

		// The tag holds the _id as an Integer, not a Long, so whatever clickListener reads must
		// unbox it as an int.
		toggleButton.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
		toggleButton.setOnClickListener(clickListener);

		if (PushNotify == 1) {
			// Push Notification ON
			toggleButton.setChecked(true);
		} else {
			// Push Notification OFF
			toggleButton.setChecked(false);
		}

		// Hide the push toggle below API 8
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			toggleButton.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.dvr_list_item_view, parent, false);
		return view;
	}

}
