/*
 * A calendar widget with a month grid of day cells, hour and minute spinners, and OK and Cancel
 * buttons, all inflated by init, which must run before any other use. Only days whose bit is set
 * in dayMask are tappable. A tap fills selectedCalendar and, like month navigation and the time
 * buttons, is announced to Subscription listeners through dispatchEvent by topic.
 * setAvailableMinutes then shows the time controls and fills the spinners from per-hour minute
 * masks. getSelectedTimeMillis combines the picked day, hour and minute. The dayPicked flag gates
 * taps and navigation between these steps.
 */
package com.valrera.iviewerdvr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import tw.com.ixvatia.event.Listener;
import tw.com.ixvatia.event.Source;
import tw.com.ixvatia.event.Subscription;

public class MonthView extends LinearLayout implements Source {
	
	/**
	 * Set by init, not by the constructors. populateDays needs it to build rows and cells.
	 */
	private Context context;
    private RelativeLayout monthIndicator;
	/**
	 * Set in init and rebuilt by every populateDays call.
	 */
	TableLayout dayTable;
	/**
	 * The highlighted day cell. populateDays sets it to today's cell only while it is null, and
	 * MonthDayClickListener swaps it on each tap.
	 */
	TextView selectedDayView;
	private ArrayAdapter hourAdapter;
	private ArrayAdapter minuteAdapter;
	
	/**
	 * Stays null unless package code assigns it. Day taps check for null before calling it.
	 */
	MonthDateListener dateListener;
	
	/**
	 * Filled by addListener. dispatchEvent delivers each event to every entry whose topic matches.
	 */
	protected ArrayList listeners = new ArrayList(); // of Subscription

	/**
	 * setDisplayDate keeps this on day 1, but populateDays steps DATE through the month and leaves
	 * it on the last day.
	 */
	Calendar calendar = Calendar.getInstance(); // 顯示用的日期
	Calendar selectedCalendar = Calendar.getInstance(); //選取到的日期
	/**
	 * One long per hour, where bit n set means minute n is available. It stays null until
	 * setAvailableMinutes, and populateMinutes does nothing while it is null.
	 */
	private long minuteMasks[] = null;
	/**
	 * Set by a day tap, which blocks further taps and navigation. Cleared by setAvailableMinutes,
	 * by hiding the time controls, and by populateDays when the mask is 0.
	 */
	boolean dayPicked = false;
	
	/**
	 * Bit i enables day i+1 of the displayed month, so 0b101 enables days 1 and 3. Days 1 to 31
	 * use bits 0 to 30.
	 */
	public int dayMask = 0;
	
	/**
	 * These listeners hold this view and read and write its package fields directly.
	 */
	private AdapterView.OnItemSelectedListener spinnerListener = new MonthSpinnerListener( this );
	private View.OnClickListener buttonListener = new MonthTimeButtonListener( this );
	private View.OnClickListener navListener = new MonthNavigationListener( this );
	private View.OnClickListener dayListener = new MonthDayClickListener( this );
	
    /**
     * Constructors. The setup of the components is done in init().
     */
	
	public MonthView(final Context context) {
		super(context);
	}
	
