/*
 * When an hour is chosen in MonthView's hour spinner, parses the shown hour and refills the minute
 * spinner with that hour's allowed minutes.
 */
package com.valrera.iviewerdvr;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class MonthSpinnerListener implements AdapterView.OnItemSelectedListener
{
    final MonthView m;
    
    MonthSpinnerListener(final MonthView viewer)
    {
        this.m = viewer;
    }
    
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        TextView tv = (TextView) view;
        // The refresh is skipped when no item view is passed.
        if (tv != null) {
        	// The text is the hour index that setAvailableMinutes added, so "9" reads
        	// minuteMasks[9].
        	int hour = Integer.valueOf(tv.getText().toString()).intValue();
        	m.populateMinutes(hour);
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {
        // do nothing
    }
}
