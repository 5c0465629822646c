/*
 * Per-row cache for the filter list. It holds the row's title view and enabled toggle, is stored
 * as the row view's tag, and also keeps the owning activity.
 */
package com.valrera.iviewerdvr;

import android.widget.TextView;
import android.widget.ToggleButton;

final class FilterItemHolder
{
    final DvrNotifyFilterListActivity activity;
    
    TextView titleView;
    ToggleButton enabledToggle;
    
    FilterItemHolder(DvrNotifyFilterListActivity activity)
    {
        this.activity = activity;   
    }
}