	public MonthView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	/**
	 * Rebuilds the grid for calendar's month as up to six rows of seven cells, starting on Sunday.
	 * Leading cells show the previous month's last days and trailing cells count on from 1, both
	 * in dark gray. Only current-month cells get the day background. A set dayMask bit makes a
	 * cell yellow and tappable, and other weekend cells are red. Returns the same table it was
	 * given.
	 */
	View populateDays(final TableLayout tl) {
		tl.removeAllViews();
		int mask_cycle = 0;
		
		// A zero mask means nothing can be picked, so any earlier pick is dropped.
		if(dayMask == 0) dayPicked = false;

		// Needs calendar on day 1, which setDisplayDate ensures. The result is the first weekday,
		// 0 for Sunday through 6 for Saturday, which equals the number of leading filler cells.
		int firstDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		int week_of_year = calendar.get(Calendar.WEEK_OF_YEAR) - 1;

		
		if((firstDay == 0) && (calendar.get(Calendar.MONTH) == Calendar.JANUARY)) //若元旦是星期日
			week_of_year = 1;

		if(week_of_year == 0) {
		}

		
		Calendar lastMonthCal = (Calendar)calendar.clone();
		lastMonthCal.add(Calendar.MONTH, -1);
		// The first filler number. For a month that follows a 31-day month and starts on
		// Wednesday, firstDay is 3 and 31 - 3 + 1 = 29, so the fillers read 29, 30, 31.
		int lastDayOfLastMonth = lastMonthCal.getActualMaximum(Calendar.DAY_OF_MONTH) - firstDay + 1;
		int firstDayOfNextMonth = 1;
		
        // Calendar months are zero-based, so 1 is added: March is shown as 3.
        TextView labelView = (TextView)monthIndicator.findViewById(R.id.month_and_year);
        labelView.setText("" + calendar.get(Calendar.YEAR) + " / " + (calendar.get(Calendar.MONTH)+1));
		
		TableRow tr = new TableRow(context);
		
		LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		
		int day_cycle = 1;
		
		// Stops as soon as every day is placed. A 28-day month starting on Sunday fills exactly
		// four rows, and a 31-day month starting on Saturday needs all six.
		for (int w = 0; w < 6; w++) {
			if (day_cycle > calendar.getActualMaximum(Calendar.DATE))
				break;
			tr = new TableRow(context);
		
			for (int x = 0; x < 7; x++) {
				TextView tv = new TextView(context);
				tv.setLayoutParams(params);
				tv.setBackgroundColor(Color.BLACK);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				tv.setTextColor(Color.DKGRAY);
				tv.setTypeface(null, Typeface.BOLD);
				

				
				// Fillers appear only in the first row before day 1, while day_cycle is still 1.
				if((x < firstDay) && (day_cycle == 1)){
					tv.setText(String.valueOf(lastDayOfLastMonth));
					lastDayOfLastMonth++;
				} else if(day_cycle > calendar.getActualMaximum(Calendar.DATE)){
					tv.setText(String.valueOf(firstDayOfNextMonth));
					firstDayOfNextMonth++;
				} else {
					
					tv.setBackgroundResource(R.drawable.background_normal_days);
					// Moves calendar onto this day so isToday can test it. This is also why
					// calendar ends on the month's last day.
					calendar.set(Calendar.DATE, day_cycle);
					// Today's cell becomes the selection only when none exists yet. It gets no
					// highlight here.
					if(isToday(calendar) && (selectedDayView == null)) {
						selectedDayView = tv;
					}
					day_cycle++;
					tv.setText(String.valueOf(day_cycle-1));
					
					// mask_cycle counts current-month cells from 0, so the 10th of the month tests
					// bit 9.
					if(((dayMask >> mask_cycle) & 0x1) != 0) { // 若有日期可供選擇
						tv.setOnClickListener(dayListener);
						tv.setTextColor(Color.YELLOW);
					}else if(x == 0){ // 若為星期日 則為紅色字体
						tv.setTextColor(Color.RED);
					}else if(x == 6){ // 若為星期六 則為紅色字体
						tv.setTextColor(Color.RED);
					}else{
						tv.setTextColor(Color.WHITE);
					}
					mask_cycle++;
				}
				// Padding is set after any background so the drawable's own padding does not
				// replace it.
				tv.setPadding(0, 8, 0, 8);
				tr.addView(tv);
			}
			tl.addView(tr);
		}
		
		return tl;
	}
	
