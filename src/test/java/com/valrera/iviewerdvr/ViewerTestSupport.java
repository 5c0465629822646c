package com.valrera.iviewerdvr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dvrstandin.DvrStandIn;
import tw.com.ixvatia.packet.DvrInfoDatabase;

/**
 * The viewer tests' common steps: the DVR stand-in on 127.0.0.1, a stored DVR pointing at it, and
 * DecoderActivity started with its "DeviceIndex" as the DVR list starts it.
 */
class ViewerTestSupport {

	final Properties settings = new Properties();
	DvrStandIn dvr;
	int port;
	ActivityController<DecoderActivity> controller;

	ViewerTestSupport() throws Exception {
		try (FileInputStream file = new FileInputStream("stubs/dvr/dvr.properties")) {
			settings.load(file);
		}
	}

	/** Starts the stand-in (after any change to settings) and returns its port. */
	int startDvr() throws Exception {
		dvr = new DvrStandIn(settings);
		port = dvr.start(0);
		return port;
	}

	/** Stores a DVR pointing at the stand-in, as AppLauncher does, and returns its row id. */
	long storeDvr(String password, int showAllChannel, int defaultConnection) {
		DvrInfoDatabase dvrinfo = new DvrInfoDatabase(RuntimeEnvironment.getApplication());
		long id = dvrinfo.insertDvr("DVR stand-in", "127.0.0.1", String.valueOf(port), settings.getProperty("user"),
				password, 0, (int) System.currentTimeMillis(), showAllChannel, defaultConnection);
		dvrinfo.close();
		return id;
	}

	/** Starts the viewer for the stored DVR with the given row id. */
	DecoderActivity startViewer(long deviceIndex) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, DecoderActivity.class).putExtra("DeviceIndex", deviceIndex);
		controller = Robolectric.buildActivity(DecoderActivity.class, intent).setup();
		return controller.get();
	}

	/** Starts the stand-in and the viewer for a DVR shown as its record asks, and waits for login. */
	DecoderActivity login(int showAllChannel) throws Exception {
		startDvr();
		DecoderActivity activity = startViewer(storeDvr(settings.getProperty("password"), showAllChannel, 0));
		assertTrue(waitFor(() -> activity.initialized, 15));
		return activity;
	}

	/** Idles the main looper while the network threads work, until done holds or seconds pass. */
	static boolean waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
	}

	void tearDown() {
		try {
			if (controller != null) {
				DecoderActivity activity = controller.get();
				if (!activity.isFinishing())
					activity.finish();
				controller.pause().stop().destroy();
			}
		} catch (RuntimeException e) {
			// the viewer may already be gone
		} finally {
			if (dvr != null)
				dvr.stop();
		}
	}
}
