package com.valrera.iviewerdvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gcm.GCMRegistrar;

import dvrstandin.DvrStandIn;
import tw.com.ixvatia.packet.DvrInfoDatabase;

/**
 * Push notifications and the message centre with the DVR stand-in on 127.0.0.1 and
 * the GCM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	/**
	 * Key stored with the DVR and sent in pushes; %08X formats it as 1234ABCD, and that text plus
	 * MAC is the device string the server uses to index pushStates and pushFilters.
	 */
	static final int KEY = 0x1234ABCD;
	static final String MAC = "02:00:00:00:00:00"; // the wifi MAC Robolectric reports
	/**
	 * Loaded from stubs/dvr/dvr.properties before each test; it configures DvrStandIn and supplies
	 * the user and password that storeDvr saves.
	 */
	private final Properties settings = new Properties();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Stays null in tests that never call startDvr, which is why stop checks it before stopping.
	 */
	private DvrStandIn dvr;
	/**
	 * The port returned by dvr.start(0); storeDvr and push write it as decimal text.
	 */
	private int port;
	/**
	 * Every activity started through start, kept so stop can pause, stop and destroy it.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void loadSettings() throws Exception {
		try (FileInputStream file = new FileInputStream("stubs/dvr/dvr.properties")) {
			settings.load(file);
		}
	}

	@After
	public void stop() {
		// The catch lets one controller that cannot be torn down fail quietly without skipping the
		// others or the server stop below.
		for (ActivityController<?> c : controllers) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
		if (dvr != null)
			dvr.stop();
	}

	private void startDvr() throws Exception {
		// A new server is built from the current settings, so property changes made before this
		// call take effect.
		dvr = new DvrStandIn(settings);
		port = dvr.start(0);
	}

	private long storeDvr(int key) {
		DvrInfoDatabase db = new DvrInfoDatabase(context);
		// The DVR points at the local server's address and port, with credentials taken from
		// settings.
		long id = db.insertDvr("Stand-in", "127.0.0.1", String.valueOf(port), settings.getProperty("user"),
				settings.getProperty("password"), 0, key, 0, 0);
		db.close();
		return id;
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, so its list and menus exist
		// as soon as this returns.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controllers.add(c);
		return c.get();
	}

	/**
	 * Returns a boolean rather than throwing, so each caller wraps it in assertTrue and a timeout
	 * shows up as a failed assertion.
	 */
	private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		return ViewerTestSupport.waitFor(done, 15);
	}

	private static View row(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// populateItems lays out the adapter's items, so getChildAt finds rows that have not been
		// drawn.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the push toggle on the first row of the DVR list, which is the only DVR these tests
	 * store.
	 */
	private static boolean pushShown(ADvrViewerActivity activity) {
		return ((ToggleButton) row(activity, R.id.dvrListView, 0).findViewById(R.id.pushnotifyButton)).isChecked();
	}

	private static void clickPush(ADvrViewerActivity activity) {
		row(activity, R.id.dvrListView, 0).findViewById(R.id.pushnotifyButton).performClick();
	}

	/**
	 * Opens a fresh database connection on each call, so the value comes from what was committed
	 * rather than from an activity's cached state.
	 */
	private int dvrColumn(long id, String column) {
		DvrInfoDatabase db = new DvrInfoDatabase(context);
		Cursor c = db.getDvrById(id);
		int value = c.getInt(c.getColumnIndex(column));
		c.close();
		db.close();
		return value;
	}

	/** The row's toggle, first before a registration id exists, then on, off, and with the DVR gone. */
	@Test
	public void pushToggleRegistersAtTheDvr() throws Exception {
		startDvr();
		long id = storeDvr(KEY);
		// The active network is saved and then cleared, so the first click happens with no network
		// and no registration id.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ADvrViewerActivity activity = start(ADvrViewerActivity.class, new Intent(context, ADvrViewerActivity.class));

		clickPush(activity);
		shadowOf(Looper.getMainLooper()).idle();
		// With no registration id, the click shows Need_Register_ID and the toggle stays off.
		assertEquals(context.getString(R.string.Need_Register_ID), ShadowToast.getTextOfLatestToast());
		assertFalse(pushShown(activity));

		// Restoring the network lets the click start the GCM registration service, whose intent
		// must carry the id that GCMRegistrar reports.
		shadowOf(cm).setActiveNetworkInfo(network);
		clickPush(activity);
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMRegistrar.getRegistrationId(context), registration.getStringExtra("registration_id"));
		assertTrue(waitFor(() -> pushShown(activity)));
		assertEquals("Stand-in", text(row(activity, R.id.dvrListView, 0), R.id.dvrTitle));
		// After the click turns push on, the server holds state 2 for device 1234ABCD plus MAC;
		// the next click turns it off and leaves state 3.
		assertEquals(Integer.valueOf(2), dvr.pushStates.get(String.format("%08X", KEY) + MAC));
		assertEquals(1, dvrColumn(id, "PushNotify"));
		assertEquals(1, dvrColumn(id, "SyncStatus"));

		clickPush(activity);
		assertTrue(waitFor(() -> !pushShown(activity)));
		assertEquals(Integer.valueOf(3), dvr.pushStates.get(String.format("%08X", KEY) + MAC));

		// Once the server is down, the registration call fails, so the toggle returns to off and
		// PushNotify is written back as 0.
		dvr.stop();
		clickPush(activity);
		assertTrue(waitFor(() -> context.getString(R.string.Register_Dvr_Pushnotify_Fail).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(pushShown(activity));
		assertEquals(0, dvrColumn(id, "PushNotify"));
	}

	/** Menu Edit notify config, one filter edited and one disabled, the result stored and sent to the DVR. */
	@Test
	public void notifyFilterIsEditedAndSentToTheDvr() throws Exception {
		startDvr();
		long id = storeDvr(KEY);
		ADvrViewerActivity activity = start(ADvrViewerActivity.class, new Intent(context, ADvrViewerActivity.class));
		ListView dvrList = (ListView) activity.findViewById(R.id.dvrListView);
		shadowOf(dvrList).populateItems();
		shadowOf(dvrList).performItemClick(0);
		// Menu item 5 asks the DVR for its channel titles and then starts the filter list for a
		// result; the four titles come from the server.
		shadowOf(activity).clickMenuItem(5);
		assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
		ShadowActivity.IntentForResult toFilters = shadowOf(activity).getNextStartedActivityForResult();
		assertArrayEquals(new String[] { "Gate", "Yard", "Hall", "Garage" }, toFilters.intent.getStringArrayExtra("title"));

		DvrNotifyFilterListActivity filters = start(DvrNotifyFilterListActivity.class, toFilters.intent);
		// Each click of menu item 3 adds a filter row, so two rows exist here, and the new row 1
		// shows the default all-day span.
		shadowOf(filters).clickMenuItem(3);
		shadowOf(filters).clickMenuItem(3);
		assertEquals("00 : 00 - 23 : 59", text(row(filters, R.id.filterListview, 1), R.id.dvrPushnotifyFilterText));
		// Row 1's enable button is clicked; the same row is later reopened with its toggle off.
		row(filters, R.id.filterListview, 1).findViewById(R.id.dvrPushnotifyFilterEnableButton).performClick();
		// A third row is added, selected and removed with menu item 2, leaving two rows; then row
		// 0 is selected and opened for editing with menu item 1.
		shadowOf(filters).clickMenuItem(3);
		shadowOf((ListView) filters.findViewById(R.id.filterListview)).performItemClick(2);
		shadowOf(filters).clickMenuItem(2);
		assertEquals(2, rows(filters, R.id.filterListview));
		shadowOf((ListView) filters.findViewById(R.id.filterListview)).performItemClick(0);
		shadowOf(filters).clickMenuItem(1);
		ShadowActivity.IntentForResult toConfig = shadowOf(filters).getNextStartedActivityForResult();

		DvrNotifyConfigActivity config = start(DvrNotifyConfigActivity.class, toConfig.intent);
		// Only four channel titles were passed, so the panel for channel 5 is hidden.
		assertEquals(View.GONE, config.findViewById(R.id.linearLayoutCH5).getVisibility());
		config.findViewById(R.id.weekDay1).performClick();
		TimePicker from = (TimePicker) config.findViewById(R.id.timePickerStart), to = (TimePicker) config.findViewById(R.id.timePickerEnd);
		from.setCurrentHour(8);
		from.setCurrentMinute(30);
		to.setCurrentHour(17);
		to.setCurrentMinute(45);
		((CheckBox) config.findViewById(R.id.checkBoxMotionCH1)).setChecked(false);
		config.findViewById(R.id.btnOK).performClick();
		// The config activity's result is handed to the filter list by hand, and the list then
		// shows row 0 with the edited span.
		shadowOf(filters).receiveResult(toConfig.intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
		assertEquals("08 : 30 - 17 : 45", text(row(filters, R.id.filterListview, 0), R.id.dvrPushnotifyFilterText));

		filters.findViewById(R.id.filterListOK).performClick();
		DvrInfoDatabase db = new DvrInfoDatabase(context);
		Cursor c = db.getDvrById(id);
		// Two 24-byte filter records give a 48-byte FilterData blob.
		assertEquals(48, c.getBlob(c.getColumnIndex("FilterData")).length);
		c.close();
		db.close();
		// Saving the filters only stores them with SyncStatus 0; the value becomes 1 once the main
		// activity receives the result and sends the filters to the DVR.
		assertEquals(0, dvrColumn(id, "SyncStatus"));
		shadowOf(activity).receiveResult(toFilters.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
		assertTrue(waitFor(() -> dvrColumn(id, "SyncStatus") == 1));
		// Sunday off, 08:30-17:45, motion on all channels but 1, video loss and sensor on all
		assertEquals("C88BAD1FFEFF0000FFFF0000FFFF000000000000", dvr.pushFilters.get(String.format("%08X", KEY) + MAC));
		assertEquals(Integer.valueOf(3), dvr.pushStates.get(String.format("%08X", KEY) + MAC));

		// A new filter list opened with the same intent reads the filters back from the database:
		// two rows, the edited span, and row 1 still off.
		DvrNotifyFilterListActivity again = start(DvrNotifyFilterListActivity.class, toFilters.intent);
		assertEquals(2, rows(again, R.id.filterListview));
		assertEquals("08 : 30 - 17 : 45", text(row(again, R.id.filterListview, 0), R.id.dvrPushnotifyFilterText));
		assertFalse(((ToggleButton) row(again, R.id.filterListview, 1).findViewById(R.id.dvrPushnotifyFilterEnableButton)).isChecked());
	}

	/** Hands a push to GCMIntentService as the GCM stand-in's RECEIVE intent, with the extras it reads. */
	private void push(String msg, long alarmTime, int type, int key, int channels, int preview) throws Exception {
		// Numbers travel as hex text: alarmtime 1700000000 becomes "6553f100", listinfo uses %08X,
		// and only the port is decimal.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg)
				.putExtra("alarmtime", Long.toHexString(alarmTime)).putExtra("type", Integer.toHexString(type))
				.putExtra("listinfo", String.format("%08X", key)).putExtra("ch", Integer.toHexString(channels))
				.putExtra("pt", Integer.toHexString(preview)).putExtra("ip", "127.0.0.1").putExtra("pn", String.valueOf(port));
		// The method returns only after the service has stopped itself, so callers can check the
		// database and notifications right away.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		assertTrue(waitFor(() -> shadowOf(service).isStoppedBySelf()));
	}

	private int messageCount() {
		MessageLogDatabase db = new MessageLogDatabase(context);
		Cursor c = db.queryAllMessages();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The intent that the notification with this text opens. */
	private Intent opens(String text) {
		// Matches the notification by its ticker text; returns null when none matches.
		for (Notification n : notifications())
			if (text.equals(String.valueOf(n.tickerText)))
				return shadowOf(n.contentIntent).getSavedIntent();
		return null;
	}

	private static int rows(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		// Counts adapter items rather than laid-out children, and gives 0 before the list has an
		// adapter.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** A push of a known DVR is stored, notified and listed; 0xc8 turns push off; an unknown key unregisters at the DVR. */
	@Test
	public void pushMessageIsStoredNotifiedAndListed() throws Exception {
		startDvr();
		long id = storeDvr(KEY);
		DvrInfoDatabase db = new DvrInfoDatabase(context);
		// The row is rewritten with fixed credentials and 1 in the field after the port, before
		// the activity reads it.
		db.updateDvr(id, "Stand-in", "127.0.0.1", String.valueOf(port), "admin", "1234", 1, KEY, 0, 0);
		db.close();
		ADvrViewerActivity activity = start(ADvrViewerActivity.class, new Intent(context, ADvrViewerActivity.class));
		// Menu item 4 starts the message centre, which is then built from that intent and starts
		// out empty.
		shadowOf(activity).clickMenuItem(4);
		MessageListActivity messages = start(MessageListActivity.class, shadowOf(activity).getNextStartedActivity());
		assertEquals(0, rows(messages, R.id.listMessage));

		long alarm = 1700000000L;
		push("Motion on Yard", alarm, 1, KEY, 0x2, 5);
		assertTrue(waitFor(() -> rows(messages, R.id.listMessage) == 1));
		View row = row(messages, R.id.listMessage, 0);
		assertEquals("Motion on Yard", text(row, R.id.msgText));
		assertEquals(1, notifications().size());
		Intent opens = opens("Motion on Yard");
		assertEquals(ADvrViewerActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(id, opens.getLongExtra("DeviceIndex", -1));
		// EventTime is the alarm time less the preview: 1700000000 - 5 = 1699999995. Channel mask
		// 0x2 gives EventChannel 1.
		assertEquals((int) alarm - 5, opens.getIntExtra("EventTime", 0));
		assertEquals(1, opens.getIntExtra("EventChannel", -1));
		assertEquals(1, dvrColumn(id, "PushNotify"));

		assertTrue(pushShown(activity));
		// The 0xc8 push clears PushNotify in the database before the service stops; the open
		// viewer's toggle follows later, so that check is polled.
		push("Push off", alarm + 60, 0xc8, KEY, 0, 0);
		assertEquals(0, dvrColumn(id, "PushNotify"));
		assertTrue(waitFor(() -> !pushShown(activity)));
		assertTrue(waitFor(() -> rows(messages, R.id.listMessage) == 2));
		// a row that the refresh listed offers "Delete message" on a long press, and it deletes
		assertTrue(row(messages, R.id.listMessage, 0).performLongClick());
		// The long press opens a list dialog whose first item deletes the message, leaving one row
		// in the database and the list.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.Delete_Single_Message), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertEquals(1, messageCount());
		assertEquals(1, rows(messages, R.id.listMessage));

		// Key 0x0BADF00D matches no stored DVR, so the app sends one unregister call for that key
		// and MAC, and the message is still notified, making two notifications.
		push("Motion", alarm + 120, 1, 0x0BADF00D, 0x1, 5);
		assertTrue(waitFor(() -> dvr.unregisterCalls.size() == 1));
		assertTrue(dvr.unregisterCalls.get(0), dvr.unregisterCalls.get(0).contains("&Num=040BADF00D" + MAC + "&Time="));
		assertEquals(2, notifications().size());
	}

	private long storeMessage(String msg, long time, int type, int key, int channels, int preview) {
		MessageLogDatabase db = new MessageLogDatabase(context);
		// The arguments run as message, time, type, key, a formatted time text, preview, channel
		// mask and the server's address and port.
		long id = db.insertMessage(msg, time, type, key, "2023/11/14 22:13:20", preview, channels, "127.0.0.1", String.valueOf(port));
		db.close();
		return id;
	}

	private int messageStatus(long id) {
		MessageLogDatabase db = new MessageLogDatabase(context);
		Cursor c = db.queryMessageById(id);
		int status = c.getInt(c.getColumnIndex("Status"));
		c.close();
		db.close();
		return status;
	}

	/** The message centre lists, opens an event's playback, marks read, finds no DVR, deletes one and clears. */
	@Test
	public void messageCentreOpensMarksAndDeletes() throws Exception {
		// No server runs here; the stored DVR only has to match the messages' key.
		long id = storeDvr(KEY);
		long event = storeMessage("Motion on Yard", 1700000000L, 1, KEY, 0x2, 5);
		long notice = storeMessage("Push off", 1700000060L, 0xc8, KEY, 0, 0);
		storeMessage("Motion", 1700000120L, 1, 0x0BADF00D, 0x1, 5);
		ADvrViewerActivity list = start(ADvrViewerActivity.class, new Intent(context, ADvrViewerActivity.class));
		shadowOf(list).clickMenuItem(4);
		MessageListActivity messages = start(MessageListActivity.class, shadowOf(list).getNextStartedActivity());
		ListView lv = (ListView) messages.findViewById(R.id.listMessage);
		// The list shows the newest time first, so position 0 is the unknown-key message and
		// position 2 is the motion event.
		assertEquals(3, rows(messages, R.id.listMessage));

		// Clicking the event opens playback in DecoderActivity with the DVR id, the time
		// 1700000000 - 5, channel 1 from mask 0x2, and the message's own id.
		shadowOf(lv).performItemClick(2);
		Intent playback = shadowOf(messages).getNextStartedActivity();
		assertEquals(DecoderActivity.class.getName(), playback.getComponent().getClassName());
		assertEquals(id, playback.getLongExtra("DeviceIndex", -1));
		assertEquals(1700000000 - 5, playback.getIntExtra("EventTime", 0));
		assertEquals(1, playback.getIntExtra("EventChannel", -1));
		assertEquals(event, playback.getLongExtra("MessageIndex", -1));

		// Clicking the notice marks it read with Status 0 and clears its status image.
		shadowOf(lv).performItemClick(1);
		assertEquals(0, messageStatus(notice));
		assertNull(((android.widget.ImageView) row(messages, R.id.listMessage, 1).findViewById(R.id.imgStatus)).getDrawable());

		// The unknown key finds no DVR, so the app shows Dvr_NotFound_Message and deletes that
		// message, leaving two.
		shadowOf(lv).performItemClick(0);
		assertEquals(context.getString(R.string.Dvr_NotFound_Message), ShadowToast.getTextOfLatestToast());
		assertEquals(2, messageCount());
		assertEquals(2, rows(messages, R.id.listMessage));

		View first = row(messages, R.id.listMessage, 0);
		// onContextItemSelected is called directly with item id Menu.FIRST and a menu info built
		// for position 0, which deletes that row.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(first, 0, lv.getItemIdAtPosition(0));
		messages.onContextItemSelected(new RoboMenuItem(android.view.Menu.FIRST) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		assertEquals(1, messageCount());
		assertEquals(1, rows(messages, R.id.listMessage));

		// btnClear removes every remaining message from the database and the list.
		messages.findViewById(R.id.btnClear).performClick();
		assertEquals(0, messageCount());
		assertEquals(0, rows(messages, R.id.listMessage));
	}

	/** The notification's intent opens the event's playback, or the message centre for a notice. */
	@Test
	public void notificationOpensPlaybackOrMessageCentre() throws Exception {
		long id = storeDvr(KEY);
		// No server is started, so port stays 0 and the pushes carry "0" as their port.
		push("Motion on Hall", 1700000000L, 1, KEY, 0x4, 5);
		push("Push off", 1700000060L, 0xc8, KEY, 0, 0);

		// Opened from the event's notification, the viewer starts playback on channel 2 (mask 0x4)
		// and finishes itself.
		ADvrViewerActivity fromEvent = start(ADvrViewerActivity.class, opens("Motion on Hall"));
		Intent playback = shadowOf(fromEvent).getNextStartedActivity();
		assertEquals(DecoderActivity.class.getName(), playback.getComponent().getClassName());
		assertEquals(id, playback.getLongExtra("DeviceIndex", -1));
		assertEquals(1700000000 - 5, playback.getIntExtra("EventTime", 0));
		assertEquals(2, playback.getIntExtra("EventChannel", -1));
		assertTrue(playback.hasExtra("MessageIndex"));
		assertTrue(fromEvent.isFinishing());

		// Opened from the notice's notification, the viewer starts the message centre instead and
		// finishes.
		ADvrViewerActivity fromNotice = start(ADvrViewerActivity.class, opens("Push off"));
		assertEquals(MessageListActivity.class.getName(), shadowOf(fromNotice).getNextStartedActivity().getComponent().getClassName());
		assertTrue(fromNotice.isFinishing());
	}

	/** Menu Edit notify config on the first DVR, against a stand-in with these settings; returns the toast shown. */
	private String notifyConfigToast(String firmware, String capability) throws Exception {
		// Both properties are set before startDvr, so the new server is built with them; each call
		// overwrites the values from the previous one.
		settings.setProperty("firmware", firmware);
		settings.setProperty("capability", capability);
		startDvr();
		storeDvr(KEY);
		ADvrViewerActivity activity = start(ADvrViewerActivity.class, new Intent(context, ADvrViewerActivity.class));
		ListView dvrList = (ListView) activity.findViewById(R.id.dvrListView);
		shadowOf(dvrList).populateItems();
		shadowOf(dvrList).performItemClick(0);
		shadowOf(activity).clickMenuItem(5);
		// Waits for a toast rather than an activity, because a refused request starts no filter
		// list.
		assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		String toast = ShadowToast.getTextOfLatestToast();
		// Teardown runs here because one test calls this helper several times: controllers are
		// destroyed and forgotten, and the server is stopped.
		for (ActivityController<?> c : controllers)
			c.pause().stop().destroy();
		controllers.clear();
		dvr.stop();
		DvrInfoDatabase db = new DvrInfoDatabase(context);
		// Deleting every DVRInfo row keeps the next call's DVR as the only row at position 0.
		db.getWritableDatabase().delete("DVRInfo", null, null);
		db.close();
		// Resetting toasts keeps the next call's waitFor from seeing this call's toast.
		ShadowToast.reset();
		return toast;
	}

	/** Old firmware: build < 55 or no filter capability refuses push, build <= 57 refuses filters. */
	@Test
	public void oldFirmwareRefusesNotifyConfig() throws Exception {
		// Build 54 refuses push, build 57 refuses filters, and build 75 with capability 0 refuses
		// push for lack of the filter capability.
		assertEquals(context.getString(R.string.Old_FW_Version), notifyConfigToast("3.5.0.54", "0x10000"));
		assertEquals(context.getString(R.string.Old_FW_Version_Filter), notifyConfigToast("3.5.0.57", "0x10000"));
		assertEquals(context.getString(R.string.Old_FW_Version), notifyConfigToast("3.5.0.75", "0"));
	}

	/** Filter records: only enabled 24-byte records go to the DVR, 20 bytes each without their flag; none gives an empty list. */
	@Test
	public void onlyEnabledFiltersAreSent() throws Exception {
		startDvr();
		long id = storeDvr(KEY);
		// Records are little-endian: a flag int, then five value ints. The middle record has flag
		// 0, and one more int follows the three records.
		java.nio.ByteBuffer records = java.nio.ByteBuffer.allocate(3 * 24 + 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		records.putInt(1).putInt(0x11).putInt(0x12).putInt(0x13).putInt(0x14).putInt(0x15);
		records.putInt(0).putInt(0x21).putInt(0x22).putInt(0x23).putInt(0x24).putInt(0x25);
		records.putInt(1).putInt(0x31).putInt(0x32).putInt(0x33).putInt(0x34).putInt(0x35).putInt(1);
		DvrInfoDatabase db = new DvrInfoDatabase(context);
		// Stored with SyncStatus 0, the filters go to the DVR when the push toggle is turned on.
		db.updateSyncStatusAndFilter(id, 0, records.array());
		db.close();
		ADvrViewerActivity activity = start(ADvrViewerActivity.class, new Intent(context, ADvrViewerActivity.class));
		String device = String.format("%08X", KEY) + MAC;

		clickPush(activity);
		assertTrue(waitFor(() -> pushShown(activity)));
		// Only the first and third records are sent, each as its five ints without the flag: 80
		// hex digits, 40 bytes.
		assertEquals("11000000120000001300000014000000150000003100000032000000330000003400000035000000", dvr.pushFilters.get(device));

		db = new DvrInfoDatabase(context);
		// A single record whose flag is 0 leaves nothing enabled, so turning push off sends an
		// empty filter string.
		db.updateSyncStatusAndFilter(id, 1, java.util.Arrays.copyOf(new byte[] { 0 }, 24));
		db.close();
		clickPush(activity);
		assertTrue(waitFor(() -> !pushShown(activity)));
		assertEquals("", dvr.pushFilters.get(device));
	}

	/** The notification's extras: the lowest channel of the mask, -1 without a channel (then the message centre opens); the event time less the preview. */
	@Test
	public void notificationExtrasFollowTheMessage() throws Exception {
		storeDvr(KEY);
		// Mask 0xC has channels 2 and 3 set, and the lowest, 2, is used; the time is 1700000000 -
		// 10 = 1699999990.
		push("Sensor on Hall and Garage", 1700000000L, 2, KEY, 0xC, 10);
		// A message with mask 0 has no channel, so its intent carries -1, and the viewer opened
		// with it starts the message centre.
		push("Video loss", 1700000060L, 3, KEY, 0, 10);
		assertEquals(2, opens("Sensor on Hall and Garage").getIntExtra("EventChannel", 0));
		assertEquals(1700000000 - 10, opens("Sensor on Hall and Garage").getIntExtra("EventTime", 0));
		Intent noChannel = opens("Video loss");
		assertEquals(-1, noChannel.getIntExtra("EventChannel", 0));
		ADvrViewerActivity activity = start(ADvrViewerActivity.class, noChannel);
		assertEquals(MessageListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
