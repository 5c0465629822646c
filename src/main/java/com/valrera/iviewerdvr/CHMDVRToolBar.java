/*
 * Builds a DVR viewer overlay of button bars, a joystick and a preset spinner, and turns taps,
 * presses and joystick moves into byte commands that it publishes on string topics to subscribed
 * listeners. initView must run first: it creates every bar, and the other methods reach those
 * views without null checks. Outside playback the bottom bar holds relay, menu, snapshot and talk
 * buttons and can swap with the PTZ controls. startPlayback switches to a playback bar whose taps
 * drive the mode and step fields. Each button's view id picks its branch in onClick or onTouch, so
 * the ids assigned in the init methods and the case labels must stay in step.
 */
package com.valrera.iviewerdvr;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import tw.com.ixvatia.event.Listener;
import tw.com.ixvatia.event.Source;
import tw.com.ixvatia.event.Subscription;
import tw.com.ixvatia.packet.PacketRecord;

/**
 * Acts both as an event source, where listeners subscribe per topic, and as a listener of its own
 * joystick, which it subscribes to under JOD1 in initView.
 */
public class CHMDVRToolBar extends FrameLayout implements View.OnClickListener, View.OnTouchListener, Source, Listener {

	/**
	 * Holds Subscription objects pairing a listener with a topic. Add, remove, clear and delivery
	 * all go through synchronized methods, so they do not interleave across threads.
	 */
	protected ArrayList listeners = new ArrayList();
	RelativeLayout topBarLayout = null;
	private HorizontalScrollView topScrollView = null;
	private LinearLayout topLinearLayout = null;
	RelativeLayout relayBarLayout = null;
	private HorizontalScrollView relayScrollView = null;
	private LinearLayout relayLinearLayout = null;
	RelativeLayout ptzMoveLayout = null;
	private ScrollView ptzMoveScrollView = null;
	private LinearLayout ptzMoveLinearLayout = null;
	RelativeLayout ptzIrisLayout = null;
	private ScrollView ptzIrisScrollView = null;
	private LinearLayout ptzIrisLinearLayout = null;
	/**
	 * Button view ids are 0 to 6 on the relay bar, 7 to 12 on the PTZ move bar, 13 to 17 on the
	 * PTZ iris bar and 18 to 25 on the playback bar; onClick and onTouch switch on these ids.
	 */
	ImageButton[] relayButtons = null;
	ImageButton[] ptzMoveButtons = null;
	ImageButton[] ptzIrisButtons = null;
	ImageButton[] topButtons = null;
	RelativeLayout joystickLayout = null;
	CHMJoystick joystick = null;
	RelativeLayout presetLayout = null;
	ArrayAdapter presetAdapter = null;
	Spinner presetSpinner = null;
	/**
	 * Written into byte 1 of every PTZ packet sent on TBPC1, read through getAddress.
	 */
	byte address = 0;
	/**
	 * One flag per relay 0 to 3. A false flag makes taps and presses on that relay send nothing.
	 */
	private boolean[] relayEnabled = { true, true, true, true };
	/**
	 * Chooses which bottom bar toggleTopBar flips: it becomes true in startPlayback and false
	 * again on stop (id 20).
	 */
	private Boolean inPlayback = false;
	/**
	 * Set only by the two-argument constructor. The XML constructors leave it 0, so relay buttons
	 * 0 to 3 start hidden.
	 */
	private int layoutStyle;

	// 0: reverse fast play, 1: reverse step, 2: stopped, 3: play, 4: forward step, 5: fast play
	private int mode = 2;
	// speed step within the current mode
	private int step = 0;
	// recording time of the frame last shown, where playback picks up again
	public int playbackTime = 0;

	/**
	 * The stored layoutStyle is read in initRelayBar, so it has to be set before initView runs.
	 */
	public CHMDVRToolBar(Context context, int layoutStyle) {
		super(context);
		this.layoutStyle = layoutStyle;
	}

