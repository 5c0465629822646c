/*
 * Fills the list with each saved DVR's name from a database cursor, as single-choice rows. An
 * empty database is reported through the view's own event bus instead of setting an adapter.
 */
package com.valrera.iviewerdvr;

import android.content.Context;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import tw.com.ixvatia.event.EventBus;
import tw.com.ixvatia.event.Source;
import tw.com.ixvatia.packet.DvrInfoDatabase;

public class DvrListView extends ListView implements Source {

	private EventBus messenger = new EventBus();
	
	public DvrListView(Context context) {
		super(context);
	}
	
	public void loadList(Context context, DvrInfoDatabase db) {
		
		Cursor c = db.getAllDvrs();
		
		// The cursor is closed here only because no adapter will hold it.
		if(c.getCount() == 0) {
			this.showMessage("Empty Database", null);
			c.close();
		}else if(c.moveToFirst()) {
			// The adapter keeps the open cursor as its data and maps the Name column to each row's
			// text.
			SimpleCursorAdapter sca = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_single_choice, c, 
																new String[] { "Name" }, new int[] {android.R.id.text1 });
			this.setAdapter(sca);
		}
	}
	
	public void showMessage(String topic, Object data) {
		messenger.dispatch(topic, data);
	}
}
