/*
 * Callback for a picked day. It receives MonthView's own selectedCalendar, not a copy.
 */
package com.valrera.iviewerdvr;

import java.util.Calendar;

public interface MonthDateListener {
	public void onDateSelected(Calendar calendar);
}