	/**
	 * Compares year, month and day with the current date in the default time zone. The time of day
	 * is ignored.
	 */
	private boolean isToday(Calendar calendar){
		Calendar todayCal = Calendar.getInstance();
		
		if(calendar.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)){
			if(calendar.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH)){
				if(calendar.get(Calendar.DATE) == todayCal.get(Calendar.DATE)){
					return true;
				}
			}
		}
		return false;
	}
	
    /**
     * Empties the subscription list. finalize calls it.
     */
    private final synchronized void clearListeners() {
        listeners.clear();
    }
    
    /**
     * Refills the minute spinner with the minutes whose bit is set in minuteMasks[hour], so a mask
     * of 0b1001 lists "0" and "3". Before setAvailableMinutes runs, the full 0 to 59 list from
     * init is kept. hour must be a valid index into minuteMasks.
     */
    final void populateMinutes(int hour)
	{
		Spinner s = (Spinner) findViewById(R.id.spinnerMinute);
		if (minuteMasks != null) {
			minuteAdapter.clear();
			// Build up the minute adapter based upon
			// the set bits for the mask for this hour
			for (int index=0;index<60;index++) {
				if ((minuteMasks[hour] & (1L << index)) != 0) {
					minuteAdapter.add(Integer.toString(index));
				}
			}
			// Resets to the first entry because the old position may not exist in the new list.
			s.setSelection(0);
		}
	}

	/**
	 * Writes the spinner hour and minute into selectedCalendar, using 0 for either when nothing is
	 * selected, and zeroes the seconds and milliseconds. The default zone's raw offset is then
	 * added, so 09:30 local time comes back as 09:30 UTC. Any daylight-saving shift is not
	 * included.
	 */
	public long getSelectedTimeMillis()
	{
		Spinner h = (Spinner) findViewById(R.id.spinnerHour);
		Spinner m = (Spinner) findViewById(R.id.spinnerMinute);
		
		// -1 is AdapterView.INVALID_POSITION, which the spinner reports when its adapter is empty.
		if (h.getSelectedItemPosition() == -1) {
			selectedCalendar.set(Calendar.HOUR_OF_DAY, 0);
		} else {
			int hour = Integer.valueOf((String) h.getSelectedItem()).intValue();
			selectedCalendar.set(Calendar.HOUR_OF_DAY, hour);			
		}
		if (m.getSelectedItemPosition() == -1) {
			selectedCalendar.set(Calendar.MINUTE, 0);
		} else {
			int minute = Integer.valueOf((String) m.getSelectedItem()).intValue();
			selectedCalendar.set(Calendar.MINUTE, minute);			
		}
		
		selectedCalendar.set(Calendar.SECOND, 0);
		selectedCalendar.set(Calendar.MILLISECOND, 0);
		return selectedCalendar.getTimeInMillis() + selectedCalendar.getTimeZone().getRawOffset();
	}
	
	/**
     * Modify which days are enabled (clickable) on the
     * month view.
     * @param mask A bit-mask, where 1 means enabled, 0 means not enabled.
     */
	public void setDayMask(int mask)
	{
		dayMask = mask;
		// Puts calendar back on day 1 before redrawing, because an earlier populateDays left it on
		// the month's last day.
		setDisplayDate(calendar.getTime());
		populateDays(dayTable);
	}
    
	/**
     * Initialize the layout of this control, setting up all of the different
     * components needed.
     * @param ctx
     */
	
	public void init(final Context ctx) {
		context = ctx;
        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.month_view, this );
        
        // The month indicator holds both navigation buttons. Their tags decide the direction in
        // MonthNavigationListener.
        monthIndicator = (RelativeLayout)findViewById(R.id.month_indicator);
        
        ((ImageButton)monthIndicator.findViewById(R.id.last_month)).setOnClickListener(navListener);
        ((ImageButton)monthIndicator.findViewById(R.id.next_month)).setOnClickListener(navListener);
        
        // Starts on day 1 of the current month. No grid is drawn until setDayMask or navigation
        // calls populateDays.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        
        dayTable= (TableLayout)findViewById(R.id.dayview);
		// The minute spinner starts with all 60 minutes until setAvailableMinutes narrows it.
		minuteAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
		
		for (int idx=0;idx<60;idx++) {
			minuteAdapter.add(Integer.toString(idx));
		}
		Spinner s = (Spinner) findViewById(R.id.spinnerMinute);
		minuteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(minuteAdapter);
		
		hourAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
		for (int idx=0;idx<24;idx++) {
			hourAdapter.add(Integer.toString(idx));
		}
		s = (Spinner) findViewById(R.id.spinnerHour);
		hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(hourAdapter);
		
		// Only the hour spinner gets a selection listener, because choosing an hour refills the
		// minutes.
		s.setOnItemSelectedListener(spinnerListener);
    
		Button btn = (Button)findViewById(R.id.btnOK);
		// OK and Cancel share one listener, which reports the pressed button's text.
		btn.setOnClickListener(buttonListener);
		btn = (Button)findViewById(R.id.btnCancel);
		btn.setOnClickListener(buttonListener);
		
		// Hides the time controls, which also clears dayPicked.
		setTimeControlsVisible(false);
	}

    /**
     * Posts an event to the listeners subscribed to the topic
     */
	public void dispatchEvent(final String topic, final Object o) {
		// Delivers synchronously on the caller's thread, in subscription order. A
		// NoSuchElementException is swallowed for that entry, but any other exception from deliver
		// propagates and the remaining subscribers get nothing.
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			try {
				Subscription s = (Subscription) i.next();
				if (s.matchesTopic(topic)) {
					s.deliver(this, topic, o);
				}
			} catch (NoSuchElementException e2) {
				// Do nothing
			}
		}
	}

	 /**
     * Updates the view to use this date for the display. 
     * @param d Set the day on the screen to this date.
     */
	public void setDisplayDate(final Date d)
	{		
		// Day is forced to 1 because populateDays takes the number of leading filler cells from
		// calendar's weekday.
		calendar.setTime(d);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
	}
	
	 /**
     * Add an event listener for the given topic
     * @param listener
     */
	public void addListener(final Listener listener, final String topic) {
        // Duplicates are allowed, so adding the same listener and topic twice delivers each event
        // twice.
        Subscription subscription = new Subscription(listener, topic);
		listeners.add(subscription);
	}
	
	 /**
     * Set the visibility of the other controls which allow selecting a time
     * @param isVisible Make the controls visible or not
     */
	public void setTimeControlsVisible(boolean isVisible)
	{
		// Hides the hour and minute spinners, the OK button and the time label, but not Cancel.
		// INVISIBLE keeps their space in the layout. Hiding also clears dayPicked, so taps and
		// navigation work again.
		Spinner hourSpinner = (Spinner) findViewById(R.id.spinnerHour);
		Spinner minuteSpinner = (Spinner) findViewById(R.id.spinnerMinute);
		Button okButton = (Button) findViewById(R.id.btnOK);
		TextView timeLabel = (TextView) findViewById(R.id.textView1);
		if (isVisible) {
			hourSpinner.setVisibility(VISIBLE);
			minuteSpinner.setVisibility(VISIBLE);
			okButton.setVisibility(VISIBLE);
			timeLabel.setVisibility(VISIBLE);
		} else {
			hourSpinner.setVisibility(INVISIBLE);
			minuteSpinner.setVisibility(INVISIBLE);
			okButton.setVisibility(INVISIBLE);
			timeLabel.setVisibility(INVISIBLE);
			dayPicked = false;
		}
	}
	
	/**
	 * masks[i] is the minute mask for hour i. Only hours with at least one bit set go into the
	 * hour spinner, and the minutes of the first such hour are filled. For example, masks with
	 * bits only at 8 and 14 list "8" and "14" and show hour 8's minutes. If every mask is 0, both
	 * spinners end up empty.
	 */
	public void setAvailableMinutes(long[] masks)
	{
		setTimeControlsVisible(true);
		int selectedHour = 0;
		Spinner s = (Spinner) findViewById(R.id.spinnerHour);
		minuteMasks = masks;
		hourAdapter.clear();
		// Build up the hour adapter from the hours
		// whose mask has any minute set
		for (int index=0;index<masks.length;index++) {
			if (masks[index] != 0) {
				hourAdapter.add(Integer.toString(index));
				// Remembers the first listed hour, which matches spinner position 0.
				if (hourAdapter.getCount() == 1) selectedHour = index;
			}
		}
		s.setSelection(0);
		populateMinutes(selectedHour);
		// Clears dayPicked so another day can be tapped while the time controls are shown.
		dayPicked = false;
	}
	
    /**
     * Remove this specific listener from the topic's events
     * @param listener
     */
	public void removeListener(final Listener listener, final String topic) {
        // Matching uses Subscription.equals against the stored entries. ArrayList.remove drops
        // only the first equal entry.
        Subscription subscription = new Subscription(listener, topic);
        listeners.remove(subscription);
	}
    
	/**
	 * Cleanup - just free up the resources we allocated
	 */
	@Override
	protected void finalize() {
		clearListeners();
	}
}
