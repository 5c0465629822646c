/*
 * Edits a single notification filter. It decodes a little-endian block from the intent extras into
 * two 24-hour time pickers, seven weekday toggles and sixteen rows of channel checkboxes. On OK it
 * packs the controls back into 20 bytes and returns them with the unchanged FilterIndex. The
 * date/time word keeps the start hour in bits 0-4, the start minute in bits 5-10, the end hour in
 * bits 11-15, the end minute in bits 16-21 and the weekdays in bits 22-28. onTimeChanged keeps the
 * end time no earlier than the start time.
 */
package com.valrera.iviewerdvr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DvrNotifyConfigActivity extends Activity implements Button.OnClickListener, TimePicker.OnTimeChangedListener
{
	/**
	 * Current on/off state of each weekday label. onCreate overwrites the defaults from the
	 * incoming word, and onClick toggles them.
	 */
	boolean[] weekDaysEnabled = new boolean[] { true, true, true, true, true, true, true };
	/**
	 * Taken from the caller and returned unchanged, so the caller knows which filter was edited.
	 */
	int filterIndex = 0;

	@Override
	public void onClick(View v)
	{
		// Every click other than OK is treated as a weekday label and matched by resource name
		// below.
		if (v.getId() == R.id.btnOK)
		{
			Intent resultIntent = new Intent();
			Bundle resultBundle = new Bundle();

			int filterEventTriggerChannelMotion = 0;
			int filterEventTriggerChannelVideoLoss = 0;
			int filterEventTriggerChannelSensor = 0;
			int filterDateTime = 0;
			// Week days are stored in bits 22..28
			for (int i = 0; i < 7; i++)
			{
				if (weekDaysEnabled[i])
				{
					filterDateTime |= (1 << (i + 22));
				}
			}

			TimePicker timeStart = (TimePicker) findViewById(R.id.timePickerStart);
			TimePicker timeEnd = (TimePicker) findViewById(R.id.timePickerEnd);
			// Example: start 08:30 and end 17:45 give 8 | 30<<5 = 968 and (17 | 45<<5) << 11 =
			// 2983936, which combine to 2984904.
			filterDateTime |= ((timeStart.getCurrentHour() & 0x1f) | ((timeStart.getCurrentMinute() & 0x3f) << 5)) | (((timeEnd.getCurrentHour() & 0x1f) | ((timeEnd.getCurrentMinute() & 0x3f) << 5)) << 11);
			for (int i = 0; i < 16; i++)
			{
				// The layout must define all sixteen ids for each kind, otherwise getIdentifier
				// yields 0 and the cast checkbox is null.
				CheckBox checkBoxMotion = (CheckBox) findViewById(getResources().getIdentifier("checkBoxMotionCH" + (i + 1), "id", "com.valrera.iviewerdvr"));
				CheckBox checkBoxVideoLoss = (CheckBox) findViewById(getResources().getIdentifier("checkBoxVideoLossCH" + (i + 1), "id", "com.valrera.iviewerdvr"));
				CheckBox checkBoxSensor = (CheckBox) findViewById(getResources().getIdentifier("checkBoxSensorCH" + (i + 1), "id", "com.valrera.iviewerdvr"));

				if (checkBoxMotion.isChecked())
				{
					// Bit i stands for channel i+1, so checking channel 3 sets bit 2 (value 4).
					filterEventTriggerChannelMotion |= (1 << i);
				}
				if (checkBoxVideoLoss.isChecked())
				{
					filterEventTriggerChannelVideoLoss |= (1 << i);
				}
				if (checkBoxSensor.isChecked())
				{
					filterEventTriggerChannelSensor |= (1 << i);
				}
			}
			// Five ints make 20 bytes. The fifth is written as 0, so any reserved value the caller
			// passed in is not returned.
			byte[] filterData = new byte[20];
			ByteBuffer bbData = ByteBuffer.wrap(filterData);
			bbData.order(ByteOrder.LITTLE_ENDIAN);
			bbData.putInt(filterDateTime);
			bbData.putInt(filterEventTriggerChannelMotion);
			bbData.putInt(filterEventTriggerChannelVideoLoss);
			bbData.putInt(filterEventTriggerChannelSensor);
			bbData.putInt(0);

			resultBundle.putByteArray("FilterData", filterData);
			resultBundle.putInt("FilterIndex", filterIndex);

			resultIntent.putExtras(resultBundle);
			// The result must be set before finish() for the caller's onActivityResult to receive
			// it.
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
		else
		{
			for (int i = 0; i < 7; i++)
			{
				if (getResources().getIdentifier("weekDay" + (i + 1), "id", "com.valrera.iviewerdvr") == v.getId())
				{
					weekDaysEnabled[i] = !weekDaysEnabled[i];
					if (weekDaysEnabled[i])
					{
						((TextView) v).setBackgroundResource(R.drawable.background_checkbox_checked);
					}
					else
					{
						((TextView) v).setBackgroundDrawable(null);
					}
				}
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvr_pushnotify_setting_view);

		Bundle extras = getIntent().getExtras();
		// The extras must contain FilterData with at least 16 bytes. Only the first four ints are
		// read, and the fifth is ignored.
		filterIndex = extras.getInt("FilterIndex");
		byte[] filterData = extras.getByteArray("FilterData");
		ByteBuffer bbData = ByteBuffer.wrap(filterData);
		bbData.order(ByteOrder.LITTLE_ENDIAN);
		int filterDateTime = bbData.getInt();
		int filterEventTriggerChannelMotion = bbData.getInt();
		int filterEventTriggerChannelVideoLoss = bbData.getInt();
		int filterEventTriggerChannelSensor = bbData.getInt();

		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		TimePicker timeStart = (TimePicker) findViewById(R.id.timePickerStart);
		timeStart.setIs24HourView(true);
		// Decodes the same bit fields that onClick packs. Hours are masked to 5 bits and minutes
		// to 6 bits.
		timeStart.setCurrentHour(filterDateTime & 0x1f);
		timeStart.setCurrentMinute((filterDateTime >> 5) & 0x3f);
		timeStart.setOnTimeChangedListener(this);
		TimePicker timeEnd = (TimePicker) findViewById(R.id.timePickerEnd);
		timeEnd.setIs24HourView(true);
		timeEnd.setCurrentHour((filterDateTime >> 11) & 0x1f);
		timeEnd.setCurrentMinute((filterDateTime >> 16) & 0x3f);
		timeEnd.setOnTimeChangedListener(this);

		for (int i = 0; i < 7; i++)
		{
			TextView weekDay = (TextView) findViewById(getResources().getIdentifier("weekDay" + (i + 1), "id", "com.valrera.iviewerdvr"));
			weekDay.setOnClickListener(this);
			// Bit 22+i marks weekday i+1 enabled. The background and the boolean are set together
			// so the display and the encoded state agree.
			if (((filterDateTime >> (i + 22)) & 1) == 1)
			{
				weekDay.setBackgroundResource(R.drawable.background_checkbox_checked);
				weekDaysEnabled[i] = true;
			}
			else
			{
				weekDay.setBackgroundDrawable(null);
				weekDaysEnabled[i] = false;
			}
		}

		// Required: its length decides how many channel rows are shown.
		String[] title = extras.getStringArray("title");

		for (int i = 0; i < 16; i++)
		{
			TextView chName = (TextView) findViewById(getResources().getIdentifier("textViewCH" + (i + 1), "id", "com.valrera.iviewerdvr"));
			CheckBox checkBoxMotion = (CheckBox) findViewById(getResources().getIdentifier("checkBoxMotionCH" + (i + 1), "id", "com.valrera.iviewerdvr"));
			CheckBox checkBoxVideoLoss = (CheckBox) findViewById(getResources().getIdentifier("checkBoxVideoLossCH" + (i + 1), "id", "com.valrera.iviewerdvr"));
			CheckBox checkBoxSensor = (CheckBox) findViewById(getResources().getIdentifier("checkBoxSensorCH" + (i + 1), "id", "com.valrera.iviewerdvr"));

			if (((filterEventTriggerChannelMotion >> i) & 1) == 0)
			{
				checkBoxMotion.setChecked(false);
			}
			else
			{
				checkBoxMotion.setChecked(true);
			}
			if (((filterEventTriggerChannelVideoLoss >> i) & 1) == 0)
			{
				checkBoxVideoLoss.setChecked(false);
			}
			else
			{
				checkBoxVideoLoss.setChecked(true);
			}
			if (((filterEventTriggerChannelSensor >> i) & 1) == 0)
			{
				checkBoxSensor.setChecked(false);
			}
			else
			{
				checkBoxSensor.setChecked(true);
			}
			// Rows at or beyond title.length are hidden. Their checkboxes are still read on OK, so
			// their bits keep the values loaded above. With 4 titles, rows 5-16 are hidden.
			if (i < title.length)
			{
				chName.setText(title[i]);
			}
			else
			{
				LinearLayout ll = (LinearLayout) findViewById(getResources().getIdentifier("linearLayoutCH" + (i + 1), "id", "com.valrera.iviewerdvr"));
				ll.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStart()
	{
		// Clears modeAutoConnect on every start. commit() writes synchronously before
		// super.onStart.
		SharedPreferences settings = getSharedPreferences("ClientParameter", MODE_PRIVATE);
		settings.edit().putBoolean("modeAutoConnect", false).commit();
		super.onStart();
	}

	@Override
	public void onTimeChanged(TimePicker timeView, int hours, int minute)
	{
		// Called for either picker. If the start is later than the end, the end is moved up to the
		// start. Example: start 10:15 with end 09:00 becomes end 10:15; start 10:15 with end 10:05
		// sets only the end minute to 15.
		TimePicker timeStart = (TimePicker) findViewById(R.id.timePickerStart);
		TimePicker timeEnd = (TimePicker) findViewById(R.id.timePickerEnd);
		if (timeStart.getCurrentHour() > timeEnd.getCurrentHour())
		{
			timeEnd.setCurrentHour(timeStart.getCurrentHour());
			timeEnd.setCurrentMinute(timeStart.getCurrentMinute());
		}
		else if (timeStart.getCurrentHour() == timeEnd.getCurrentHour())
		{
			if (timeStart.getCurrentMinute() > timeEnd.getCurrentMinute())
			{
				timeEnd.setCurrentMinute(timeStart.getCurrentMinute());
			}
		}
	}
}
