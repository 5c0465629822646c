/*
 * Handles a tap on a tappable day cell of a MonthView. It highlights the tapped cell, restores the
 * previous one, writes the year, month and day into selectedCalendar, and reports the result
 * through the date listener and a "Select day" event. Setting dayPicked blocks further taps until
 * MonthView clears it.
 */
package com.valrera.iviewerdvr;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

class MonthDayClickListener implements View.OnClickListener
{
    final MonthView m;
    
    MonthDayClickListener(final MonthView viewer)
    {
        this.m = viewer;
    }

    @Override
    public void onClick(View v)
    {
    	// Tapping the cell that is already selected does nothing.
    	if((!m.dayPicked) && (m.selectedDayView != v)){
	    	m.setTimeControlsVisible(false);
	        v.setBackgroundResource(R.drawable.background_day_selected);
	        // Padding is reapplied because setBackgroundResource can replace a view's padding with
	        // the drawable's own.
	        v.setPadding(0, 8, 0, 8);
	    	
	        if(m.selectedDayView != null){
		        try{
		        	m.selectedDayView.setBackgroundResource(R.drawable.background_normal_days);
		        } catch (Exception e) {
		        	m.selectedDayView.setBackgroundResource(R.drawable.background_normal_days);
		        }
		        m.selectedDayView.setPadding(0, 8, 0, 8);
	        }
	        
	    	// The cell text is its day number, for example "17". Only current-month cells get this
	    	// listener, so the number is a day of the displayed month.
	    	int day_selected = Integer.parseInt(((TextView)v).getText().toString());

			m.selectedCalendar.set(Calendar.YEAR, m.calendar.get(Calendar.YEAR));
			m.selectedCalendar.set(Calendar.MONTH, m.calendar.get(Calendar.MONTH));
			m.selectedCalendar.set(Calendar.DAY_OF_MONTH, day_selected);

	    	m.selectedDayView = (TextView)v;
	    	if (m.dateListener != null) {
	    		m.dateListener.onDateSelected(m.selectedCalendar); // 傳出選取到的日期(年,月,日)
	    	}
			// The event carries a clone that later picks do not change. The date listener above
			// receives the shared selectedCalendar instead.
			m.dispatchEvent("Select day", m.selectedCalendar.clone());
			m.dayPicked = true; // 若已傳出日期 代表已選取日期
    	}
    }

}