	public CHMDVRToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CHMDVRToolBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds the playback bar: a horizontally scrolling row of eight square buttons, each size
	 * pixels on a side, bottom-centred and hidden until startPlayback. Buttons are added in
	 * display order: menu (25) and snapshot (24) first, then reverse fast, reverse step, stop,
	 * play, forward step and fast play (18 to 23). Because of this, the array index differs from
	 * the left-to-right position for the first two buttons.
	 */
	private void initTopBar(Context context, int size) {
		topBarLayout = new RelativeLayout(context);
		topScrollView = new HorizontalScrollView(context);
		topLinearLayout = new LinearLayout(context);
		topButtons = new ImageButton[8];
		topLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

		topButtons[7] = new ImageButton(context);
		topButtons[7].setBackgroundColor(Color.TRANSPARENT);
		topButtons[7].setPadding(0, 0, 0, 0);
		topButtons[7].setScaleType(ImageView.ScaleType.FIT_XY);
		topButtons[7].setImageResource(R.drawable.option_menu);
		topButtons[7].setId(25);
		topLinearLayout.addView(topButtons[7], size, size);
		topButtons[7].setOnClickListener(this);

		topButtons[6] = new ImageButton(context);
		topButtons[6].setBackgroundColor(Color.TRANSPARENT);
		topButtons[6].setPadding(0, 0, 0, 0);
		topButtons[6].setScaleType(ImageView.ScaleType.FIT_XY);
		topButtons[6].setImageResource(R.drawable.snapshotbtn);
		topButtons[6].setId(24);
		topLinearLayout.addView(topButtons[6], size, size);
		topButtons[6].setOnClickListener(this);

		topButtons[0] = new ImageButton(context);
		topButtons[0].setBackgroundColor(Color.TRANSPARENT);
		topButtons[0].setPadding(0, 0, 0, 0);
		topButtons[0].setScaleType(ImageView.ScaleType.FIT_XY);
		topButtons[0].setImageResource(R.drawable.pview_rfplay_up);
		topButtons[0].setId(18);
		topLinearLayout.addView(topButtons[0], size, size);
		topButtons[0].setOnClickListener(this);

		topButtons[1] = new ImageButton(context);
		topButtons[1].setBackgroundColor(Color.TRANSPARENT);
		topButtons[1].setPadding(0, 0, 0, 0);
		topButtons[1].setScaleType(ImageView.ScaleType.FIT_XY);
		topButtons[1].setImageResource(R.drawable.pview_rstep_up);
		topButtons[1].setId(19);
		topLinearLayout.addView(topButtons[1], size, size);
		topButtons[1].setOnClickListener(this);

		topButtons[2] = new ImageButton(context);
		topButtons[2].setBackgroundColor(Color.TRANSPARENT);
		topButtons[2].setPadding(0, 0, 0, 0);
		topButtons[2].setScaleType(ImageView.ScaleType.FIT_XY);
		topButtons[2].setImageResource(R.drawable.pview_stop_up);
		topButtons[2].setId(20);
		topLinearLayout.addView(topButtons[2], size, size);
		topButtons[2].setOnClickListener(this);

		topButtons[3] = new ImageButton(context);
		topButtons[3].setBackgroundColor(Color.TRANSPARENT);
		topButtons[3].setPadding(0, 0, 0, 0);
		topButtons[3].setScaleType(ImageView.ScaleType.FIT_XY);
		topButtons[3].setImageResource(R.drawable.pview_play_up);
		topButtons[3].setId(21);
		topLinearLayout.addView(topButtons[3], size, size);
		topButtons[3].setOnClickListener(this);

		topButtons[4] = new ImageButton(context);
		topButtons[4].setBackgroundColor(Color.TRANSPARENT);
		topButtons[4].setPadding(0, 0, 0, 0);
		topButtons[4].setScaleType(ImageView.ScaleType.FIT_XY);
		topButtons[4].setImageResource(R.drawable.pview_fstep_up);
		topButtons[4].setId(22);
		topLinearLayout.addView(topButtons[4], size, size);
		topButtons[4].setOnClickListener(this);

		topButtons[5] = new ImageButton(context);
		topButtons[5].setBackgroundColor(Color.TRANSPARENT);
		topButtons[5].setPadding(0, 0, 0, 0);
		topButtons[5].setScaleType(ImageView.ScaleType.FIT_XY);
		topButtons[5].setImageResource(R.drawable.pview_ffplay_up);
		topButtons[5].setId(23);
		topLinearLayout.addView(topButtons[5], size, size);
		topButtons[5].setOnClickListener(this);

		// The row sits inside the scroll view so it can scroll when eight buttons are wider than
		// the screen. topBarLayout fills the width, and the scroll view is pinned to its bottom
		// centre.
		topScrollView.addView(topLinearLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		android.widget.RelativeLayout.LayoutParams topBarLp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(topBarLayout, topBarLp);
		android.widget.RelativeLayout.LayoutParams scrollLp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		scrollLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		scrollLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		topBarLayout.addView(topScrollView, scrollLp);
		// startPlayback and toggleTopBar show it; stop hides it.
		topScrollView.setVisibility(GONE);
	}

	/**
	 * While the joystick, and with it the PTZ control set, is visible, this always hides the relay
	 * bar, so the relay bar and the PTZ controls never show at the same time.
	 */
	private void setRelayBarVisible(boolean toVisible) {
		if (!this.isJoystickVisible()) {
			if (toVisible)
				relayScrollView.setVisibility(VISIBLE);
			else
				relayScrollView.setVisibility(GONE);
		} else
			relayScrollView.setVisibility(GONE);
	}

	/**
	 * Builds the live-view bottom bar: seven buttons whose ids equal their index. Ids 0 to 3 are
	 * relays, then menu (4), snapshot (5) and talk (6). Talk gets a touch listener so it can act
	 * while held; the others use clicks.
	 */
	private void initRelayBar(Context context, int size) {
		relayBarLayout = new RelativeLayout(context);
		relayScrollView = new HorizontalScrollView(context);
		relayLinearLayout = new LinearLayout(context);
		relayButtons = new ImageButton[7];
		relayLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		relayLinearLayout.setPadding(5, 5, 5, 5);
		for (int i = 0; i < relayButtons.length; i++) {
			relayButtons[i] = new ImageButton(context);
			relayButtons[i].setBackgroundColor(Color.TRANSPARENT);
			relayButtons[i].setPadding(2, 2, 2, 2);
			relayButtons[i].setScaleType(ImageView.ScaleType.FIT_XY);
			if (i == 4)
				relayButtons[i].setImageResource(R.drawable.option_menu);
			else if (i == 5)
				relayButtons[i].setImageResource(R.drawable.snapshotbtn);
			else if (i == 6)
				relayButtons[i].setImageResource(R.drawable.talkbtn);
			else
				relayButtons[i].setImageResource(R.drawable.relaydisable);
			// The id doubles as the relay number in onClick and setRelayEnabled, so relay buttons
			// must keep ids 0 to 3.
			relayButtons[i].setId(i);
			relayLinearLayout.addView(relayButtons[i], size, size);
			if (i == 6)
				relayButtons[i].setOnTouchListener(this);
			else
				relayButtons[i].setOnClickListener(this);
			// relay buttons are only shown for layout style 2 (the viewer's)
			if (i < 4 && layoutStyle != 2)
				relayButtons[i].setVisibility(GONE);
		}
		relayScrollView.addView(relayLinearLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		android.widget.RelativeLayout.LayoutParams relayBarLp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(relayBarLayout, relayBarLp);
		android.widget.RelativeLayout.LayoutParams scrollLp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		scrollLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		scrollLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		relayBarLayout.addView(relayScrollView, scrollLp);
		// Stays hidden until toggleTopBar shows it outside playback.
		relayScrollView.setVisibility(GONE);
	}

	/**
	 * Builds the vertical PTZ bar on the left edge, with ids 7 to 12 in array order. All six
	 * buttons use touch listeners, so each command can start on press and stop on release.
	 */
	private void initPtzMoveBar(Context context, int size) {
		ptzMoveLayout = new RelativeLayout(context);
		ptzMoveScrollView = new ScrollView(context);
		ptzMoveLinearLayout = new LinearLayout(context);
		ptzMoveButtons = new ImageButton[6];
		ptzMoveLinearLayout.setOrientation(LinearLayout.VERTICAL);
		ptzMoveLinearLayout.setPadding(5, 5, 5, 5);
		for (int i = 0; i < ptzMoveButtons.length; i++) {
			ptzMoveButtons[i] = new ImageButton(context);
			ptzMoveButtons[i].setBackgroundColor(Color.TRANSPARENT);
			ptzMoveButtons[i].setPadding(2, 2, 2, 2);
			ptzMoveButtons[i].setScaleType(ImageView.ScaleType.FIT_XY);
			ptzMoveButtons[i].setId(i + 7);
			ptzMoveLinearLayout.addView(ptzMoveButtons[i], size, size);
			ptzMoveButtons[i].setOnTouchListener(this);
		}
		ptzMoveButtons[0].setImageResource(R.drawable.ptz_auto_up);
		ptzMoveButtons[1].setImageResource(R.drawable.ptz_focusin_up);
		ptzMoveButtons[2].setImageResource(R.drawable.ptz_focusout_up);
		ptzMoveButtons[3].setImageResource(R.drawable.ptz_zoomin_up);
		ptzMoveButtons[4].setImageResource(R.drawable.ptz_zoomout_up);
		ptzMoveButtons[5].setImageResource(R.drawable.ptz_exit);
		ptzMoveScrollView.addView(ptzMoveLinearLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		android.widget.RelativeLayout.LayoutParams ptzMoveBarLp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		this.addView(ptzMoveLayout, ptzMoveBarLp);
		android.widget.RelativeLayout.LayoutParams scrollLp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		scrollLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		scrollLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		ptzMoveLayout.addView(ptzMoveScrollView, scrollLp);
	}

	/**
	 * Called from finalize to drop every subscription at once.
	 */
	private final synchronized void clearListeners() {
		listeners.clear();
	}

	/**
	 * Builds the vertical bar on the right edge, with ids 13 to 17. Like the move bar, it is
	 * driven from onTouch on press and release.
	 */
	private void initPtzIrisBar(Context context, int size) {
		ptzIrisLayout = new RelativeLayout(context);
		ptzIrisScrollView = new ScrollView(context);
		ptzIrisLinearLayout = new LinearLayout(context);
		ptzIrisButtons = new ImageButton[5];
		ptzIrisLinearLayout.setOrientation(LinearLayout.VERTICAL);
		ptzIrisLinearLayout.setPadding(5, 5, 5, 5);
		for (int i = 0; i < ptzIrisButtons.length; i++) {
			ptzIrisButtons[i] = new ImageButton(context);
			ptzIrisButtons[i].setBackgroundColor(Color.TRANSPARENT);
			ptzIrisButtons[i].setPadding(2, 2, 2, 2);
			ptzIrisButtons[i].setScaleType(ImageView.ScaleType.FIT_XY);
			ptzIrisButtons[i].setId(i + 13);
			ptzIrisLinearLayout.addView(ptzIrisButtons[i], size, size);
			ptzIrisButtons[i].setOnTouchListener(this);
		}
		ptzIrisButtons[0].setImageResource(R.drawable.ptz_irisopen_up);
		ptzIrisButtons[1].setImageResource(R.drawable.ptz_irisclose_up);
		ptzIrisButtons[2].setImageResource(R.drawable.ptz_set);
		ptzIrisButtons[3].setImageResource(R.drawable.ptz_go);
		ptzIrisButtons[4].setImageResource(R.drawable.ptz_clear_up);
		ptzIrisScrollView.addView(ptzIrisLinearLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		android.widget.RelativeLayout.LayoutParams ptzIrisBarLp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		this.addView(ptzIrisLayout, ptzIrisBarLp);
		android.widget.RelativeLayout.LayoutParams scrollLp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		scrollLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		scrollLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		ptzIrisLayout.addView(ptzIrisScrollView, scrollLp);
	}

	/**
	 * Maps mode and step to one state byte. Reverse fast play gives step + 5 (step 2 gives 7),
	 * fast play gives step + 11 (step 3 gives 14) and play gives 0. Every other mode gives 3, the
	 * code stop sends. For reverse fast play, play and fast play these match the codes onClick
	 * sends.
	 */
	public byte getStateCode() {
		byte s = 0;
		switch (mode) {
		case 0:
			s = (byte) (step + 6 - 1);
			break;
		case 3:
			s = (byte) 0;
			break;
		case 5:
			s = (byte) (step + 12 - 1);
			break;
		default:
			s = (byte) 3;
		}
		return s;
	}

	/**
	 * Relay numbers outside 0 to 3 are ignored, so the menu, snapshot and talk buttons are never
	 * touched. relayButtons must already exist from initView. The icon switches between the
	 * disabled image and the off image.
	 */
	public void setRelayEnabled(int relay, boolean enable) {
		if (relay < 0 || relay > 3)
			return;
		relayEnabled[relay] = enable;
		if (!enable)
			relayButtons[relay].setImageResource(R.drawable.relaydisable);
		else
			relayButtons[relay].setImageResource(R.drawable.relayoff);
	}

	/**
	 * Must be called once before any other method that touches the views. Bars are added to this
	 * FrameLayout in the order relay, PTZ move, PTZ iris, playback, joystick, preset, and later
	 * children draw above earlier ones where they overlap.
	 */
	public void initView(Context context, int size) {
		initRelayBar(context, size);
		initPtzMoveBar(context, size);
		initPtzIrisBar(context, size);
		initTopBar(context, size);
		joystickLayout = new RelativeLayout(context);
		joystick = new CHMJoystick(context);
		joystick.setImageResource(R.drawable.joystick);
		joystick.setBackgroundColor(Color.TRANSPARENT);
		joystick.setPadding(2, 2, 2, 2);
		joystick.setScaleType(ImageView.ScaleType.FIT_XY);
		android.widget.RelativeLayout.LayoutParams jlp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(joystickLayout, jlp);
		// The joystick is twice the button size on each side; for example, 60-pixel buttons give a
		// 120 by 120 joystick, pinned to the bottom centre.
		android.widget.RelativeLayout.LayoutParams jlps = new android.widget.RelativeLayout.LayoutParams(size * 2, size * 2);
		jlps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		jlps.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		joystickLayout.addView(joystick, jlps);
		// Joystick moves come back through onMessage under JOD1; finalize removes this
		// subscription.
		joystick.addListener(this, "JOD1");

		presetLayout = new RelativeLayout(context);
		presetAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
		// Fills the spinner with 256 entries, the strings 0 to 255, so each selected position
		// equals the number it shows.
		for (int i = 0; i <= 255; i++)
			presetAdapter.add(Integer.toString(i));
		presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		presetSpinner = new Spinner(context);
		presetSpinner.setAdapter(presetAdapter);
		presetSpinner.setOnItemSelectedListener(new ToolBarItemSelectListener(this));
		android.widget.RelativeLayout.LayoutParams presetBarLp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(presetLayout, presetBarLp);
		android.widget.RelativeLayout.LayoutParams presetlps = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		presetlps.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		presetlps.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		presetLayout.addView(presetSpinner, presetlps);
		// Starts with the PTZ bars, joystick and preset hidden. Together with the relay and
		// playback bars, which start GONE, no button is visible after init.
		this.setControlsVisible(false);
	}

	/**
	 * Delivers msg to each subscription whose topic matches, in the order they were added, on the
	 * caller's thread and while holding this object's lock. Every matching listener gets the same
	 * msg object. A NoSuchElementException is caught, and the loop goes back to hasNext.
	 */
	public final synchronized void notifyListeners(String topic, Object msg) {
		Iterator i = listeners.iterator();
		while (i.hasNext())
			try {
				Subscription s = (Subscription) (i.next());
				if (s.matchesTopic(topic))
					s.deliver(this, topic, msg);
			} catch (NoSuchElementException e) {
			}
	}

	/**
	 * Turns a joystick event into a PTZ packet { code, address, speed }. The direction in msg[0]
	 * (0 to 7) maps to code direction + 11, and msg[1] passes through as the speed. For example,
	 * direction 2 at speed 5 sends { 13, address, 5 } on TBPC1; any other direction sends nothing.
	 * msg must be a byte array of at least two elements, since msg[1] is read before the topic is
	 * checked.
	 */
	@Override
	public void onMessage(Source s, String topic, Object msg) {
		byte[] speedPtz = new byte[3];
		speedPtz[1] = this.getAddress();
		speedPtz[2] = ((byte[]) msg)[1];
		if (topic.equals("JOD1")) {
			// joystick direction in msg[0], speed in msg[1]
			switch (((byte[]) msg)[0]) {
			case 0:
				speedPtz[0] = 11;
				notifyListeners("TBPC1", speedPtz);
				break;
			case 1:
				speedPtz[0] = 12;
				notifyListeners("TBPC1", speedPtz);
				break;
			case 2:
				speedPtz[0] = 13;
				notifyListeners("TBPC1", speedPtz);
				break;
			case 3:
				speedPtz[0] = 14;
				notifyListeners("TBPC1", speedPtz);
				break;
			case 4:
				speedPtz[0] = 15;
				notifyListeners("TBPC1", speedPtz);
				break;
			case 5:
				speedPtz[0] = 16;
				notifyListeners("TBPC1", speedPtz);
				break;
			case 6:
				speedPtz[0] = 17;
				notifyListeners("TBPC1", speedPtz);
				break;
			case 7:
				speedPtz[0] = 18;
				notifyListeners("TBPC1", speedPtz);
				break;
			}
		}
	}

	/**
	 * Always appends, so adding the same listener and topic twice gives two entries, and that
	 * listener then gets each matching message twice.
	 */
	public final synchronized void addListener(Listener l, String topic) {
		Subscription s = new Subscription(l, topic);
		listeners.add(s);
	}

	/**
	 * Enters playback from a record given by the caller, ignoring null. It sets play mode at step
	 * 1, hides the PTZ controls and relay bar and shows the playback bar. It then sends the record
	 * written into 13 bytes on TBPC2, with byte 12 set to the play code 0 that onClick also uses.
	 */
	public void startPlayback(PacketRecord packet) {
		if (packet == null)
			return;
		inPlayback = true;
		mode = 3;
		step = 1;
		this.setControlsVisible(false);
		this.setRelayBarVisible(false);
		topScrollView.setVisibility(VISIBLE);
		byte[] command = new byte[13];
		packet.writeTo(command);
		// Set after writeTo so the play code replaces whatever writeTo put in the last byte.
		command[12] = 0;
		notifyListeners("TBPC2", command);
	}

	/**
	 * Shows or hides the PTZ move and iris bars, joystick and preset spinner together. Showing
	 * them also hides the relay bar. Hiding them leaves the relay bar hidden; it comes back only
	 * through toggleTopBar.
	 */
	public void setControlsVisible(boolean isVisible) {
		if (isVisible) {
			relayScrollView.setVisibility(GONE);
			ptzIrisScrollView.setVisibility(VISIBLE);
			ptzMoveScrollView.setVisibility(VISIBLE);
			joystickLayout.setVisibility(VISIBLE);
			presetLayout.setVisibility(VISIBLE);
		} else {
			ptzIrisScrollView.setVisibility(GONE);
			ptzMoveScrollView.setVisibility(GONE);
			joystickLayout.setVisibility(GONE);
			presetLayout.setVisibility(GONE);
		}
	}

	/**
	 * Out-of-range relay numbers read as disabled instead of indexing past the array.
	 */
	public boolean isRelayEnabled(int relay) {
		if (relay < 0 || relay > 3)
			return false;
		return relayEnabled[relay];
	}

	public byte getAddress() {
		return address;
	}

	/**
	 * Builds a fresh Subscription and removes the first list element equal to it, so whether it
	 * finds an existing entry depends on Subscription.equals.
	 */
	public final synchronized void removeListener(Listener l, String topic) {
		Subscription s = new Subscription(l, topic);
		listeners.remove(s);
	}

	/**
	 * Outside playback it flips the relay bar, which stays hidden while the PTZ controls are up;
	 * during playback it flips the playback bar.
	 */
	public void toggleTopBar() {
		if (!this.inPlayback) {
			if (relayScrollView.getVisibility() == VISIBLE)
				this.setRelayBarVisible(false);
			else
				this.setRelayBarVisible(true);
		} else {
			if (topScrollView.getVisibility() == VISIBLE)
				topScrollView.setVisibility(GONE);
			else
				topScrollView.setVisibility(VISIBLE);
		}
	}

	/**
	 * Stands for the whole PTZ control set, since setControlsVisible always changes the joystick
	 * together with the PTZ bars and preset.
	 */
	public boolean isJoystickVisible() {
		return joystickLayout.getVisibility() == VISIBLE;
	}

	/**
	 * Drops all subscriptions and unsubscribes from the joystick when the toolbar is finalized.
	 * The null check covers a toolbar whose initView never ran.
	 */
	@Override
	protected void finalize() {
		clearListeners();
		if (joystick != null)
			joystick.removeListener(this, "JOD1");
		joystick = null;
	}

	/**
	 * Handles taps on relay, menu, snapshot and playback buttons by view id. Several playback
	 * branches, when entering their mode from another one, send TBCBC1 and TCQS1 and then a
	 * 13-byte command built from a new PacketRecord, with the speed code in byte 12. Repeating the
	 * current mode, and some transitions, send a one-byte code instead. Every playback branch ends
	 * by sending on TBPC2.
	 */
	@Override
	public void onClick(View v) {
		// Every branch that reaches TBPC2 replaces this empty array first.
		byte[] command = {};
		switch (v.getId()) {
		case 0:
			// Relay taps send the relay number as a Byte on TBRC1, and only when that relay is
			// enabled.
			if (relayEnabled[0])
				notifyListeners("TBRC1", new Byte((byte) 0));
			break;
		case 1:
			if (relayEnabled[1])
				notifyListeners("TBRC1", new Byte((byte) 1));
			break;
		case 2:
			if (relayEnabled[2])
				notifyListeners("TBRC1", new Byte((byte) 2));
			break;
		case 3:
			if (relayEnabled[3])
				notifyListeners("TBRC1", new Byte((byte) 3));
			break;
		// Menu sits on both the relay bar (4) and the playback bar (25), so both ids share one
		// branch; snapshot does the same with 5 and 24.
		case 4:
		case 25:
			notifyListeners("TCOM1", null);
			break;
		case 5:
		case 24:
			notifyListeners("TBSS1", null);
			break;
		case 18:
			// reverse fast play: speed up while already running, else restart
			if (mode == 0 && step > 0 && step < 7) {
				step++;
				command = new byte[1];
				command[0] = (byte) (step + 6 - 1);
			} else {
				mode = 0;
				step = 1;
				notifyListeners("TBCBC1", null);
				notifyListeners("TCQS1", null);

				// The record carries playbackTime in timeLow, with timeHigh, command and
				// subCommand all 0; every playback branch below builds it the same way.
				PacketRecord record = new PacketRecord();
				record.command = 0;
				record.subCommand = 0;
				record.timeLow = playbackTime;
				record.timeHigh = 0;
				command = new byte[13];
				// writeTo must run before command[12] is set, so that the speed code written next
				// overrides whatever the record put in that byte.
				record.writeTo(command);
				command[12] = (byte) (step + 6 - 1);
			}
			notifyListeners("TBPC2", command);
			break;
		case 19:
			// reverse step
			command = new byte[1];
			command[0] = 4;
			// Entering reverse step from another mode sends the full record with code 4. Further
			// taps while already in reverse step send only the one-byte 4 set above.
			if (mode != 1) {
				notifyListeners("TBCBC1", null);
				notifyListeners("TCQS1", null);

				PacketRecord record = new PacketRecord();
				record.command = 0;
				record.subCommand = 0;
				record.timeLow = playbackTime;
				record.timeHigh = 0;
				command = new byte[13];
				record.writeTo(command);
				command[12] = 4;
			}
			mode = 1;
			step = 1;
			notifyListeners("TBPC2", command);
			break;
		case 20:
			// stop
			inPlayback = false;
			mode = 2;
			step = 0;
			command = new byte[1];
			command[0] = 3;
			topScrollView.setVisibility(GONE);
			notifyListeners("TBCBC1", null);
			notifyListeners("TCQS1", null);
			notifyListeners("TBPC2", command);
			break;
		case 21:
			// play
			if (mode != 3) {
				command = new byte[1];
				command[0] = 0;
				if (mode != 4) {
					notifyListeners("TBCBC1", null);
					notifyListeners("TCQS1", null);
					PacketRecord record = new PacketRecord();
					record.command = 0;
					record.subCommand = 0;
					record.timeLow = playbackTime;
					record.timeHigh = 0;
					command = new byte[13];
					record.writeTo(command);
					command[12] = 0;
				}
				mode = 3;
				step = 1;
				notifyListeners("TBPC2", command);
			}
			break;
		case 22:
			// forward step
			if (mode != 4) {
				notifyListeners("TBCBC1", null);
				notifyListeners("TCQS1", null);
				PacketRecord record = new PacketRecord();
				record.command = 0;
				record.subCommand = 0;
				record.timeLow = playbackTime;
				record.timeHigh = 0;
				command = new byte[13];
				record.writeTo(command);
				command[12] = 1;
			} else {
				command = new byte[1];
				command[0] = 1;
			}
			mode = 4;
			step = 1;
			notifyListeners("TBPC2", command);
			break;
		case 23:
			// fast play: speed up while already running, else restart
			if (mode == 5 && step > 0 && step < 7) {
				step++;
				command = new byte[1];
				command[0] = (byte) (step + 12 - 1);
			} else {
				step = 1;
				// Coming from reverse fast play or reverse step (modes 0 and 1), it sends TBCBC1,
				// TCQS1 and the full record with code 12. From stop, play, forward step, or fast
				// play at step 7, it sends only TBCBC1 and the one-byte 12.
				if (mode < 2) {
					notifyListeners("TBCBC1", null);
					notifyListeners("TCQS1", null);
					PacketRecord record = new PacketRecord();
					record.command = 0;
					record.subCommand = 0;
					record.timeLow = playbackTime;
					record.timeHigh = 0;
					command = new byte[13];
					record.writeTo(command);
					command[12] = (byte) (step + 12 - 1);
				} else {
					notifyListeners("TBCBC1", null);
					command = new byte[1];
					command[0] = (byte) (step + 12 - 1);
				}
				mode = 5;
			}
			notifyListeners("TBPC2", command);
			break;
		}
	}

	/**
	 * Drives press-and-hold buttons. On ACTION_DOWN a PTZ button sends { code, address, 1 } on
	 * TBPC1 and dims itself. On ACTION_UP or ACTION_CANCEL it sends the same code with 0 and
	 * restores full alpha. Talk (id 6) sends 1 and then 0 on TBTC1 in the same way. Returning
	 * false leaves the event unconsumed, so the button's own touch handling still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean sendCmds = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Press codes by id: 7 gives 6, 8 gives 2, 9 gives 3, 10 gives 0, 11 gives 1, 13 gives
			// 4, 14 gives 5, 15 gives 9, 16 gives 8, 17 gives 10. The release switch below must
			// use the same code for each id.
			switch (v.getId()) {
			case 0:
				if (relayEnabled[0]) {
					notifyListeners("TBRC1", new Byte((byte) 0));
					sendCmds = true;
				}
				break;
			case 1:
				if (relayEnabled[1]) {
					notifyListeners("TBRC1", new Byte((byte) 1));
					sendCmds = true;
				}
				break;
			case 2:
				if (relayEnabled[2]) {
					notifyListeners("TBRC1", new Byte((byte) 2));
					sendCmds = true;
				}
				break;
			case 3:
				if (relayEnabled[3]) {
					notifyListeners("TBRC1", new Byte((byte) 3));
					sendCmds = true;
				}
				break;
			case 4:
			case 25:
				notifyListeners("TCOM1", null);
				sendCmds = true;
				break;
			case 5:
			case 24:
				notifyListeners("TBSS1", null);
				sendCmds = true;
				break;
			case 6:
				notifyListeners("TBTC1", Integer.valueOf(1));
				sendCmds = true;
				break;
			case 7:
				notifyListeners("TBPC1", new byte[] { 6, this.getAddress(), 1 });
				sendCmds = true;
				break;
			case 8:
				notifyListeners("TBPC1", new byte[] { 2, this.getAddress(), 1 });
				sendCmds = true;
				break;
			case 9:
				notifyListeners("TBPC1", new byte[] { 3, this.getAddress(), 1 });
				sendCmds = true;
				break;
			case 10:
				notifyListeners("TBPC1", new byte[] { 0, this.getAddress(), 1 });
				sendCmds = true;
				break;
			case 11:
				notifyListeners("TBPC1", new byte[] { 1, this.getAddress(), 1 });
				sendCmds = true;
				break;
			// Exit (id 12) hides the whole PTZ control set on press and sends no packet; on
			// release it only gets its alpha back.
			case 12:
				this.setControlsVisible(false);
				sendCmds = true;
				break;
			case 13:
				notifyListeners("TBPC1", new byte[] { 4, this.getAddress(), 1 });
				sendCmds = true;
				break;
			case 14:
				notifyListeners("TBPC1", new byte[] { 5, this.getAddress(), 1 });
				sendCmds = true;
				break;
			case 15:
				notifyListeners("TBPC1", new byte[] { 9, this.getAddress(), 1 });
				sendCmds = true;
				break;
			case 16:
				notifyListeners("TBPC1", new byte[] { 8, this.getAddress(), 1 });
				sendCmds = true;
				break;
			case 17:
				notifyListeners("TBPC1", new byte[] { 10, this.getAddress(), 1 });
			default:
				sendCmds = true;
			}
			// Only a button that acted is dimmed to alpha 128 of 255, so a disabled relay keeps
			// full alpha. postInvalidate asks for a redraw even when called off the UI thread.
			if (sendCmds) {
				((ImageButton) v).setAlpha(128);
				v.postInvalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		// Release always restores full alpha, whether or not the press acted.
		case MotionEvent.ACTION_CANCEL:
			((ImageButton) v).setAlpha(0xff);
			v.postInvalidate();
			switch (v.getId()) {
			case 6:
				notifyListeners("TBTC1", Integer.valueOf(0));
				break;
			case 7:
				notifyListeners("TBPC1", new byte[] { 6, this.getAddress(), 0 });
				break;
			case 8:
				notifyListeners("TBPC1", new byte[] { 2, this.getAddress(), 0 });
				break;
			case 9:
				notifyListeners("TBPC1", new byte[] { 3, this.getAddress(), 0 });
				break;
			case 10:
				notifyListeners("TBPC1", new byte[] { 0, this.getAddress(), 0 });
				break;
			case 11:
				notifyListeners("TBPC1", new byte[] { 1, this.getAddress(), 0 });
				break;
			case 13:
				notifyListeners("TBPC1", new byte[] { 4, this.getAddress(), 0 });
				break;
			case 14:
				notifyListeners("TBPC1", new byte[] { 5, this.getAddress(), 0 });
				break;
			case 15:
				notifyListeners("TBPC1", new byte[] { 9, this.getAddress(), 0 });
				break;
			case 16:
				notifyListeners("TBPC1", new byte[] { 8, this.getAddress(), 0 });
				break;
			case 17:
				notifyListeners("TBPC1", new byte[] { 10, this.getAddress(), 0 });
			default:
				break;
			}
		}
		return false;
	}
}
