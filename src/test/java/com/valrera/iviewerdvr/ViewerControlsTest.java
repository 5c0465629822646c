package com.valrera.iviewerdvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * The viewer's controls run the way a user runs them, against the DVR stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerControlsTest {

	private ViewerTestSupport support;
	private DecoderActivity activity;

	@Before
	public void setUp() throws Exception {
		support = new ViewerTestSupport();
	}

	@After
	public void tearDown() {
		support.tearDown();
	}

	private void login() throws Exception {
		activity = support.login(0);
	}

	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static int icon(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	private static List<String> menu(DecoderActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	private void tap(float x, float y, long at) {
		activity.onTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.onTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Presses (down) or releases (up) a view with one finger at x, y of the view. */
	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static void press(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		touch(v, MotionEvent.ACTION_UP, 1, 1);
	}

	// 14: a tap shows the relay bar, a press on relay 2 switches it on at the DVR, the icons follow
	@Test
	public void relayPressTogglesTheDvrRelayAndTheIcons() throws Exception {
		login();
		tap(160, 235, SystemClock.uptimeMillis());
		idle(500);
		ImageButton[] relays = activity.toolBar.relayButtons;
		assertTrue(relays[1].isShown());
		relays[1].performClick();
		assertTrue(ViewerTestSupport.waitFor(() -> icon(relays[1]) == R.drawable.relayon, 10));
		assertEquals(0x3, support.dvr.relayStates);
		assertEquals(R.drawable.relayon, icon(relays[0]));
		assertEquals(R.drawable.relaydisable, icon(relays[2]));
		assertEquals(R.drawable.relaydisable, icon(relays[3]));
	}

	// 15: full screen on channel 1 (the one with PTZ), menu PTZ, joystick up, zoom in, iris open, preset 5 go
	@Test
	public void ptzControlsSendCommandsForTheShownChannel() throws Exception {
		login();
		long t = SystemClock.uptimeMillis();
		tap(80, 150, t);
		tap(80, 150, t + 100);
		idle(100);
		assertTrue(activity.decoder.singleView);
		assertTrue(menu(activity).contains("PTZ"));
		shadowOf(activity).clickMenuItem(3);
		idle(100);
		CHMDVRToolBar bar = activity.toolBar;
		assertTrue(bar.isJoystickVisible());
		touch(bar.joystick, MotionEvent.ACTION_DOWN, bar.joystick.getWidth() / 2, 1);
		touch(bar.joystick, MotionEvent.ACTION_UP, bar.joystick.getWidth() / 2, 1);
		press(bar.ptzMoveButtons[3]);
		press(bar.ptzIrisButtons[0]);
		bar.presetSpinner.setSelection(5);
		idle(100);
		press(bar.ptzIrisButtons[3]);
		assertTrue(ViewerTestSupport.waitFor(() -> support.dvr.ptzCommands.size() == 8, 10));
		assertEquals(Arrays.asList("0/11/0/1", "0/11/0/0", "0/0/0/1", "0/0/0/0", "0/4/0/1", "0/4/0/0", "0/8/5/1", "0/8/5/0"),
				support.dvr.ptzCommands);
	}

	// 16: holding the talk button sends microphone frames once the DVR grants talk; release stops them
	@Test
	public void holdingTheTalkButtonSendsAudioToTheDvr() throws Exception {
		login();
		ImageButton talk = activity.toolBar.relayButtons[6];
		touch(talk, MotionEvent.ACTION_DOWN, 1, 1);
		assertTrue(ViewerTestSupport.waitFor(() -> support.dvr.talkFrames > 5, 10));
		assertTrue(activity.decoder.showOverlay);
		touch(talk, MotionEvent.ACTION_UP, 1, 1);
		assertFalse(activity.decoder.showOverlay);
		Thread.sleep(500);	// what was already on its way
		int sent = support.dvr.talkFrames;
		Thread.sleep(500);
		assertEquals(sent, support.dvr.talkFrames);
	}

	/** Playback → today (it has recordings) → its first recorded minute → OK; returns that time. */
	private long playFromToday() throws Exception {
		assertTrue(menu(activity).contains("Playback"));
		shadowOf(activity).clickMenuItem(4);
		MonthView month = activity.monthView;
		assertTrue(ViewerTestSupport.waitFor(() -> month.dayMask != 0, 10));
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		assertTrue((month.dayMask >> (today - 1) & 1) != 0);
		long[][] minutes = new long[1][];
		activity.dvrClient.addListener((source, topic, payload) -> minutes[0] = (long[]) payload, "35DL");
		dayCell(month, today).performClick();
		View ok = month.findViewById(R.id.btnOK);
		assertTrue(ViewerTestSupport.waitFor(() -> ok.getVisibility() == View.VISIBLE, 10));
		long from = month.getSelectedTimeMillis() / 1000;
		// the time offered is a recorded minute of the hour shown (the day has several such hours)
		Calendar chosen = Calendar.getInstance();
		chosen.setTimeInMillis(from * 1000);
		assertTrue((minutes[0][chosen.get(Calendar.HOUR_OF_DAY)] >> chosen.get(Calendar.MINUTE) & 1) != 0);
		ok.performClick();
		assertTrue(ViewerTestSupport.waitFor(() -> support.dvr.playbackOps.contains("0@" + from), 10));
		return from;
	}

	// 18: played from the chosen time; each toolbar operation sent with the pacing it sets; stop
	// returns to live view. Each button is pressed from a mode in which it restarts playback, so
	// it sends its operation with a start time, a form the decoder's requests for more never take.
	@Test
	public void playbackFromAChosenTimeThenStopReturnsToLive() throws Exception {
		login();
		long from = playFromToday();
		assertTrue(ViewerTestSupport.waitFor(() -> activity.decoder.getFrameSeq() >= from, 10));
		assertEquals(0, activity.decoder.syncMode);
		ImageButton[] buttons = activity.toolBar.topButtons;
		int[] syncModes = new int[5];
		buttons[0].performClick();	// fast reverse
		syncModes[0] = activity.decoder.syncMode;
		buttons[5].performClick();	// fast forward
		syncModes[1] = activity.decoder.syncMode;
		buttons[4].performClick();	// step forward
		syncModes[2] = activity.decoder.syncMode;
		buttons[1].performClick();	// step back
		syncModes[3] = activity.decoder.syncMode;
		buttons[3].performClick();	// play
		syncModes[4] = activity.decoder.syncMode;
		assertEquals("[1, 1, 2, 0, 0]", Arrays.toString(syncModes));
		buttons[2].performClick();	// stop
		assertTrue(ViewerTestSupport.waitFor(() -> support.dvr.lastVideoMask == 0x000F0000, 10));
		List<String> received = new ArrayList<String>(support.dvr.playbackOps);
		assertEquals("[6, 12, 0, 4, 0]", restarts(received.subList(received.indexOf("0@" + from) + 1, received.size())).toString());
		assertFalse(activity.decoder.prebufferEnabled);
		long now = System.currentTimeMillis() / 1000;
		assertTrue(ViewerTestSupport.waitFor(() -> activity.decoder.getFrameSeq() >= now, 10));
	}

	/** The operations sent with a start time (only buttons send them), without the time. */
	private static List<String> restarts(List<String> received) {
		List<String> ops = new ArrayList<String>();
		for (String op : received)
			if (op.contains("@"))
				ops.add(op.replaceAll("@.*", ""));
		return ops;
	}

	private static View dayCell(MonthView month, int day) {
		for (int r = 0; r < month.dayTable.getChildCount(); r++) {
			TableRow row = (TableRow) month.dayTable.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				TextView cell = (TextView) row.getChildAt(c);
				if (cell.hasOnClickListeners() && cell.getText().toString().equals(String.valueOf(day)))
					return cell;
			}
		}
		return null;
	}

	// 19: DVR settings → motion: the DVR's settings shown; one changed and saved, read back after refresh
	@Test
	public void motionAndSensorSettingsAreSavedAndReadBack() throws Exception {
		login();
		assertTrue(menu(activity).contains("DVR settings"));
		shadowOf(activity).clickMenuItem(8);
		idle(100);
		activity.settingsView.findViewById(R.id.motion_setup).performClick();
		CheckBox ch1 = (CheckBox) activity.motionSettingView.findViewById(R.id.motion_setting_ch1);
		CheckBox ch2 = (CheckBox) activity.motionSettingView.findViewById(R.id.motion_setting_ch2);
		assertTrue(ViewerTestSupport.waitFor(() -> ch1.isChecked(), 10));	// motion=0x5
		assertEquals("Gate", ch1.getText().toString());
		assertFalse(ch2.isChecked());
		ch2.performClick();
		activity.motionSettingView.findViewById(R.id.motion_setting_save).performClick();
		assertTrue(ViewerTestSupport.waitFor(() -> support.dvr.settingsBlocks.get(2704)[1] == 1, 10));

		activity.motionSettingView.findViewById(R.id.motion_setting_cancel).performClick();
		activity.settingsView.findViewById(R.id.sensor_setup).performClick();
		CheckBox sensor1 = (CheckBox) activity.sensorSettingView.findViewById(R.id.sensor_setting_ch1);
		CheckBox sensor2 = (CheckBox) activity.sensorSettingView.findViewById(R.id.sensor_setting_ch2);
		assertTrue(sensor2.isChecked());	// sensor=0x2
		sensor1.performClick();
		activity.sensorSettingView.findViewById(R.id.sensor_setting_save).performClick();
		assertTrue(ViewerTestSupport.waitFor(() -> support.dvr.settingsBlocks.get(2723)[0] == 3, 10));

		activity.dvrClient.motionSettings[1] = 0;	// forget, to see it come back from the DVR
		activity.sensorSettingView.findViewById(R.id.security_hw_setting_refresh).performClick();
		assertTrue(ViewerTestSupport.waitFor(() -> activity.dvrClient.motionSettings[1] == 1, 10));
		idle(100);
		assertTrue(((CheckBox) activity.motionSettingView.findViewById(R.id.motion_setting_ch2)).isChecked());
		assertTrue(sensor1.isChecked());

		// the DVR gone while a page is up: the viewer closes, and Save and Return send nothing
		support.dvr.stop();
		assertTrue(ViewerTestSupport.waitFor(() -> activity.isFinishing(), 10));
		activity.sensorSettingView.findViewById(R.id.sensor_setting_cancel).performClick();
		activity.settingsView.findViewById(R.id.motion_setup).performClick();
		activity.motionSettingView.findViewById(R.id.motion_setting_save).performClick();
		activity.motionSettingView.findViewById(R.id.motion_setting_cancel).performClick();
		activity.settingsView.findViewById(R.id.setting_view_return).performClick();
		assertEquals(activity.settingsView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
	}

	// Rules the controls rest on

	// The menu offers Playback (PBP1), DVR settings (build >= 71 with PESP1) and PTZ (RP04 of the
	// full-screen channel) only where the DVR has them; relays not enabled (RP02) stay disabled.
	@Test
	public void menuAndRelaysOfferOnlyWhatTheDvrHas() throws Exception {
		support.settings.setProperty("firmware", "3.5.0.70");
		support.settings.setProperty("param.PBP1", "0");
		support.settings.setProperty("param.RP02", "0x1");
		login();
		assertEquals("[HQ/LQ, Sound mode, 4CH]", menu(activity).toString());
		long t = SystemClock.uptimeMillis();
		tap(240, 150, t);	// channel 2: no PTZ
		tap(240, 150, t + 100);
		idle(100);
		assertEquals(1, activity.decoder.currentChannel.intValue());
		assertFalse(menu(activity).contains("PTZ"));
		ImageButton[] relays = activity.toolBar.relayButtons;
		assertEquals(R.drawable.relayoff, icon(relays[0]));
		assertEquals(R.drawable.relaydisable, icon(relays[1]));
		relays[1].performClick();
		relays[0].performClick();
		assertTrue(ViewerTestSupport.waitFor(() -> icon(relays[0]) == R.drawable.relayoff && support.dvr.relayStates == 0, 10));
	}

	// Pressed again, fast reverse and fast play go one speed up, and fast play after fast reverse
	// restarts at speed 1 (12); a second step goes on with the short form (forward step 1 paced one
	// picture per request, back step 4). The decoder's requests for more repeat the toolbar's state
	// (6, 7, 12, 13 here) and may come at any moment: each check holds wherever they fall.
	@Test
	public void repeatedPlaybackButtonsStepOn() throws Exception {
		login();
		playFromToday();
		ImageButton[] buttons = activity.toolBar.topButtons;
		int start = support.dvr.playbackOps.size();
		buttons[0].performClick();
		buttons[0].performClick();
		buttons[5].performClick();
		buttons[5].performClick();
		buttons[4].performClick();
		buttons[4].performClick();
		assertEquals(2, activity.decoder.syncMode);
		buttons[1].performClick();
		buttons[1].performClick();
		assertEquals(0, activity.decoder.syncMode);
		List<String> sent = new ArrayList<String>();
		assertTrue(ViewerTestSupport.waitFor(() -> {
			sent.clear();
			List<String> received = new ArrayList<String>(support.dvr.playbackOps);
			for (String op : received.subList(start, received.size()))
				if (!op.equals("stop"))
					sent.add(op.replaceAll("@.*", "@"));
			return sent.lastIndexOf("4") > sent.indexOf("4@") && sent.indexOf("4@") >= 0;
		}, 10));
		assertEquals("[6, 12, 0, 4]", restarts(sent).toString());
		assertTrue(sent.indexOf("6@") < sent.indexOf("7") && sent.indexOf("7") < sent.indexOf("12@"));
		assertTrue(sent.indexOf("12@") < sent.indexOf("13") && sent.indexOf("13") < sent.indexOf("0@"));
		assertTrue(sent.indexOf("0@") < sent.indexOf("1") && sent.indexOf("1") < sent.indexOf("4@"));
	}

	// Cancel in the time picker goes back to live view and the DVR streams live again.
	@Test
	public void cancelInTheTimePickerReturnsToLiveView() throws Exception {
		login();
		shadowOf(activity).clickMenuItem(4);
		MonthView month = activity.monthView;
		assertTrue(ViewerTestSupport.waitFor(() -> month.dayMask != 0, 10));
		dayCell(month, Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).performClick();
		View cancel = month.findViewById(R.id.btnCancel);
		assertTrue(ViewerTestSupport.waitFor(() -> month.findViewById(R.id.btnOK).getVisibility() == View.VISIBLE, 10));
		long now = System.currentTimeMillis() / 1000;
		cancel.performClick();
		assertEquals(activity.toolBar, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(ViewerTestSupport.waitFor(() -> activity.decoder.getFrameSeq() >= now, 10));
		assertTrue(support.dvr.playbackOps.isEmpty());
	}
}
