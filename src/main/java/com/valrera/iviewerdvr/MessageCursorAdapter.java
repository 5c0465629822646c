/*
 * Binds rows of a MessageLog cursor to list items showing the message text, its stored time text
 * and a status icon. newView only inflates the item layout. bindView looks up the child views and
 * fills them from the "Message", "TimeText" and "Status" columns, so any cursor given to this
 * adapter must select those columns.
 */
package com.valrera.iviewerdvr;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MessageCursorAdapter extends CursorAdapter {
    private final LayoutInflater inflater;    
    
    public MessageCursorAdapter(final Context context, final Cursor c) {
    	super(context, c);
        inflater = LayoutInflater.from(context);
    }
    
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
        ImageView status;
        TextView msgText;
        TextView msgTime;
        
        status = (ImageView) view.findViewById(R.id.imgStatus);
        msgText = (TextView) view.findViewById(R.id.msgText);
        msgTime = (TextView) view.findViewById(R.id.msgTime);
        
        // getColumnIndex returns -1 for a column the query did not select, so these names must
        // match the MessageLog column names exactly.
        msgText.setText(cursor.getString(cursor.getColumnIndex("Message")));
        msgTime.setText(cursor.getString(cursor.getColumnIndex("TimeText")));
        
        // insertMessage always stores Status 1, so new messages show the icon. Any other value,
        // such as one written by updateMessage, clears the image through resource id 0.
        if (cursor.getInt(cursor.getColumnIndex("Status")) == 1) {
        	status.setImageResource(R.drawable.ic_bullet_key_permission);
        }  else {
            status.setImageResource(0);
        }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view adds the returned row itself. Passing parent
        // still lets the layout params apply.
        return inflater.inflate(R.layout.message_list_item_view, parent, false);
	}
}
