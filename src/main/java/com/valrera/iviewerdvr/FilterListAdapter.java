/*
 * Renders filter rows from a list of maps, each holding a "title" String and an "enabled" Boolean.
 * Recycled row views are reused, and their child views are kept in a FilterItemHolder stored as
 * the view's tag. The row at the activity's selectedPosition gets the selected background, and
 * every other row gets none. Each bind attaches a new FilterToggleListener that writes that row's
 * toggle state back into its own map.
 */
package com.valrera.iviewerdvr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FilterListAdapter extends SimpleAdapter
{
    final DvrNotifyFilterListActivity activity;
    
    LayoutInflater inflater;
    
    List items;
    
    public FilterListAdapter(DvrNotifyFilterListActivity activity, Context context, List data,
        int resource, String[] from, int[] to)
    {
        super(context, data, resource, from, to);
        
        this.activity = activity;
        
        inflater = LayoutInflater.from(context);
        items = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FilterItemHolder holder;
        // This map is handed to the toggle listener below, so a click updates the data for this
        // position rather than for whichever row the recycled view showed before.
        HashMap itemHashMap = (HashMap) items.get(position);

        // A row view is inflated only when none is recycled. Its children are looked up once and
        // cached in the holder, so later binds skip findViewById.
        if (convertView == null) {
            holder = new FilterItemHolder(activity);
      
            convertView = inflater.inflate(R.layout.dvr_pushnotify_setting_list_item, null);

            holder.titleView = (TextView) convertView.findViewById(R.id.dvrPushnotifyFilterText);
            holder.enabledToggle = (ToggleButton) convertView.findViewById(R.id.dvrPushnotifyFilterEnableButton);
            
            convertView.setTag(holder);

        } else {
            holder = (FilterItemHolder) convertView.getTag();
        }
        
        // The background is set on every bind because a recycled view may still carry the
        // highlight of another row.
        if (activity.selectedPosition == position)
            convertView.setBackgroundResource(R.drawable.list_selector_background_selected);
        else
            convertView.setBackgroundDrawable(null);

        holder.titleView.setText((String)(((Map)items.get(position)).get("title")));
 
        // Each map must hold a non-null Boolean under "enabled", because the cast value is unboxed
        // for setChecked.
        holder.enabledToggle.setChecked((Boolean)(((Map)items.get(position)).get("enabled")));

        // A new listener replaces the old one on each bind, so a recycled toggle writes into the
        // map of the row it now shows.
        holder.enabledToggle.setOnClickListener(new FilterToggleListener(this, itemHashMap));

        return convertView;
    }
}
