/*
 * Moves a MonthView one month back when the tapped button's tag is "last_month", and one month
 * forward otherwise. It then clears the day mask, redraws the grid and dispatches "Select month"
 * with calendar's time, which populateDays has left on the new month's last day.
 */
package com.valrera.iviewerdvr;

import android.view.View;
import android.widget.ImageButton;

import java.util.Calendar;

class MonthNavigationListener implements View.OnClickListener
{
    final MonthView m;
    
    MonthNavigationListener(final MonthView viewer)
    {
        this.m = viewer;
    }

    @Override
    public void onClick(View v)
    {
    	// Navigation is ignored while dayPicked is set.
    	if(!m.dayPicked){
	    	if (((ImageButton)v).getTag().equals("last_month"))
	            m.calendar.add(Calendar.MONTH, -1);
	        else
	        	m.calendar.add(Calendar.MONTH, +1);
	        
	        // No day in the new month is tappable until setDayMask supplies a mask. A zero mask
	        // also makes populateDays clear dayPicked.
	        m.dayMask = 0;
	
	        m.setDisplayDate(m.calendar.getTime()); 
	        m.populateDays(m.dayTable);
	        
	        m.dispatchEvent("Select month", m.calendar.getTime());
    	}
    }

}
