/*
 * Robolectric tests that drive the DVR list screens the way a user does and check the database
 * upgrade and port rules beneath them. Rows are seeded and read back through DvrInfoDatabase via
 * store and stored; start and launch build activities and record their controllers, which tearDown
 * takes through pause, stop and destroy. After each simulated click, menu pick or resume, idle
 * drains the main looper so posted work has run before anything is asserted. rows and texts
 * flatten the list rows into strings, while dialog and next read what Robolectric's shadows
 * recorded. All tests share the application context's databases and its ClientParameter
 * preferences, and one test also runs a DvrStandIn.
 */
package com.valrera.iviewerdvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import dvrstandin.DvrStandIn;
import tw.com.ixvatia.packet.DvrClient;
import tw.com.ixvatia.packet.DvrInfoDatabase;

/**
 * The DVR list screens as a user runs them, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrListTest {

	/**
	 * Every database and preference in these tests is opened through this application context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by start and launch so that tearDown can finish each activity's lifecycle.
	 */
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
	/**
	 * Set only by the auto-connect test; tearDown stops it when it is non-null.
	 */
	private DvrStandIn dvr;

	@After
	public void tearDown() {
		// The catch keeps one failing lifecycle call from skipping the remaining controllers and
		// dvr.stop().
		for (ActivityController<? extends Activity> controller : controllers) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already stopped
			}
		}
		if (dvr != null)
			dvr.stop();
	}

	private long store(String name, String port, int push, int defaultConnection) {
		DvrInfoDatabase db = new DvrInfoDatabase(context);
		long id = db.insertDvr(name, "127.0.0.1", port, "admin", "123456", push, 1234, 0, defaultConnection);
		db.close();
		return id;
	}

	/** Name, Address, Port, PushNotify, Key, SyncStatus, DefaultConnection of every stored DVR. */
	private List<String> stored() {
		DvrInfoDatabase db = new DvrInfoDatabase(context);
		Cursor c = db.getAllDvrs();
		List<String> rows = new ArrayList<>();
		while (c.moveToNext())
			rows.add(c.getString(1) + "," + c.getString(2) + "," + c.getString(3) + "," + c.getInt(6) + "," + c.getInt(7)
					+ "," + c.getInt(8) + "," + c.getInt(11));
		c.close();
		db.close();
		return rows;
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() brings the activity up to resumed; the controller is kept for tearDown.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	private ActivityController<ADvrViewerActivity> launch() {
		// The launcher intent starts the list as the home screen does, and the idle afterwards
		// lets work posted at startup (the empty prompt, auto-connect) run.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<ADvrViewerActivity> controller = Robolectric.buildActivity(ADvrViewerActivity.class, main).setup();
		controllers.add(controller);
		idle();
		return controller;
	}

	private static void idle() {
		// Runs the main-looper tasks that are due now, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows as shown: each row's texts, a toggle shown as [on] or [off]. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Each row is built fresh from the adapter with no view to reuse, so it reflects the
		// adapter's current data; with no adapter the result is empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static String texts(View v) {
		// Checked before TextView because ToggleButton is a TextView, whose label would otherwise
		// be read as plain text.
		if (v instanceof ToggleButton)
			return ((ToggleButton) v).isChecked() ? "[on]" : "[off]";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		// Children are read depth first and joined by single spaces; a TextView "*Office" followed
		// by a checked toggle gives "*Office [on]".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += (s.isEmpty() ? "" : " ") + texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static void choose(ListView list, int position) {
		// The adapter's item id is passed as the framework would pass it; the tests rely on the
		// first choice of a row only selecting it.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Opens the options menu and picks the item with this title. */
	private static void menu(Activity activity, int title) {
		RoboMenu menu = new RoboMenu(activity);
		// Create, then prepare, as the framework does, so items changed in onPrepareOptionsMenu
		// appear as the user would see them.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Titles are matched against the resource string, so a renamed title fails here with
			// the AssertionError below.
			if (item.getTitle().toString().equals(activity.getString(title))) {
				activity.onOptionsItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	private static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
		// Pre-order search that includes v itself and appends to found, returning it so calls can
		// nest.
		if (type.isInstance(v))
			found.add(type.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			find(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	/** The form's fields in order: name, address, port, user name, password. */
	private static List<EditText> fields(ModifyActivity form) {
		// Depends on the form's EditTexts lying in the view tree in that order.
		return find(form.form, EditText.class, new ArrayList<>());
	}

	private static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null both when no dialog was made and when the latest one has been dismissed.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
	}

	private static Intent next(Activity activity) {
		// Each call removes the intent it returns, so a later null means nothing else was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertOpens(Intent intent, Class<?> type, Object deviceIndex) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// assertEquals on Objects compares boxed types too, so -1 matches only an Integer extra
		// and a row id only a Long one.
		assertEquals(deviceIndex, intent.getExtras().get("DeviceIndex"));
	}

	/** The launcher lists the DVRs with their toggles; the same row chosen twice opens the viewer. */
	@Test
	public void listShowsDvrsAndOpensTheChosenOneTwice() {
		// Office differs from Home in push (1) and sync status (0); its expected row shows a
		// leading asterisk and its toggle on.
		long office = store("Office", "80", 1, 0);
		long home = store("Home", "80", 0, 0);
		DvrInfoDatabase db = new DvrInfoDatabase(context);
		db.updateSyncStatus(office, 0);
		db.close();

		ADvrViewerActivity activity = launch().get();
		ListView list = (ListView) activity.findViewById(R.id.dvrListView);
		assertEquals(Arrays.asList("*Office [on]", "Home [off]"), rows(list));
		assertNull(dialog());

		// The first choice of a row starts nothing; the second opens the viewer for that row.
		choose(list, 1);
		assertNull(next(activity));
		choose(list, 1);
		assertOpens(next(activity), DecoderActivity.class, home);
	}

	/** The first start shows the empty prompt; menu Add, the form filled, Save: the list shows the new DVR. */
	@Test
	public void addStoresTheFormAndTheListShowsIt() {
		ActivityController<ADvrViewerActivity> list = launch();
		// An empty database shows the prompt as soon as the list starts.
		assertEquals(context.getString(R.string.EmptyDatabase_Title), dialog());

		menu(list.get(), R.string.Add);
		Intent toForm = next(list.get());
		assertOpens(toForm, ModifyActivity.class, -1);
		// The list is stopped while the form is in front and restarted afterwards, so the row must
		// come from what happens on restart and resume.
		list.pause().stop();
		ModifyActivity form = start(ModifyActivity.class, toForm);
		List<EditText> fields = fields(form);
		fields.get(0).setText("Office");
		fields.get(1).setText("127.0.0.1");
		// A blank port is still saved: the regex accepts an empty Port, push 0, any key, sync
		// status 1 and default 0.
		fields.get(2).setText("");
		form.form.saveButton.performClick();
		assertTrue(form.isFinishing());
		list.restart().resume();
		idle();

		assertEquals(Arrays.asList("Office [off]"), rows((ListView) list.get().findViewById(R.id.dvrListView)));
		List<String> stored = stored();
		assertEquals(1, stored.size());
		assertTrue(stored.get(0), stored.get(0).matches("Office,127\\.0\\.0\\.1,,0,-?\\d+,1,0"));
	}

	/** Select, menu Edit, the form holds the row; a new port saved gets a new key and push off. */
	@Test
	public void editWithANewPortResetsKeyAndPush() {
		long id = store("Office", "8080", 1, 0);
		ActivityController<ADvrViewerActivity> list = launch();
		ListView view = (ListView) list.get().findViewById(R.id.dvrListView);
		choose(view, 0);
		menu(list.get(), R.string.Edit);
		Intent toForm = next(list.get());
		assertOpens(toForm, ModifyActivity.class, id);
		list.pause().stop();

		ModifyActivity form = start(ModifyActivity.class, toForm);
		List<EditText> fields = fields(form);
		assertEquals("Office", fields.get(0).getText().toString());
		assertEquals("8080", fields.get(2).getText().toString());
		// In edit mode the save button is labelled EditUpdate.
		assertEquals(context.getString(R.string.EditUpdate), form.form.saveButton.getText().toString());
		fields.get(0).setText("Shop");
		fields.get(2).setText("8081");
		form.form.saveButton.performClick();
		list.restart().resume();
		idle();

		assertEquals(Arrays.asList("Shop [off]"), rows(view));
		String[] row = stored().get(0).split(",");
		// Changing the port from 8080 to 8081 resets push to 0 and gives a key other than 1234.
		assertEquals("8081", row[2]);
		assertEquals("0", row[3]);
		assertNotEquals("1234", row[4]);
	}

	/** Select, menu Delete, twice; the last one deleted brings the empty prompt. */
	@Test
	public void deleteRemovesRowsAndTheLastBringsThePrompt() {
		store("Office", "80", 0, 0);
		store("Home", "80", 0, 0);
		ADvrViewerActivity activity = launch().get();
		ListView list = (ListView) activity.findViewById(R.id.dvrListView);

		choose(list, 0);
		menu(activity, R.string.Delete);
		// The list refreshes in place after a delete, without a relaunch.
		assertEquals(Arrays.asList("Home [off]"), rows(list));
		assertNull(dialog());

		choose(list, 0);
		menu(activity, R.string.Delete);
		assertEquals(Arrays.asList(), rows(list));
		assertEquals(context.getString(R.string.EmptyDatabase_Title), dialog());
		assertEquals(0, stored().size());
		assertNull(next(activity));
	}

	/** The default DVR's viewer opens by itself; Back from it clears the flag, so the list stays. */
	@Test
	public void autoConnectOpensTheDefaultDvrUntilBackFromTheViewer() throws Exception {
		Properties settings = new Properties();
		try (FileInputStream file = new FileInputStream("stubs/dvr/dvr.properties")) {
			settings.load(file);
		}
		dvr = new DvrStandIn(settings);
		int port = dvr.start(0);
		DvrInfoDatabase db = new DvrInfoDatabase(context);
		long id = db.insertDvr("Office", "127.0.0.1", String.valueOf(port), settings.getProperty("user"),
				settings.getProperty("password"), 0, 1234, 0, 1);
		db.close();
		// With auto-connect on and the row's default flag 1, launching the list starts the viewer
		// by itself.
		context.getSharedPreferences("ClientParameter", Context.MODE_PRIVATE).edit().putBoolean("modeAutoConnect", true).commit();

		ActivityController<ADvrViewerActivity> list = launch();
		Intent toViewer = next(list.get());
		assertOpens(toViewer, DecoderActivity.class, id);
		list.pause().stop();

		DecoderActivity viewer = start(DecoderActivity.class, toViewer);
		long end = System.currentTimeMillis() + 15000;
		while (!viewer.initialized && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(viewer.initialized);
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(viewer.isFinishing());
		// The default of true makes this fail unless Back actually wrote false.
		assertFalse(context.getSharedPreferences("ClientParameter", Context.MODE_PRIVATE).getBoolean("modeAutoConnect", true));

		list.restart().resume();
		idle();
		// With the flag cleared, resuming the list starts nothing.
		assertNull(next(list.get()));
	}

	/** The plain list screen: rows, a row chosen twice, menu Add/Edit/Delete (the last brings the form), no network. */
	@Test
	public void plainListShowsRowsOpensViewerAndEdits() {
		store("Office", "80", 0, 0);
		long home = store("Home", "80", 0, 0);
		ListActivity activity = start(ListActivity.class, new Intent(context, ListActivity.class));
		ListView list = find(activity.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
		// This screen shows names only, with no toggles.
		assertEquals(Arrays.asList("Office", "Home"), rows(list));

		choose(list, 1);
		assertNull(next(activity));
		choose(list, 1);
		assertOpens(next(activity), DecoderActivity.class, home);

		menu(activity, R.string.Add);
		assertOpens(next(activity), ModifyActivity.class, -1);
		menu(activity, R.string.Edit);
		Intent toForm = next(activity);
		// Read through Number so the check holds whether the extra is an Integer or a Long.
		assertEquals(home, ((Number) toForm.getExtras().get("DeviceIndex")).longValue());
		assertEquals("Home", fields(start(ModifyActivity.class, toForm)).get(0).getText().toString());

		choose(list, 0);
		menu(activity, R.string.Delete);
		list = find(activity.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
		assertEquals(Arrays.asList("Home"), rows(list));
		choose(list, 0);
		// After the delete, one choice of the remaining row only selects it.
		assertNull(next(activity));

		// With no active network, choosing the selected row shows No_Network instead of opening
		// the viewer.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		choose(list, 0);
		assertNull(next(activity));
		assertEquals(context.getString(R.string.No_Network_Title), dialog());
		menu(activity, R.string.Delete);
		// Delete with one row left opens an empty form (DeviceIndex -1).
		assertOpens(next(activity), ModifyActivity.class, -1);
	}

	/** Rule: each old DvrInfo schema (versions 1-5) is brought up to version 6 with its rows kept. */
	@Test
	public void dvrDatabaseUpgradesFromEachOldVersion() {
		// added[v] holds the columns that arrived in version v+1; version 4, for example, gets the
		// base plus PushNotify, Key, SyncStatus, FilterData and ShowAllChannel.
		String[] added = { "", ", PushNotify INTEGER, Key INTEGER", ", SyncStatus INTEGER, FilterData BLOB",
				", ShowAllChannel INTEGER", ", DefaultConnection INTEGER" };
		for (int version = 1; version <= 5; version++) {
			context.deleteDatabase("HMDVRInfo.db");
			// openOrCreateDatabase does not create missing parent directories.
			context.getDatabasePath("HMDVRInfo.db").getParentFile().mkdirs();
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("HMDVRInfo.db"), null);
			String columns = "_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Address TEXT, Port TEXT, UserName TEXT, Password TEXT";
			for (int v = 1; v < version; v++)
				columns += added[v];
			old.execSQL("CREATE TABLE DVRInfo (" + columns + ")");
			for (String name : new String[] { "Office", "Home" }) {
				ContentValues row = new ContentValues();
				row.put("Name", name);
				row.put("Port", "80");
				// Values are set only for columns that exist in that version.
				if (version >= 2)
					row.put("Key", 77);
				if (version >= 3)
					row.put("SyncStatus", 1);
				if (version >= 5)
					row.put("DefaultConnection", 1);
				old.insert("DVRInfo", null, row);
			}
			// The stored version is what makes DvrInfoDatabase's upgrade path run.
			old.setVersion(version);
			old.close();

			DvrInfoDatabase db = new DvrInfoDatabase(context);
			Cursor c = db.getAllDvrs();
			assertEquals("from " + version, 2, c.getCount());
			HashSet<Integer> keys = new HashSet<>();
			while (c.moveToNext()) {
				keys.add(c.getInt(c.getColumnIndex("Key")));
				assertEquals("from " + version, 0, c.getInt(c.getColumnIndex("PushNotify")));
				// SyncStatus reads 1 after the upgrade even from versions 1 and 2, whose tables
				// had no such column.
				assertEquals("from " + version, 1, c.getInt(c.getColumnIndex("SyncStatus")));
				assertEquals("from " + version, 0, c.getInt(c.getColumnIndex("ShowAllChannel")));
				assertEquals("from " + version, version >= 5 ? 1 : 0, c.getInt(c.getColumnIndex("DefaultConnection")));
				assertEquals("from " + version, 0, c.getInt(c.getColumnIndex("P2PType")));
			}
			c.close();
			// Version 1 rows had no Key, so the upgrade gives them two different keys; from
			// version 2 on, both keep 77.
			assertEquals("from " + version, version == 1 ? 2 : 1, keys.size());
			assertEquals(6, db.getReadableDatabase().getVersion());
			db.close();
		}
	}

	/** Rule: a version 3 message log gains Status, 0 for the old messages and 1 for new ones. */
	@Test
	public void messageLogUpgradesFromVersion3() {
		context.getDatabasePath("MessageLog.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("MessageLog.db"), null);
		old.execSQL("CREATE TABLE MessageLog (_id INTEGER PRIMARY KEY AUTOINCREMENT, Message TEXT, Time INTEGER, Type INTEGER, "
				+ "DvrIdx INTEGER, TimeText TEXT, PreviewTime INTEGER, Channel INTEGER, IP TEXT, Port TEXT)");
		ContentValues row = new ContentValues();
		row.put("Message", "Motion");
		row.put("Type", 1);
		old.insert("MessageLog", null, row);
		old.setVersion(3);
		old.close();

		MessageLogDatabase db = new MessageLogDatabase(context);
		db.insertMessage("Sensor", 0, 2, 1, "", 0, 1, "127.0.0.1", "80");
		Cursor c = db.queryAllMessages();
		List<String> messages = new ArrayList<>();
		while (c.moveToNext())
			messages.add(c.getString(c.getColumnIndex("Message")) + " " + c.getInt(c.getColumnIndex("Status")));
		c.close();
		// The new row comes first with Status 1; the row from version 3 gets 0.
		assertEquals(Arrays.asList("Sensor 1", "Motion 0"), messages);
		assertEquals(4, db.getReadableDatabase().getVersion());
		db.close();
	}

	/** Rule: Save with the same address and port keeps the key and push state; a default connection moves. */
	@Test
	public void editKeepsKeyAndPushWhileTheServerStays() {
		long office = store("Office", "80", 1, 1);
		long home = store("Home", "80", 0, 0);
		ModifyActivity form = start(ModifyActivity.class, new Intent(context, ModifyActivity.class).putExtra("DeviceIndex", home));
		fields(form).get(0).setText("House");
		// The first CheckBox is the default-connection box: checking it on Home clears Office's
		// flag.
		find(form.form, CheckBox.class, new ArrayList<>()).get(0).setChecked(true);
		form.form.saveButton.performClick();

		// Same address and port: push and key 1234 are kept and only the name changes.
		assertEquals(Arrays.asList("Office,127.0.0.1,80,1,1234,1,0", "House,127.0.0.1,80,0,1234,1,1"), stored());
	}

	/** Rule: a port that is empty, not a number or above 65535 connects to 80 (viewer and push sessions). */
	@Test
	public void unusablePortFallsBackTo80() {
		// Built without setup, so only the fields the threads read are in use.
		DecoderActivity viewer = Robolectric.buildActivity(DecoderActivity.class).get();
		ADvrViewerActivity list = Robolectric.buildActivity(ADvrViewerActivity.class).get();
		for (String port : new String[] { "", "abc", "70000", "8080" }) {
			int expected = port.equals("8080") ? 8080 : 80;
			viewer.dvrInfo = new DvrSettings();
			viewer.dvrInfo.address = "127.0.0.1";
			viewer.dvrInfo.port = port;
			viewer.dvrClient = new DvrClient(2);
			List<Object> targets = new ArrayList<>();
			// Collects the InetSocketAddress that connect fires with SC3; run() is called
			// directly, so the viewer's address comes first and the list's second.
			viewer.dvrClient.addListener((src, event, param) -> targets.add(param), "SC3");
			new ConnectThread(viewer).run();

			list.address = "127.0.0.1";
			list.port = port;
			list.dvrClient = new DvrClient(2);
			list.dvrClient.addListener((src, event, param) -> targets.add(param), "SC3");
			new ViewerReconnectThread(list).run();

			// The port string is the message, so a failure names the input that broke.
			assertEquals(port, expected, ((InetSocketAddress) targets.get(0)).getPort());
			assertEquals(port, expected, ((InetSocketAddress) targets.get(1)).getPort());
		}
	}
}
