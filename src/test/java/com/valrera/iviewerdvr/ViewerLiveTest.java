package com.valrera.iviewerdvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.ixvatia.event.Direction;
import tw.com.ixvatia.event.Message2;
import tw.com.ixvatia.event.Port;
import tw.com.ixvatia.packet.HmPacket;

/**
 * The viewer's live view, sound, snapshots, zoom and refused or failed logins against the DVR
 * stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerLiveTest {

	private ViewerTestSupport support;

	@Before
	public void setUp() throws Exception {
		support = new ViewerTestSupport();
	}

	@After
	public void tearDown() {
		support.tearDown();
	}

	private DecoderActivity login(int showAllChannel) throws Exception {
		return support.login(showAllChannel);
	}

	private boolean dvrGets(int videoMask) throws InterruptedException {
		return ViewerTestSupport.waitFor(() -> support.dvr.lastVideoMask == videoMask, 10);
	}

	/** What the decoder has drawn into its frame (the surface itself is not drawn under Robolectric). */
	private static String drawn(DecoderActivity activity) {
		try {
			Field frame = activity.decoder.getClass().getDeclaredField("frameBitmap");
			frame.setAccessible(true);
			Bitmap bitmap = (Bitmap) frame.get(activity.decoder);
			return bitmap == null ? "" : shadowOf(bitmap).getDescription();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static List<String> menu(DecoderActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	private static void doubleTap(DecoderActivity activity, float x, float y) {
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		activity.onTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.onTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void fling(DecoderActivity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 4; i++)
			activity.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 200, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	// 11: grid of the 4-channel DVR, pictures in the cells, full screen by double tap, paging by fling, HQ/LQ, back to the grid
	@Test
	public void liveViewShowsTheGridAndFullScreen() throws Exception {
		DecoderActivity activity = login(1);
		Dialog connecting = ShadowDialog.getShownDialogs().get(0);
		assertTrue(connecting instanceof ProgressDialog);
		assertEquals("Connecting", shadowOf(connecting).getTitle());
		assertFalse(connecting.isShowing());
		assertEquals(4, activity.decoder.channelCount);
		assertTrue(dvrGets(0x000F0000));	// the 2x2 grid, low quality
		// 320x470 screen: a 75 px band above and below, the cells 160x160
		assertTrue(ViewerTestSupport.waitFor(() -> drawn(activity).contains("Bitmap (176 x 144) at (160,235) with height=160 and width=160"), 10));
		assertEquals("[HQ/LQ, Sound mode, Playback, 4CH, DVR settings]", menu(activity).toString());

		doubleTap(activity, 240, 350);	// the bottom right cell: channel 4 (index 3)
		assertTrue(dvrGets(0x00080000));
		assertTrue(ViewerTestSupport.waitFor(() -> drawn(activity).contains("Bitmap (176 x 144) at (0,75) with height=320 and width=320"), 10));
		fling(activity, 250, 50);	// to the left: the next channel, wrapping to the first
		assertTrue(dvrGets(0x00010000));
		shadowOf(activity).clickMenuItem(1);	// HQ/LQ
		assertTrue(dvrGets(0x00000001));
		doubleTap(activity, 100, 200);
		assertTrue(dvrGets(0x0000000F));
		assertFalse(activity.decoder.singleView);
	}

	// 12: sound mode Auto follows the shown channel, a fixed channel stays; the audio is decoded and played
	@Test
	public void soundModeChoosesTheAudioChannel() throws Exception {
		support.settings.setProperty("audioChannels", "4");
		DecoderActivity activity = login(1);
		int[] audioMask = { 0 };	// the channels of the audio the DVR sends
		activity.dvrClient.addInput(new Port() {
			public Direction getDirection() { return Direction.Input; }
			public boolean accept(Message2 m) {
				HmPacket packet = (HmPacket) m.payload;
				if (packet.getType().equals("HMPacketAData"))
					audioMask[0] = packet.getShort("P1F1", (short) 0);
				return true;
			}
		}, true);
		List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.add(pcm));

		assertEquals("[Off, Auto, CH1, CH2, CH3, CH4]", soundMenu(activity).toString());
		chooseSound(1);	// Auto, in the grid: the first channel
		assertTrue(audioFrom(audioMask, 1));
		assertTrue(ViewerTestSupport.waitFor(() -> played.size() > 2, 5));
		assertTrue("the tone is heard: " + loudest(played.get(2)), loudest(played.get(2)) > 4000);
		int changed = played.size();
		doubleTap(activity, 240, 350);	// channel 4 in full screen: Auto follows it
		assertTrue(audioFrom(audioMask, 8));
		fling(activity, 50, 250);	// back to channel 3
		assertTrue(audioFrom(audioMask, 4));

		soundMenu(activity);
		chooseSound(3);	// CH2 stays while the channels change
		assertTrue(audioFrom(audioMask, 2));
		// after the changes of sound channel the tone (peak 8000) is still clean, not clipped
		assertTrue(ViewerTestSupport.waitFor(() -> played.size() > changed + 10, 5));
		List<byte[]> since = new ArrayList<byte[]>(played);
		for (byte[] pcm : since.subList(changed, since.size()))
			assertTrue("the tone is not clipped: " + loudest(pcm), loudest(pcm) < 12000);
		fling(activity, 250, 50);
		assertTrue(dvrGets(0x00080000));
		audioMask[0] = 0;
		assertTrue(ViewerTestSupport.waitFor(() -> audioMask[0] != 0, 3));
		assertEquals(2, audioMask[0]);

		soundMenu(activity);
		chooseSound(0);	// Off: no audio comes
		ViewerTestSupport.waitFor(() -> false, 1);
		audioMask[0] = 0;
		assertFalse(ViewerTestSupport.waitFor(() -> audioMask[0] != 0, 1));
	}

	/** The loudest sample of 16-bit little-endian PCM. */
	private static int loudest(byte[] pcm) {
		int loudest = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2)
			loudest = Math.max(loudest, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
		return loudest;
	}

	/** Whether audio of these channels comes within 3 s. */
	private static boolean audioFrom(int[] audioMask, int channels) throws InterruptedException {
		audioMask[0] = 0;
		return ViewerTestSupport.waitFor(() -> audioMask[0] == channels, 3);
	}

	private static List<String> soundMenu(DecoderActivity activity) throws InterruptedException {
		shadowOf(activity).clickMenuItem(2);	// Sound mode
		ViewerTestSupport.waitFor(() -> false, 0);
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++)
			titles.add(items.getItem(i).toString());
		return titles;
	}

	private static void chooseSound(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	// 13: the snapshot button of the toolbar saves the grid's pictures as JPEG files, then says so
	@Test
	public void snapshotSavesTheShownChannels() throws Exception {
		DecoderActivity activity = login(1);
		assertTrue(ViewerTestSupport.waitFor(() -> drawn(activity).contains("Bitmap (176 x 144) at (160,235)"), 10));
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		ViewerTestSupport.waitFor(() -> false, 1);	// a single tap shows the toolbar
		View snapshot = activity.toolBar.relayButtons[5];
		assertTrue(snapshot.isShown());
		snapshot.performClick();
		String complete = activity.getString(R.string.SnapshotComplete);
		assertTrue(ViewerTestSupport.waitFor(() -> complete.equals(ShadowToast.getTextOfLatestToast()), 10));
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
		String[] files = folder.list();
		Arrays.sort(files);
		assertEquals(4, files.length);
		for (int i = 0; i < 4; i++)
			assertTrue(files[i], files[i].endsWith("CH" + (i + 1) + ".jpg"));
		byte[] jpeg = Files.readAllBytes(new File(folder, files[0]).toPath());
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));

		// a file where the folder goes: the pictures cannot be written, and the viewer says so once
		for (File file : folder.listFiles())
			file.delete();
		assertTrue(folder.delete() && folder.createNewFile());
		snapshot.performClick();
		String failed = activity.getString(R.string.SnapshotCreateFolderFail);
		assertTrue(ViewerTestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10));
		assertFalse(activity.decoder.snapshotRequested);
	}

	// 17: pinch zoom in full screen (between 1 and 8), pan clamped to the picture
	@Test
	public void pinchZoomAndPanInFullScreen() throws Exception {
		DecoderActivity activity = login(1);
		doubleTap(activity, 100, 200);	// channel 1 full screen
		assertTrue(dvrGets(0x00010000));
		assertTrue(ViewerTestSupport.waitFor(() -> drawn(activity).contains("with height=320 and width=320"), 10));
		pinch(activity, 200, 400);
		assertEquals(2.0f, activity.decoder.zoomFactor, 0.01f);
		drag(activity, 300, 450, 0, 0);	// finger up and left: the picture's right and bottom edges stop it
		// 320x470 frame, 75 px bands, zoom 2: a window of 160x160 of the 320x320 picture
		assertEquals(160, activity.decoder.panX, 1);
		assertEquals(160, activity.decoder.panY, 1);
		drag(activity, 0, 0, 300, 450);
		assertEquals(0, activity.decoder.panX);
		assertEquals(0, activity.decoder.panY);
		pinch(activity, 200, 1000);	// 2 x 5 stops at 8
		assertEquals(8.0f, activity.decoder.zoomFactor, 0.01f);
		pinch(activity, 800, 200);
		assertEquals(2.0f, activity.decoder.zoomFactor, 0.01f);
		pinch(activity, 800, 200);	// 2 / 4 stops at 1
		assertEquals(1.0f, activity.decoder.zoomFactor, 0.01f);
	}

	/** Two fingers on a vertical line through the middle; the pinch starts at span from and ends at span to. */
	private static void pinch(DecoderActivity activity, int from, int to) {
		long t = SystemClock.uptimeMillis();
		int down = from - Integer.signum(to - from) * 60;	// beyond the touch slop, so the pinch starts at from
		activity.onTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 1, down));
		activity.onTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, down));
		for (int i = 0; i <= 10; i++)
			activity.onTouchEvent(fingers(t, t + 20 + 10 * i, MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 10));
		activity.onTouchEvent(fingers(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
		activity.onTouchEvent(fingers(t, t + 140, MotionEvent.ACTION_UP, 1, to));
	}

	private static MotionEvent fingers(long down, long time, int action, int count, int span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 160;
			coords[i].y = 235 + (i == 0 ? -span : span) / 2f;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void drag(DecoderActivity activity, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= 5; i++)
			activity.onTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	// 20: a wrong password ends in "Unauthorized", an unreachable DVR in "Connection fail"; the viewer closes
	@Test
	public void refusedLoginClosesTheViewer() throws Exception {
		support.startDvr();
		DecoderActivity activity = support.startViewer(support.storeDvr("wrong", 1, 0));
		String unauthorized = activity.getString(R.string.Unauthorized);
		assertTrue(ViewerTestSupport.waitFor(() -> unauthorized.equals(ShadowToast.getTextOfLatestToast()), 15));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unreachableDvrClosesTheViewer() throws Exception {
		support.startDvr();
		support.dvr.stop();	// nothing listens on its port any more
		DecoderActivity activity = support.startViewer(support.storeDvr("1234", 1, 0));
		String fail = activity.getString(R.string.ConnectionFail);
		assertTrue(ViewerTestSupport.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 15));
		assertTrue(activity.isFinishing());
	}

	// rules of 11: the grids a 16-channel DVR offers, their channel masks, paging bounds
	@Test
	public void gridsPagesAndMasksFollowTheChannelCount() throws Exception {
		support.settings.setProperty("channels", "16");
		DecoderActivity activity = login(1);
		assertTrue(dvrGets(0xFFFF0000));	// all channels on one page: 16CH
		assertEquals("[HQ/LQ, Sound mode, Playback, 4CH, 9CH, 16CH, DVR settings]", menu(activity).toString());
		fling(activity, 250, 50);	// one page only: no paging
		ViewerTestSupport.waitFor(() -> false, 1);
		assertEquals(0, activity.decoder.currentChannel.intValue());
		assertEquals(0xFFFF0000, support.dvr.lastVideoMask);

		shadowOf(activity).clickMenuItem(5);	// 4CH
		assertTrue(dvrGets(0x000F0000));
		fling(activity, 50, 250);	// back from the first page: the last (channels 13-16)
		assertTrue(dvrGets(0xF0000000));
		fling(activity, 250, 50);	// on from the last page: the first
		assertTrue(dvrGets(0x000F0000));
		shadowOf(activity).clickMenuItem(6);	// 9CH
		assertTrue(dvrGets(0x01FF0000));
		shadowOf(activity).clickMenuItem(1);	// HQ
		assertTrue(dvrGets(0x000001FF));
		shadowOf(activity).clickMenuItem(7);	// 16CH, still high quality
		assertTrue(dvrGets(0x0000FFFF));
	}

	// rules of 11: without ShowAllChannel the first page is the primary channel's (PCP1)
	@Test
	public void firstPageIsThePrimaryChannels() throws Exception {
		support.settings.setProperty("channels", "8");
		support.settings.setProperty("param.PCP1", "0x20");	// channel 6
		DecoderActivity activity = login(0);
		assertTrue(dvrGets(0x00F00000));	// 2x2 page 2: channels 5-8, low quality
		assertEquals(1, activity.decoder.currentChannel.intValue());
		assertEquals("[HQ/LQ, Sound mode, Playback, 4CH, 9CH, DVR settings]", menu(activity).toString());
	}
}
