/*
 * On a click, stores the toggle's new checked state under "enabled" in its row's map, then asks
 * the activity to resync its enabled settings from the adapter's data.
 */
package com.valrera.iviewerdvr;

import android.view.View;
import android.widget.ToggleButton;

import java.util.HashMap;

class FilterToggleListener implements View.OnClickListener
{
    final FilterListAdapter adapter;
    
    private final HashMap itemMap;
    
    FilterToggleListener(FilterListAdapter adapter, HashMap map)
    {
        this.adapter = adapter;
        this.itemMap = map;
    }
    
    @Override
    public void onClick(View v)
    {
        ToggleButton toggle = (ToggleButton) v;
        
        itemMap.put("enabled", toggle.isChecked());
        adapter.activity.syncEnabledFromAdapter();
    }
}
