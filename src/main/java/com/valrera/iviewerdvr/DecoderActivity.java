/*
 * Runs the live view and playback screen for one stored DVR. onCreate loads the device row and
 * shows a cancelable progress dialog, onStart posts MSG_INIT_VIEW, and initViews builds a chain in
 * which the network client feeds loginClient, loginClient feeds dvrClient, and dvrClient feeds the
 * decoder view inside the toolbar. Events from these objects, the toolbar and the month view
 * arrive in onMessage by string tag. Most of them become MSG_ codes sent to handler, so
 * processMessage does the view work, while commands go back out through dvrClient.accept or
 * commandSender. viewState records which content view is shown so the back key can step out of
 * menus, and onStop tears the session down and finishes.
 */
package com.valrera.iviewerdvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import tw.com.ixvatia.event.ActionBarController;
import tw.com.ixvatia.event.Message2;
import tw.com.ixvatia.event.Listener;
import tw.com.ixvatia.event.MessageKind;
import tw.com.ixvatia.event.ScaleGestureHelper;
import tw.com.ixvatia.event.Source;
import tw.com.ixvatia.packet.AudioRecorder;
import tw.com.ixvatia.packet.ByteHolder;
import tw.com.ixvatia.packet.DvrClient;
import tw.com.ixvatia.packet.DvrInfoDatabase;
import tw.com.ixvatia.packet.PacketDecoder;
import tw.com.ixvatia.packet.PacketFactory;
import tw.com.ixvatia.packet.PacketRecord;
import tw.com.ixvatia.packet.PacketRecordReader;
import tw.com.ixvatia.packet.QueuedForwarder;
import tw.com.ixvatia.packet.TypedPayload;
import tw.com.ixvatia.net.NetClient;
import tw.com.ixvatia.media.CH264Decoder;

/**
 * Acts as Listener for the network client, dvrClient, the decoder, the toolbar and the month view,
 * and as the progress dialog's cancel listener. Every listener tag registered in initViews is
 * removed again in releaseResources.
 */
public class DecoderActivity
extends Activity
implements Listener, DialogInterface.OnCancelListener
{
	/**
	 * Built in onCreate for taps and double taps. touchHelper is only created on Froyo or later,
	 * so it stays null on older releases, and onTouchEvent repeats the same version check before
	 * using it.
	 */
	private GestureDetector gestureDetector = null;
	private ScaleGestureHelper touchHelper = null;
	
	float zoom = 1.0F;
	/**
	 * Values for viewState. onKeyDown maps them on back: 1 and 4 return to the toolbar, and 5 to 8
	 * return to the settings view.
	 */
	final static int STATE_STARTING = 0;
	final static int STATE_PLAYMENU = 1;
	final static int STATE_SETTINGMENU = 4;
	final static int STATE_MOTIONSETTING = 5;
	final static int STATE_SENSORSETTING = 6;
	final static int STATE_SECURITYSETTING = 7;
	final static int STATE_SECURITYHWSETTING = 8;
	
	/**
	 * Tracks the current content view. Every setContentView call in this class also sets this
	 * field, so the back key can tell where it should go.
	 */
	int viewState = STATE_STARTING;
	
	/**
	 * Pipeline objects created in initViews. releaseResources sets each of them back to null
	 * except connection, and the null checks in onMessage and processMessage depend on that.
	 */
	NetClient connection = null;
	PacketDecoder loginClient = null;
	DvrClient dvrClient = null;
	QueuedForwarder commandSender = null;
	CH264Decoder decoder = null;
	/**
	 * Created the first time a 35TRA success arrives while talkingRing is set. After that it is
	 * reused by reconnecting it to dvrClient.
	 */
	AudioRecorder talkback = null;
	
	// Parameter
	DvrSettings dvrInfo = null;
	
	/**
	 * Hosts the decoder view and the playback controls. It is nulled first in releaseResources, so
	 * DNMD1 events that arrive during teardown find no toolbar and send nothing.
	 */
	CHMDVRToolBar toolBar = null;
	MonthView monthView = null;
	
	/**
	 * Inflated once, on the first MSG_SHOW_SETTING_VIEW, and reused for every later visit. The
	 * motion, sensor and hardware refresh messages write into these views.
	 */
	View settingsView = null;
	View motionSettingView = null;
	View sensorSettingView = null;
	View securitySettingView = null;
	View securityHwSettingView = null;
	
	/**
	 * Obtained in onCreate and handed to the decoder in initViews. releaseResources clears the
	 * decoder's copy before it stops decoding.
	 */
	AudioManager audioManager = null;
	
	/**
	 * Set true only after the SC2 setup in onMessage has finished.
	 */
	boolean initialized = false;
	boolean ready = true;
	/**
	 * Copied from the device row's ShowAllChannel column. When true, SC2 opens a low-quality grid
	 * sized to the channel count instead of the primary-channel page.
	 */
	boolean showAllChannels = false;
	
	/**
	 * Last touch point seen while panning. Each move applies only the delta since this point, then
	 * updates it.
	 */
	int touchStartX = 0;
	int touchStartY = 0;
	boolean toolBarShown = false;
	int zoomCenterX = 0;
	int zoomCenterY = 0;
	
	/**
	 * Codes for handler messages. processMessage switches on msg.what and matches one case to each
	 * code.
	 */
	final static int MSG_INIT_VIEW = 0;
	final static int MSG_TOGGLEQUALITY = 1;
	final static int MSG_SHOWALLCHANNELS = 2;
	final static int MSG_NEXTPAGE = 3;
	final static int MSG_PREVIOUSPAGE = 4;
	final static int MSG_CONNECTFAIL = 5;
	final static int MSG_SHOWAUDIOMENU = 6;
	final static int MSG_UPDATERELAYSTATUS = 7;
	final static int MSG_INITIALIZERELAY = 8;
	final static int MSG_TOGGLEPTZCONTROL = 9;
	final static int MSG_TALK_REQUEST_FAIL_DIALOG = 10;
	final static int MSG_SHOW_PLAYMENU = 11;
	final static int MSG_MONTHDATARECEIVED = 12;
	final static int MSG_AVAILABLEMINUTESRECEIVED = 13;
	final static int MSG_PLAYEVENTVIDEO = 14;
	final static int MSG_SHOW_SETTING_VIEW = 15;
	
	final static int MSG_REFRESH_HW_INFO = 16;
	final static int MSG_SHOW_SNAPTOAST = 17;
	
	final static int MSG_CLOSE_MENU = 18;
	final static int MSG_OPEN_MENU = 19;
	final static int MSG_REFRESH_SCHEDULE_VIEW = 20;
	
	final static int MSG_REFRESH_MOTION_SETTING_VIEW = 21;
	final static int MSG_REFRESH_SENSOR_SETTING_VIEW = 22;
	
	final static String TAG = "DecoderActivity";
	
	/**
	 * Set to this in onCreate and used for toasts and for building the month view. It is null
	 * until onCreate has found a device row.
	 */
	private Context context = null;
	/**
	 * True from a talk request (TBTC1 nonzero) until the talk ends (TBTC1 zero). A 35TRA success
	 * starts the recorder only while this is set.
	 */
	private boolean talkingRing = false;
	/**
	 * Set by onCreate when the intent carries EventTime, EventChannel and MessageIndex together.
	 * It makes SC2 start event playback and makes a playback stop finish the activity.
	 */
	boolean fromEvent = false;
	private int eventTime = 0;
	private int eventChannel = 1;
	private long messageIndex = 0;
	/**
	 * Shown in onCreate and dismissed on the first SC2 or in onStop.
	 */
	ProgressDialog progressDialog = null;
	
	/**
	 * Shared click handler for every button in the settings views, built with this activity as its
	 * owner.
	 */
	private DvrSettingClickListener clickHandler = new DvrSettingClickListener(DecoderActivity.this);
	
	/**
	 * Sends dvrClient the channel mask for the given view. The rate adjustments use the decoder's
	 * current fields, not the arguments. Nothing happens before dvrClient exists.
	 */
	final void applyLayout(final int channel, final int soundChannel, final boolean showDetail, final boolean fullScreen, final boolean quality){
		if(this.dvrClient!=null){
			this.dvrClient.adjustRate(true, this.decoder.highQuality, this.decoder.singleView, this.decoder.currentChannel, this.decoder.layoutMode, 1);
			this.dvrClient.adjustRate(true, this.decoder.highQuality, this.decoder.singleView, this.decoder.currentChannel, this.decoder.layoutMode, 1);
			// Playback, where prebuffer is enabled, requests stream type 2, and live view requests
			// 1.
			final int streamType = this.decoder.prebufferEnabled ? 2: 1;
			// The sound mask has one bit for the audio channel. For example, showDetail true with
			// soundChannel 2 gives 0x04, and showDetail false gives 0, which requests no audio.
			final int soundChannelMask = showDetail ? (1 << soundChannel) : 0;
			// Low 16 bits select channels in high quality, high 16 bits in low quality
			if(fullScreen){
				if(quality){
					// One high-quality channel. For example, channel 3 gives 1 << 3 = 0x00000008.
					this.dvrClient.applyChannelMask( (1 << channel), soundChannelMask, streamType, 0 );
				}else{
					// The same channel in the low-quality half. For example, channel 3 gives
					// 0x00010000 << 3 = 0x00080000.
					this.dvrClient.applyChannelMask( (0x00010000 << channel), soundChannelMask, streamType, 0 );
				}
			}else{
				if(quality){
					// In grids, channel is a page number. Layout 2 with page 1 gives 0x0F << 4 =
					// 0xF0, which is channels 4 to 7. Layout 3 with page 0 gives 0x1FF, which is
					// channels 0 to 8. Layout 4 asks for all 16 whatever the page. Any other
					// layoutMode sends no mask at all.
					if(this.decoder.layoutMode==2)
						this.dvrClient.applyChannelMask( 0x0F << (channel*4), soundChannelMask, streamType, 0 );
					else if(this.decoder.layoutMode==3)
						this.dvrClient.applyChannelMask( 0x1FF << (channel*8), soundChannelMask, streamType, 0 );
					else if(this.decoder.layoutMode==4)
						this.dvrClient.applyChannelMask( 0xFFFF, soundChannelMask, streamType, 0 );
				}else{
					// These are the same grid shapes moved into the high 16 bits. For example,
					// layout 2 with page 1 gives 0x0F0000 << 4 = 0x00F00000.
					if(this.decoder.layoutMode==2)
						this.dvrClient.applyChannelMask( 0x0F0000 << (channel*4), soundChannelMask, streamType, 0 );
					else if(this.decoder.layoutMode==3)
						this.dvrClient.applyChannelMask( 0x1FF0000 << (channel*8), soundChannelMask, streamType, 0 );
					else if(this.decoder.layoutMode==4)
						this.dvrClient.applyChannelMask( 0xFFFF0000, soundChannelMask, streamType, 0 );
				}
			}
		}
	}
	
	/**
	 * Does the view work for one handler message. It reads the decoder, dvrClient and view fields,
	 * which may already be null after releaseResources, so most cases check them first.
	 */
	final void processMessage(final Message msg){
		ArrayList<CharSequence> itemList = null;
		AlertDialog.Builder itemsDialog = null;
		switch(msg.what){
		case MSG_INIT_VIEW:
			initViews();
			break;
		case MSG_TOGGLEQUALITY:
			if(this.decoder!=null){
				// Flips quality and sends the new mask at once, keeping the current channel, sound
				// channel and view mode.
				this.decoder.highQuality = !this.decoder.highQuality;
				this.applyLayout(this.decoder.currentChannel, this.decoder.getSoundChannel(), this.decoder.isSoundOn(), this.decoder.singleView, this.decoder.highQuality);
				this.decoder.showChannelToast();
			}
			break;
		case MSG_SHOWALLCHANNELS:
			if(this.decoder!=null){
				// The menu handler has already set singleView, layoutMode and the page, so this
				// case only resends the mask and redraws.
				this.applyLayout(this.decoder.currentChannel, this.decoder.getSoundChannel(), this.decoder.isSoundOn(), this.decoder.singleView, this.decoder.highQuality);
				this.decoder.requestRedraw();
				this.decoder.showChannelToast();
			}
			break;
		case MSG_NEXTPAGE:
			// Paging is allowed in single view, or in a grid that does not already show every
			// channel. For example, layout 2 with 8 channels can page, but layout 2 with exactly 4
			// channels cannot, because its one page holds them all.
			if(this.decoder.singleView || !(
					((this.decoder.layoutMode==2) && (this.decoder.channelCount==4)) ||
					((this.decoder.layoutMode==3) && (this.decoder.channelCount==8)) ||
					((this.decoder.layoutMode==4) && (this.decoder.channelCount==16))
					)){
				// In full screen the new channel is also kept in soundChannel, unless the channel
				// is locked.
				if(this.decoder.singleView){
					if(!this.decoder.audioChannelFixed)
						this.decoder.soundChannel = this.decoder.nextPage();
				}
				// switchChannel detaches the decoder, updates its fields and then sends the mask
				// for the new page or channel.
				switchChannel( this.decoder.nextPage(), this.decoder.getSoundChannel(), this.decoder.isSoundOn(), this.decoder.singleView, this.decoder.highQuality );
			}
			break;
		case MSG_PREVIOUSPAGE:
			if(this.decoder.singleView || !(
					((this.decoder.layoutMode==2) && (this.decoder.channelCount==4)) ||
					((this.decoder.layoutMode==3) && (this.decoder.channelCount==8)) ||
					((this.decoder.layoutMode==4) && (this.decoder.channelCount==16))
					)){
				if(this.decoder.singleView){
					if(!this.decoder.audioChannelFixed)
						this.decoder.soundChannel = this.decoder.previousPage();
				}
				switchChannel( this.decoder.previousPage(), this.decoder.getSoundChannel(), this.decoder.isSoundOn(), this.decoder.singleView, this.decoder.highQuality );
			}
			break;
		case MSG_CONNECTFAIL:
			if(this.loginClient != null){
				// An HTTP-style 401 from the login step gets its own toast. Any other failure, or
				// a failure before login exists, shows the generic connection toast.
				if(this.loginClient.getStatusCode() == 401)
					Toast.makeText(this.context, R.string.Unauthorized, Toast.LENGTH_SHORT).show();
				else{
					Toast.makeText(this.context, R.string.ConnectionFail, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this.context, R.string.ConnectionFail, Toast.LENGTH_SHORT).show();
			}
			// Auto-connect is cleared before teardown, so a failed device is not reopened on its
			// own.
			this.getSharedPreferences("ClientParameter", MODE_PRIVATE).edit().putBoolean("modeAutoConnect", false).commit();
			// onStop releases every resource and finishes the activity, so a connection failure
			// always ends the screen.
			this.onStop();
			break;
		case MSG_SHOWAUDIOMENU:
			if(this.decoder!=null){
				// Items are Off, Auto, then CH1 to CHn for each audio channel. For example, 4
				// audio channels give 6 items, and ChannelDialogListener receives the chosen
				// index.
				itemList = new ArrayList<CharSequence>();
				itemList.add(getString(R.string.AudioModeOff));
				itemList.add(getString(R.string.AudioModeAuto));
				for(int i=0;i < this.decoder.audioChannelCount;i++){
					itemList.add("CH"+(i+1));
				}
				itemsDialog = new AlertDialog.Builder(this);
				itemsDialog.setTitle("AudioMode");
				itemsDialog.setItems(itemList.toArray(new CharSequence[itemList.size()]), new ChannelDialogListener(this));
				itemsDialog.show();
			}
			break;
		case MSG_UPDATERELAYSTATUS:
			// The relay state is in the holder's second byte, with bits 0 to 3 for relays 0 to 3.
			final ByteHolder updateData = (ByteHolder)msg.obj;
			final byte relayStatus = updateData.getSecondByte();
			if(this.toolBar != null){
				if(this.toolBar.isRelayEnabled(0)){
					// A disabled relay always shows the disabled icon. For an enabled relay, for
					// example, status 0x05 shows relays 0 and 2 as on.
					if((relayStatus & 0x01) != 0x00)
						this.toolBar.relayButtons[0].setImageResource(R.drawable.relayon);
					else
						this.toolBar.relayButtons[0].setImageResource(R.drawable.relayoff);
				} else {
					this.toolBar.relayButtons[0].setImageResource(R.drawable.relaydisable);
				}
				if(this.toolBar.isRelayEnabled(1)){
					if((relayStatus & 0x02) != 0x00)
						this.toolBar.relayButtons[1].setImageResource(R.drawable.relayon);
					else
						this.toolBar.relayButtons[1].setImageResource(R.drawable.relayoff);
				} else {
					this.toolBar.relayButtons[1].setImageResource(R.drawable.relaydisable);
				}
				if(this.toolBar.isRelayEnabled(2)){
					if((relayStatus & 0x04) != 0x00)
						this.toolBar.relayButtons[2].setImageResource(R.drawable.relayon);
					else
						this.toolBar.relayButtons[2].setImageResource(R.drawable.relayoff);
				} else {
					this.toolBar.relayButtons[2].setImageResource(R.drawable.relaydisable);
				}
				if(this.toolBar.isRelayEnabled(3)){
					if((relayStatus & 0x08) != 0x00)
						this.toolBar.relayButtons[3].setImageResource(R.drawable.relayon);
					else
						this.toolBar.relayButtons[3].setImageResource(R.drawable.relayoff);
				} else {
					this.toolBar.relayButtons[3].setImageResource(R.drawable.relaydisable);
				}
			}
			break;
		case MSG_INITIALIZERELAY:
			if(this.toolBar != null){
				// A four-element array built in the SC2 branch of onMessage, one flag per relay.
				final boolean[] initializeData = (boolean[])msg.obj;
				this.toolBar.setRelayEnabled(0, initializeData[0]);
				this.toolBar.setRelayEnabled(1, initializeData[1]);
				this.toolBar.setRelayEnabled(2, initializeData[2]);
				this.toolBar.setRelayEnabled(3, initializeData[3]);
			}
			break;
		case MSG_TOGGLEPTZCONTROL:
			if(this.toolBar != null){
				// Shows the PTZ controls if the joystick is hidden and hides them if it is shown.
				this.toolBar.setControlsVisible(!this.toolBar.isJoystickVisible());
			}
			break;
		case MSG_TALK_REQUEST_FAIL_DIALOG:
			Toast.makeText(this.context, "Request talking ring fail!", Toast.LENGTH_SHORT).show();
			break;
		case MSG_SHOW_PLAYMENU:
			if(this.monthView!=null){
				// Resets the month view to today with no marked days before asking for the month
				// data.
				this.monthView.setTimeControlsVisible(false);
				this.monthView.setDayMask(0); //reset day mask
				this.monthView.setDisplayDate(Calendar.getInstance().getTime()); //set current date
				this.setContentView(this.monthView);
				this.viewState = STATE_PLAYMENU;
				// The current time in whole seconds is cast to int for the month query that fills
				// the day mask.
				final long now = System.currentTimeMillis() / 1000;
				this.commandSender.onMessage(null, "SC1", PacketFactory.buildCommand((short)26985, (byte)0, (byte)0, (int)now, null));
			}
			break;
		case MSG_MONTHDATARECEIVED:
			// The reply's sequence field becomes the month view's day mask.
			if( (msg.obj != null) && (this.monthView != null) ){
				final PacketRecordReader data = (PacketRecordReader)msg.obj;
				this.monthView.setDayMask(data.sequence);
			}
			break;
		case MSG_AVAILABLEMINUTESRECEIVED:
			if( (msg.obj != null) && (this.monthView != null) ){
				// A long array of available minutes from the 35DL reply.
				this.monthView.setAvailableMinutes((long[])msg.obj);
			}
			break;
		case MSG_PLAYEVENTVIDEO:
			if(this.decoder!=null){
				// Leaves live view and enables prebuffering, so applyLayout below requests stream
				// type 2.
				this.decoder.liveView = false;
				this.decoder.prebufferEnabled = true;
			}
			if(this.toolBar!=null){
				// Video mode 2 is sent before each playback start. The code sends 0 when a menu
				// replaces the video and 1 when live view returns.
				this.dvrClient.sendVideoMode((byte)0x02);
				final PacketRecord playPacket = new PacketRecord();
				playPacket.command = 0;
				playPacket.subCommand = 0;
				// Playback starts at the event time taken from the intent. timeHigh stays 0.
				playPacket.timeLow = this.eventTime;
				playPacket.timeHigh = 0L;
				// Shows the event's channel in single view, as setChannel's second argument, and
				// forces high quality so that applyLayout requests a single high-quality stream.
				this.decoder.setChannel(this.eventChannel, true);
				this.decoder.highQuality = true;
				this.applyLayout(this.decoder.currentChannel, this.decoder.getSoundChannel(), this.decoder.isSoundOn(), this.decoder.singleView, this.decoder.highQuality);
				this.decoder.showChannelToast();
				this.toolBar.startPlayback(playPacket);
			}
			break;
		case MSG_SHOW_SETTING_VIEW:
			// Each settings view is inflated and wired only on the first visit. Later visits reuse
			// the same instances, so any state held in their widgets stays.
			if(this.settingsView == null){
				this.settingsView = this.getLayoutInflater().inflate(R.layout.dvr_sysenv_setting_view, null);
				this.settingsView.findViewById(R.id.setting_view_return).setOnClickListener(this.clickHandler);
				this.settingsView.findViewById(R.id.motion_setup).setOnClickListener(this.clickHandler);
				this.settingsView.findViewById(R.id.sensor_setup).setOnClickListener(this.clickHandler);
				this.settingsView.findViewById(R.id.security_setup).setOnClickListener(this.clickHandler);
				this.settingsView.findViewById(R.id.security_hw_setup).setOnClickListener(this.clickHandler);
				// The external hardware label and both security entries are hidden, so only motion
				// and sensor setup can be reached from this view.
				this.settingsView.findViewById(R.id.external_hw_setup_label).setVisibility(View.GONE);
				this.settingsView.findViewById(R.id.security_setup).setVisibility(View.GONE);
				this.settingsView.findViewById(R.id.security_hw_setup).setVisibility(View.GONE);
			}
			if(this.motionSettingView == null){
				this.motionSettingView = this.getLayoutInflater().inflate(R.layout.dvr_motion_setting_view, null);
				this.motionSettingView.findViewById(R.id.motion_setting_cancel).setOnClickListener(this.clickHandler);
				this.motionSettingView.findViewById(R.id.security_hw_setting_refresh).setOnClickListener(this.clickHandler);
				this.motionSettingView.findViewById(R.id.motion_setting_save).setOnClickListener(this.clickHandler);
			}
			if(this.sensorSettingView == null){
				this.sensorSettingView = this.getLayoutInflater().inflate(R.layout.dvr_sensor_setting_view, null);
				this.sensorSettingView.findViewById(R.id.sensor_setting_cancel).setOnClickListener(this.clickHandler);
				this.sensorSettingView.findViewById(R.id.security_hw_setting_refresh).setOnClickListener(this.clickHandler);
				this.sensorSettingView.findViewById(R.id.sensor_setting_save).setOnClickListener(this.clickHandler);
			}
			if(this.securitySettingView == null){
				this.securitySettingView = this.getLayoutInflater().inflate(R.layout.dvr_security_setting_view, null);

				this.securitySettingView.findViewById(R.id.security_setting_cancel).setOnClickListener(this.clickHandler);
				this.securitySettingView.findViewById(R.id.security_hw_setting_refresh).setOnClickListener(this.clickHandler);
				this.securitySettingView.findViewById(R.id.security_setting_save).setOnClickListener(this.clickHandler);
			}
			if(this.securityHwSettingView == null){
				this.securityHwSettingView = this.getLayoutInflater().inflate(R.layout.dvr_security_hw_setting_view, null);
				
				this.securityHwSettingView.findViewById(R.id.security_hw_setting_cancel).setOnClickListener(this.clickHandler);
				this.securityHwSettingView.findViewById(R.id.security_hw_setting_refresh).setOnClickListener(this.clickHandler);
				this.securityHwSettingView.findViewById(R.id.security_hw_startup_on_btn).setOnClickListener(this.clickHandler);
				this.securityHwSettingView.findViewById(R.id.security_hw_startup_off_btn).setOnClickListener(this.clickHandler);
				
				// The eight channel toggles are found by resource name, so the layout must contain
				// security_hw_setting_ch1 to ch8, or the cast result is null and the listener call
				// fails.
				for(int i=0; i<8 ;i++){
					final int channelItem = this.getResources().getIdentifier("security_hw_setting_ch"+(i+1), "id", "com.valrera.iviewerdvr");
					final ToggleButton channelButton = (ToggleButton)this.securityHwSettingView.findViewById(channelItem);
					channelButton.setOnCheckedChangeListener(new HwChannelCheckedListener(this));
				}
				
			}
			
			// Video mode 0 is sent while the settings replace the live view. The back key sends 1
			// on return.
			this.dvrClient.sendVideoMode((byte)0x00);
			this.setContentView(this.settingsView);
			this.viewState = STATE_SETTINGMENU;
			break;
		case MSG_REFRESH_HW_INFO:
				
				// Nothing is shown until dvrClient has received the security names.
				if( (this.dvrClient == null) || (this.dvrClient.securityNames == null) ){
					break;
				}
				
				// This case relies on securityHwSettingView having been inflated by
				// MSG_SHOW_SETTING_VIEW.
				final TextView statusView = (TextView)this.securityHwSettingView.findViewById(R.id.security_hw_startup_status);
				
				// A securityHwStartup of 0 shows the normal background; any other value shows the alarm
				// one.
				if(this.dvrClient.securityHwStartup==0){
						statusView.setBackgroundResource(R.drawable.background_status_normal);
				}else{
					statusView.setBackgroundResource(R.drawable.background_status_alarm);
				}
				
				for(int i=0;i<10;i++){
					final int statusItem = this.getResources().getIdentifier("security_hw_status_ch"+(i+1), "id", "com.valrera.iviewerdvr");
					final ImageView channelStatusView = (ImageView)this.securityHwSettingView.findViewById(statusItem);
					
					channelStatusView.setVisibility(View.VISIBLE);
					// Bit i of securityHwStatusMask picks the on/off icon for status 1..10. For example,
					// 0x201 turns on status 1 and status 10.
					if( ( (this.dvrClient.securityHwStatusMask >> i) & 0x01)==0){
						channelStatusView.setImageResource(R.drawable.security_hw_off);
					}else{
						channelStatusView.setImageResource(R.drawable.security_hw_on);
					}
					
					// For the first eight, bit i of securityHwEnableMask also decides whether the status
					// icon is visible. Status 9 and 10 are always shown.
					if(i<8){
						if( ( (this.dvrClient.securityHwEnableMask >> i) & 0x01)==0){
							channelStatusView.setVisibility(View.INVISIBLE);
						}else{
							channelStatusView.setVisibility(View.VISIBLE);
						}
					}
				}
				
				
				for(int i=0;i<8;i++){
					final int settingItem = this.getResources().getIdentifier("security_hw_setting_ch"+(i+1), "id", "com.valrera.iviewerdvr");
					final ToggleButton securitySettingView = (ToggleButton)this.securityHwSettingView.findViewById(settingItem);
					final int securityLabel = this.getResources().getIdentifier("security_hw_setting_label_ch"+(i+1), "id", "com.valrera.iviewerdvr");
					final TextView securityNameView = (TextView)this.securityHwSettingView.findViewById(securityLabel);
					
					// securityNames needs at least ten entries: indexes 0 to 7 here and 8 and 9
					// below.
					securityNameView.setText(this.dvrClient.securityNames[i]);
					securitySettingView.setVisibility(View.VISIBLE);
					// The same securityHwEnableMask bit sets the toggle, so a status icon is visible exactly
					// when its toggle is on.
					if( ( (this.dvrClient.securityHwEnableMask >> i) & 0x01)==0){
						securitySettingView.setChecked(false);
					}else{
						securitySettingView.setChecked(true);
					}
					
				}
				
				// Entries 9 and 10 have only a name label and no toggle, so only their names are
				// updated.
				final int settingItemCH9 = this.getResources().getIdentifier("security_hw_setting_ch9", "id", "com.valrera.iviewerdvr");
				final TextView securityNameViewCH9 = (TextView)this.securityHwSettingView.findViewById(settingItemCH9);
				securityNameViewCH9.setText(this.dvrClient.securityNames[8]);
				
				final int settingItemCH10 = this.getResources().getIdentifier("security_hw_setting_ch10", "id", "com.valrera.iviewerdvr");
				final TextView securityNameViewCH10 = (TextView)this.securityHwSettingView.findViewById(settingItemCH10);
				securityNameViewCH10.setText(this.dvrClient.securityNames[9]);
				
			break;
		case MSG_SHOW_SNAPTOAST:
			// The snapshot result code 1 means the folder could not be created and 2 means done.
			// Any other code shows nothing.
			if((Integer)msg.obj == 0x01){
				Toast.makeText(this, R.string.SnapshotCreateFolderFail, Toast.LENGTH_SHORT).show();
			}else if((Integer)msg.obj == 0x02){
				Toast.makeText(this, R.string.SnapshotComplete, Toast.LENGTH_SHORT).show();
			}
			break;
		case MSG_CLOSE_MENU:
			// Posted after SC2 setup, so the options menu closes once live view or event playback
			// is ready.
			this.closeOptionsMenu();
			break;
		case MSG_OPEN_MENU:
			this.openOptionsMenu();
			break;
		case MSG_REFRESH_SCHEDULE_VIEW:
			
			// The schedule refresh needs both settings views and a payload. Without them the
			// message is dropped.
			if( (this.motionSettingView!=null) && (this.sensorSettingView!=null) && (msg.obj!=null) ){
				final ByteBuffer byteBufferMap = ByteBuffer.wrap((byte[])msg.obj);
	            byteBufferMap.order(ByteOrder.LITTLE_ENDIAN);
	            // The payload is two little-endian 16-bit maps, motion first and sensor second.
	            // For example, bytes 03 00 80 00 give motionMap 0x0003 (channels 1 and 2) and
	            // sensorMap 0x0080 (channel 8).
	            final short motionMap = byteBufferMap.getShort();
	            final short sensorMap = byteBufferMap.getShort();
	            
				for(int i=0;i<16;i++){
					final int motionStatusItem = this.getResources().getIdentifier("motion_status_ch"+(i+1), "id", "com.valrera.iviewerdvr");
					final ImageView motionStatusView = (ImageView)this.motionSettingView.findViewById(motionStatusItem);
					
					// The maps are signed shorts, but shifting and masking with 0x01 still reads
					// bit i correctly for i from 0 to 15, including bit 15.
					if( ( (motionMap >> i) & 0x01)==0){
						motionStatusView.setImageResource(R.drawable.security_hw_off);
					}else{
						motionStatusView.setImageResource(R.drawable.security_hw_on);
					}
					
					final int sensorStatusItem = this.getResources().getIdentifier("sensor_status_ch"+(i+1), "id", "com.valrera.iviewerdvr");
					final ImageView sensorStatusView = (ImageView)this.sensorSettingView.findViewById(sensorStatusItem);
					
					if( ( (sensorMap >> i) & 0x01)==0){
						sensorStatusView.setImageResource(R.drawable.security_hw_off);
					}else{
						sensorStatusView.setImageResource(R.drawable.security_hw_on);
					}
					
				}
			}
			
			break;
			case MSG_REFRESH_MOTION_SETTING_VIEW:
				// Rebuilds the motion and sensor check lists from dvrClient's channel names and
				// settings. 16 rows exist in each layout.
				if(this.motionSettingView != null){

					for(int i=0;i<16;i++){
						final int settingItem = this.getResources().getIdentifier("motion_setting_ch"+(i+1), "id", "com.valrera.iviewerdvr");
						final CheckBox motionSettingView = (CheckBox)this.motionSettingView.findViewById(settingItem);
						final int layoutItem = this.getResources().getIdentifier("motion_layout_ch"+(i+1), "id", "com.valrera.iviewerdvr");
						final LinearLayout layoutView = (LinearLayout)this.motionSettingView.findViewById(layoutItem);
						
						// Rows past the DVR's channel count are hidden. For example, with 8
						// channels rows 9 to 16 are set to GONE.
						if(i < this.dvrClient.getChannelCount()){
							motionSettingView.setText(this.dvrClient.channelNames[i]);
							motionSettingView.setVisibility(View.VISIBLE);
							// A non-zero motionSettings entry means motion is on for that channel. Sensor
							// state comes from bit i of sensorSettings.
							if( this.dvrClient.motionSettings[i] == 0 ){
								motionSettingView.setChecked(false);
							}else{
								motionSettingView.setChecked(true);
							}
						}else{
							layoutView.setVisibility(View.GONE);
						}
						
						final int settingItemSensor = this.getResources().getIdentifier("sensor_setting_ch"+(i+1), "id", "com.valrera.iviewerdvr");
						final CheckBox sensorSettingView = (CheckBox)this.sensorSettingView.findViewById(settingItemSensor);
						final int layoutItemSensor = this.getResources().getIdentifier("sensor_layout_ch"+(i+1), "id", "com.valrera.iviewerdvr");
						final LinearLayout layoutViewSensor = (LinearLayout)this.sensorSettingView.findViewById(layoutItemSensor);
						
						if(i < this.dvrClient.getChannelCount()){
							sensorSettingView.setText(this.dvrClient.channelNames[i]);
							sensorSettingView.setVisibility(View.VISIBLE);
							if( ( (this.dvrClient.sensorSettings >> i) & 0x01 ) == 0){
								sensorSettingView.setChecked(false);
							}else{
								sensorSettingView.setChecked(true);
							}
						}else{
							layoutViewSensor.setVisibility(View.GONE);
						}
						
					}
               }
				
				break;
			case MSG_REFRESH_SENSOR_SETTING_VIEW:
				// This case rebuilds only the sensor list, with the same rules as the sensor half
				// of the motion refresh.
				if(this.sensorSettingView!=null){
					for(int i=0;i<16;i++){
						final int settingItemSensor = this.getResources().getIdentifier("sensor_setting_ch"+(i+1), "id", "com.valrera.iviewerdvr");
						final CheckBox sensorSettingView = (CheckBox)this.sensorSettingView.findViewById(settingItemSensor);
						final int layoutItemSensor = this.getResources().getIdentifier("sensor_layout_ch"+(i+1), "id", "com.valrera.iviewerdvr");
						final LinearLayout layoutViewSensor = (LinearLayout)this.sensorSettingView.findViewById(layoutItemSensor);
						
						if(i < this.dvrClient.getChannelCount()){
							sensorSettingView.setText(this.dvrClient.channelNames[i]);
							sensorSettingView.setVisibility(View.VISIBLE);
							if( ( (this.dvrClient.sensorSettings >> i) & 0x01 ) == 0){
								sensorSettingView.setChecked(false);
							}else{
								sensorSettingView.setChecked(true);
							}
						}else{
							layoutViewSensor.setVisibility(View.GONE);
						}
						
					}
					
				}
				
				break;
		default:
			break;
		}
	}
	
	/**
	 * Changes channel with the stream stopped. An all-zero mask and removing the decoder input
	 * come first, then the decoder's fields change, then the input is added back and the new mask
	 * is sent.
	 */
	private void switchChannel(final int channel, final int soundChannel, final boolean showDetail, final boolean fullScreen, final boolean quality){
		//Remove input first
		this.dvrClient.applyChannelMask(0, 0, 0, 0);
		if(this.decoder!=null){
			this.dvrClient.removeInput(DecoderActivity.this.decoder, true);
		}
		this.decoder.highQuality = quality;
		this.decoder.singleView = fullScreen;
		this.decoder.currentChannel = channel;
		this.decoder.requestRedraw();
		//Install input again
		this.dvrClient.addInput(this.decoder, true);
		this.applyLayout(channel, soundChannel, showDetail, fullScreen, quality);
		this.decoder.showChannelToast();
	}
	
	private void ensureHandler(){
		// Creates handler once and keeps it. onStart sends MSG_INIT_VIEW only if this has run.
		if(this.handler == null)
			this.handler = new DecoderHandler(this);
	}
	
	DecoderHandler handler = null;
	
	/**
	 * Builds the pipeline and the views for a new session, then starts connecting. It runs from
	 * MSG_INIT_VIEW, which onStart posts, so each start creates fresh objects.
	 */
	void initViews(){
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// New network client, login decoder, DVR client, command queue and decoder are made on
		// every call. The two 2 arguments are passed as given.
		this.connection = new NetClient();
		this.loginClient = new PacketDecoder();
		this.dvrClient = new DvrClient(2);
		this.commandSender = new QueuedForwarder();
		this.decoder = new CH264Decoder(this, 2);
		this.decoder.audioManager = this.audioManager;
		this.decoder.snapshotFolder = this.getString(R.string.app_name);
		this.decoder.backgroundBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cam01_s);
		this.decoder.overlayBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.talkstatus);
		// Decoder events: DNMD1 reports playback state to the DVR, DSME1 carries snapshot results,
		// and DUFR1 carries a rate value.
		this.decoder.addListener(this, "DNMD1");
		this.decoder.addListener(this, "DSME1");
		this.decoder.addListener(this, "DUFR1");
		
		// Received bytes go from the network client to loginClient, and from loginClient to
		// dvrClient.
		this.connection.setSink(this.loginClient);
		this.connection.registerListener(this, "Net recv fail");
		this.connection.registerListener(this, "Net send fail");
		this.connection.registerListener(this, "Net connect fail");
		this.loginClient.setDownstream(this.dvrClient);
		this.dvrClient.addListener(this, "SC2");
		this.dvrClient.addListener(this, "SC3");
		// SC1 command packets from dvrClient go to commandSender rather than to this activity. The
		// activity also sends its own SC1 packets to commandSender directly.
		this.dvrClient.addListener(this.commandSender, "SC1");
		this.dvrClient.addListener(this, "35SS1");
		this.dvrClient.addListener(this, "35TRA");
		this.dvrClient.addListener(this, "35UDM");
		this.dvrClient.addListener(this, "35DL");
		this.dvrClient.addListener(this, "35REHS");
		this.dvrClient.addListener(this, "35DRC");
		this.dvrClient.addListener(this, "35HC");
		this.dvrClient.addListener(this, "35DAS");
		this.dvrClient.addListener(this, "35MSC");
		this.dvrClient.addListener(this, "35SSC");
		
		// commandSender writes its queued packets to connection.
		this.commandSender.connect(this.connection);
		// dvrClient delivers decoded stream data to the decoder.
		this.dvrClient.addInput(this.decoder, true);
		final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.toolBar = new CHMDVRToolBar(this, 2);
		this.toolBar.addView(this.decoder, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
		// The toolbar height is 52 dp converted to pixels. For example, at density 2.0 this gives
		// 104 px.
		this.toolBar.initView(this, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, metrics));
		this.toolBar.addListener(this, "TBRC1");
		this.toolBar.addListener(this, "TBPC1");
		this.toolBar.addListener(this, "TBTC1");
		this.toolBar.addListener(this, "TBPC2");
		this.toolBar.addListener(this, "TBCBC1");
		this.toolBar.addListener(this, "TBSS1");
		this.toolBar.addListener(this, "TCOM1");
		this.toolBar.addListener(this, "TCQS1");
		
		// The month view is created now but only shown by MSG_SHOW_PLAYMENU or a Select month
		// event.
		this.monthView = new MonthView(this.context);
		this.monthView.init(this.context);
		this.monthView.addListener(this, "Select month");
		this.monthView.addListener(this, "Select day");
		this.monthView.addListener(this, "Select time");
		
		// The toolbar, which holds the video, becomes the content view, matching viewState
		// STATE_STARTING.
		this.setContentView(this.toolBar);
		this.viewState = STATE_STARTING;
		// Connecting starts only after every listener is registered, so SC2, SC3 and failure
		// events have a receiver.
		new ConnectThread(this).start();
	}
	
	/**
	 * Routes each event by its string tag. Most tags only post a MSG_ code to handler. Others send
	 * commands at once through dvrClient.accept or commandSender, or set decoder fields directly.
	 */
	@Override
	public void onMessage(final Source eventSource, final String eventType,
			final Object eventData) {
		// SC3 carries the socket address to open. Any exception from connect turns into
		// MSG_CONNECTFAIL.
		if(eventType.equals("SC3")){
			if(eventSource==this.dvrClient && this.dvrClient!=null){
				Log.d("aDvrViewer","DVR request to connect!");
                if(eventData==null){
                	return;
                }
                if(this.connection==null){
                	return;
                }
                try {
					this.connection.connect((InetSocketAddress)eventData);
				} catch (Exception e) {
					if(this.handler!=null){
						final Message message = this.handler.obtainMessage(MSG_CONNECTFAIL, null);
						this.handler.sendMessage(message);
					}
				}
            }
		}else if(eventType.equals("SC2")){
				// SC2 marks the DVR session as ready. The device type and the video and audio
				// channel counts are copied into the decoder before decoding starts.
				if(eventSource==this.dvrClient && this.dvrClient!=null){
					// Relies on the progress dialog still being open from onCreate.
					this.progressDialog.dismiss();
					this.progressDialog = null;
					this.decoder.deviceType = this.dvrClient.getDeviceType();
					this.decoder.channelCount = this.dvrClient.getChannelCount();
					this.decoder.audioChannelCount = this.dvrClient.getAudioChannelCount();
					this.decoder.startDecoding();
					
					// When opened from a logged message, that row is written back with every
					// column unchanged except the last argument, which is set to 0.
					if(this.messageIndex!=0){
						MessageLogDatabase messageDb = new MessageLogDatabase(this);
						Cursor cursor = messageDb.queryMessageById(this.messageIndex);
						if(cursor.moveToFirst()){
							messageDb.updateMessage(
									cursor.getLong(cursor.getColumnIndex("_id")), 
									cursor.getString(cursor.getColumnIndex("Message")), 
									cursor.getLong(cursor.getColumnIndex("Time")),
									cursor.getInt(cursor.getColumnIndex("Type")),
									cursor.getInt(cursor.getColumnIndex("DvrIdx")), 
									cursor.getString(cursor.getColumnIndex("TimeText")),
									cursor.getInt(cursor.getColumnIndex("PreviewTime")),
									cursor.getInt(cursor.getColumnIndex("Channel")), 
									cursor.getString(cursor.getColumnIndex("IP")), 
									cursor.getString(cursor.getColumnIndex("Port")), 
									0);
						}
						cursor.close();
						messageDb.close();
					}
					
					// If RP01 is nonzero, bits 0 to 3 of RP02 enable relays 0 to 3. For example,
					// RP02 0x0A enables relays 1 and 3. If RP01 is zero, all four relays start
					// disabled.
					if(this.dvrClient.getParamValue("RP01", 0)!=0){
						final boolean[] relayEnabled = new boolean[4];
						int relayEnabledFlag = this.dvrClient.getParamValue("RP02", 0);
						for(int i=0;i<4;i++){
							if((relayEnabledFlag >> i & 0x01) == 0x01){
								relayEnabled[i] = true;
							}else{
								relayEnabled[i] = false;
							}
						}
						if(this.handler!=null){
							final Message message = this.handler.obtainMessage(MSG_INITIALIZERELAY, relayEnabled);
							this.handler.sendMessage(message);
						}
					}else{
						final boolean[] relayEnabled = new boolean[4];
						if(this.handler!=null){
							final Message message = this.handler.obtainMessage(MSG_INITIALIZERELAY, relayEnabled);
							this.handler.sendMessage(message);
						}
					}
					
					//Automatic playback for pushnotify/message event here
					if(this.fromEvent){
						// The mask is cleared first, so no live streams run while event playback
						// starts.
						this.dvrClient.applyChannelMask(0, 0, 0, 0);
						if(this.handler != null){
							final Message message = this.handler.obtainMessage(MSG_PLAYEVENTVIDEO, null);
							this.handler.sendMessage(message);
						}
					}else 
					if(this.showAllChannels==true){
						// All channels open in a low-quality grid sized to the channel count.
						// Counts other than 4, 8 or 16 leave layoutMode unchanged.
						if(this.decoder.channelCount==4)
							this.decoder.layoutMode = 2;
						else if(this.decoder.channelCount==8)
							this.decoder.layoutMode = 3;
						else if(this.decoder.channelCount==16)
							this.decoder.layoutMode = 4;
						if(this.decoder.layoutMode==2)
							this.dvrClient.applyChannelMask( 0x0F0000 << (this.decoder.currentChannel*4), 0, 1, 0 );
						else if(this.decoder.layoutMode==3)
							this.dvrClient.applyChannelMask( 0x1FF0000 << (this.decoder.currentChannel*8), 0, 1, 0 );
						else if(this.decoder.layoutMode==4)
							this.dvrClient.applyChannelMask(0xFFFF0000, 0, 1, 0);
					}else{
						// The first set bit i of PCP1 selects page i/4. For example, PCP1 0x20 has
						// bit 5 set, which gives page 1. A zero PCP1 opens page 0. Both open in
						// low quality with no sound.
						final int primaryChannelMask = this.dvrClient.getParamValue("PCP1", 0);
						if(primaryChannelMask!=0){
							this.decoder.currentChannel = 0;
							for(int i=0;i<this.decoder.channelCount;i++){
								if((primaryChannelMask & (0x01 << i))!=0){
									this.decoder.currentChannel = (i/4);
									break;
								}
							}
							this.applyLayout(this.decoder.currentChannel, 0, false, false, false);
						}else{
							this.applyLayout(0, 0, false, false, false);
						}
					}
					this.initialized = true;
					if(this.handler!=null){
						//When DVR autoplay completed or manual playback ready, close options menu
						final Message message = this.handler.obtainMessage(MSG_CLOSE_MENU, null);
						this.handler.sendMessage(message);
					}
					Log.d("aDvrViewer","DVR initial complete!");
				}
		}else if(eventType.equals("35HC")){
				// The decoder takes the 35HC status as an Integer.
				this.decoder.statusValue = (Integer)eventData;
		}else if(eventType.equals("35DRC")){
				// When the DVR reports a change, the current mask is resent, but only outside
				// playback.
				if(!this.decoder.prebufferEnabled){
					this.applyLayout(this.decoder.currentChannel, this.decoder.getSoundChannel(), this.decoder.isSoundOn(), this.decoder.singleView, this.decoder.highQuality);
					this.decoder.requestRedraw();
				}
		}else if(eventType.equals("35DAS")){
				if(this.handler!=null){
					final Message message = this.handler.obtainMessage(MSG_REFRESH_SCHEDULE_VIEW, eventData);
					this.handler.sendMessage(message);
				}
		}else if(eventType.equals("35MSC")){
				if(this.handler != null){
					final Message message = this.handler.obtainMessage(MSG_REFRESH_MOTION_SETTING_VIEW, null);
					this.handler.sendMessage(message);
				}
		}else if(eventType.equals("35SSC")){
				if(this.handler != null){
					final Message message = this.handler.obtainMessage(MSG_REFRESH_SENSOR_SETTING_VIEW, null);
					this.handler.sendMessage(message);
				}
		}else if(eventType.equals("35REHS")){
				if(this.handler != null){
					final Message message = this.handler.obtainMessage(MSG_REFRESH_HW_INFO, null);
					this.handler.sendMessage(message);
				}
		}else if(eventType.equals("35UDM")){
				if(this.handler!=null){
					final Message message = this.handler.obtainMessage(MSG_MONTHDATARECEIVED, eventData);
					this.handler.sendMessage(message);
				}
		}else if(eventType.equals("35DL")){
				if(this.handler!=null){
					final Message message = this.handler.obtainMessage(MSG_AVAILABLEMINUTESRECEIVED, eventData);
					this.handler.sendMessage(message);
				}
		}else if(eventType.equals("35SS1")){
				// The relay status holder is passed as is to MSG_UPDATERELAYSTATUS.
				final ByteHolder statusData = (ByteHolder)eventData;
				if(this.handler != null){
					final Message message = this.handler.obtainMessage(MSG_UPDATERELAYSTATUS, statusData);
					this.handler.sendMessage(message);
				}
		}else if(eventType.equals("35TRA")){
				// The reply is compared by identity with Boolean.TRUE, so only that boxed instance
				// counts as success.
				if(eventData == Boolean.TRUE){
					if(this.talkingRing){
						if(this.dvrClient != null){
							// The recorder is created on the first success and reused later. Every
							// start connects it to dvrClient and turns on the talk overlay.
							if(this.talkback == null){
								this.talkback = new AudioRecorder();
								this.talkback.connect(this.dvrClient);
								this.talkback.start();
							} else {
								synchronized(this.talkback){
									this.talkback.connect(this.dvrClient);
									this.talkback.start();
								}
							}
							this.decoder.showOverlay = true;
						}
						Log.d("aDvrViewer","DVR request talking ring success!");
					}
				}else{
					// Any payload other than Boolean.TRUE counts as a failure and shows a toast.
					Log.d("aDvrViewer","DVR request talking ring fail!");
					if(this.handler != null){
						final Message message = this.handler.obtainMessage(MSG_TALK_REQUEST_FAIL_DIALOG, null);
						this.handler.sendMessage(message);
					}
				}
		}else if(eventType.equals("Net send fail")){
				// Send, receive and connect failures all end the same way, with MSG_CONNECTFAIL.
				if(this.handler!=null){
					final Message message = this.handler.obtainMessage(MSG_CONNECTFAIL, null);
					this.handler.sendMessage(message);
				}
		}else if(eventType.equals("Net recv fail")){
				if(this.handler!=null){
					final Message message = this.handler.obtainMessage(MSG_CONNECTFAIL, null);
					this.handler.sendMessage(message);
				}
		}else if(eventType.equals("Net connect fail")){
				if(this.handler!=null){
					final Message message = this.handler.obtainMessage(MSG_CONNECTFAIL, null);
					this.handler.sendMessage(message);
				}
		}else if(eventType.equals("TBRC1")){
				// A relay request carries a one-byte payload taken from the Byte event data, with
				// type 35R1.
				if(this.dvrClient!=null){
					final TypedPayload requestPayload = new TypedPayload();
					byte[] bs = new byte[1];
					requestPayload.type = "35R1";
					requestPayload.payload = bs;
					bs[0] = ((Byte)eventData).byteValue();
					final Message2 command = new Message2();
					command.code = 0;
					command.kind = MessageKind.Command;
					command.tag = "35C";
					command.payload = requestPayload;
					this.dvrClient.accept(command);
				}
		}else if(eventType.equals("TBPC1")){
				// The PTZ command is only sent in single view. Its four bytes are the current
				// channel followed by the three bytes from the toolbar event.
				if(this.dvrClient!=null && ( this.decoder.singleView) ){
					final TypedPayload requestPayload = new TypedPayload();
					byte[] bs = new byte[4];
					requestPayload.type = "35P1";
					requestPayload.payload = bs;
					System.arraycopy((byte[])eventData, 0, bs, 1, 3);
					bs[0] = this.decoder.currentChannel.byteValue();
					final Message2 command = new Message2();
					command.code = 0;
					command.kind = MessageKind.Command;
					command.tag = "35C";
					command.payload = requestPayload;
					this.dvrClient.accept(command);
				}
		}else if(eventType.equals("DNMD1") && this.toolBar != null){
				// State code 3 sends nothing. Any other code is forwarded as command 31097 with
				// that code. releaseResources drops the toolbar before the decoder stops.
				final byte stateCode = this.toolBar.getStateCode();
				if(stateCode != (byte)3){
					this.commandSender.onMessage(null, "SC1", PacketFactory.buildCommand((short)31097, stateCode, (byte)0x00, 0x00, null));
				}
		}else if(eventType.equals("DSME1")){
				// The snapshot result code travels as msg.obj to the toast case.
				if(this.handler!=null){
					final Message message = this.handler.obtainMessage(MSG_SHOW_SNAPTOAST, eventData);
					this.handler.sendMessage(message);
				}
		}else if(eventType.equals("DUFR1")){
				// Passes false and the decoder's current fields to dvrClient.adjustRate, together
				// with the rate value from the decoder event.
				this.dvrClient.adjustRate(false, this.decoder.highQuality, this.decoder.singleView, this.decoder.currentChannel, this.decoder.layoutMode, (Integer)eventData);
		}else if(eventType.equals("Select month")){
				// Switches to the month view for the chosen month and asks for its data, using the
				// date in whole seconds.
				final Date selectDate = (Date)eventData;
				monthView.setDayMask(0); //reset day mask
				this.setContentView(this.monthView);
				this.viewState = STATE_PLAYMENU;
				final long selectTime = selectDate.getTime()/1000;
				this.commandSender.onMessage(null, "SC1", PacketFactory.buildCommand((short)26985, (byte)0, (byte)0, (int)selectTime, null));
		}else if(eventType.equals("Select day")){
				// The day selection payload is forwarded as is in a 35QDR request.
				final TypedPayload reqMonthFile = new TypedPayload();
				reqMonthFile.payload = eventData;
				reqMonthFile.type = "35QDR";
				this.dvrClient.accept(new Message2(0, "35C", MessageKind.Command, reqMonthFile));
		}else if(eventType.equals("Select time")){
				// Any time selection, including cancel, returns to the toolbar view.
				this.setContentView(this.toolBar);
				this.viewState = STATE_STARTING;

				// Cancel is detected by comparing with the platform's cancel string. It resends
				// the current mask and sets video mode 1.
				if(eventData.equals(this.getString(android.R.string.cancel))){
					this.applyLayout(this.decoder.currentChannel, this.decoder.getSoundChannel(), this.decoder.isSoundOn(), this.decoder.singleView, this.decoder.highQuality);
					this.decoder.showChannelToast();
					this.dvrClient.sendVideoMode((byte)0x01);
				}else{
					if(this.decoder!=null){
						this.decoder.liveView = false;
						this.decoder.prebufferEnabled = true;
					}
					if(this.toolBar!=null){
						this.dvrClient.sendVideoMode((byte)0x02);
						final PacketRecord playPacket = new PacketRecord();
						playPacket.command = 0;
						playPacket.subCommand = 0;
						// Playback starts at the time chosen in the month view, in seconds.
						playPacket.timeLow = this.monthView.getSelectedTimeMillis() / 1000L;
						playPacket.timeHigh = 0L;
						this.decoder.highQuality = true;
						this.applyLayout(this.decoder.currentChannel, this.decoder.getSoundChannel(), this.decoder.isSoundOn(), this.decoder.singleView, this.decoder.highQuality);
						this.decoder.showChannelToast();
						// The decoder is paused and the -22617 command is queued before playback
						// starts.
						this.decoder.setPaused(true);
						this.commandSender.onMessage(null, "SC1", PacketFactory.buildCommand((short)-22617, (byte)0, (byte)0, 0, null));
						this.toolBar.startPlayback(playPacket);
					}
				}
		}else if(eventType.equals("TBCBC1")){
				// Pauses the decoder and queues the same -22617 command as when playback starts.
				this.decoder.setPaused(true);
				this.commandSender.onMessage(null, "SC1", PacketFactory.buildCommand((short)-22617, (byte)0, (byte)0, 0, null));
		}else if(eventType.equals("TCQS1")){
				// The toolbar reads the decoder's frame sequence as its playback time.
				this.toolBar.playbackTime = this.decoder.getFrameSeq();
		}else if(eventType.equals("TBPC2")){
				// Playback commands come in two forms. A 13-byte array holds the operation in byte
				// 12, and any other length holds it in byte 0. Operation 3 stops playback in
				// either form.
				final byte[] command = (byte[])eventData;
				if(command.length == 13){
					// Stopping pauses the decoder, clears prebuffer and quality, and resends the
					// layout. An event-started screen then finishes. Otherwise it returns to live
					// mode 1.
					if(command[12] == 3){
						this.decoder.setPaused(true);
						this.commandSender.onMessage(null, "SC1", PacketFactory.buildCommand((short)-22617, (byte)0, (byte)0, 0, null));
						this.decoder.syncMode = 0;
						this.decoder.prebufferEnabled = false;
						this.decoder.highQuality = false;
						this.applyLayout(this.decoder.currentChannel, this.decoder.getSoundChannel(), this.decoder.isSoundOn(), this.decoder.singleView, this.decoder.highQuality);
						if(this.fromEvent){
							this.finish();
						} else {
							this.decoder.showChannelToast();
							this.dvrClient.sendVideoMode((byte)0x01);
						}
					}else{
						// syncMode is 1 for operations above 5, 2 for operation 1 (step
						// turned into play, with decodeRequested set), and 0 otherwise. In this form
						// byte 12 is rewritten from 1 to 0 before sending.
						if(command[12] > 5){
							this.decoder.syncMode = 1;
						}else{
							if(command[12] == 1){
								command[12] = 0;
								Log.d("DecoderActivity","change command from step to Play");
								this.decoder.syncMode = 2;
								this.decoder.decodeRequested = true;
							}else{
								this.decoder.syncMode = 0;
							}
						}
						this.commandSender.onMessage(null, "SC1", PacketFactory.buildCommandRange(
								(short)31097, command[12], (byte)0, 0, command, 0, 12));
					}
				}else{
					// In the short form, operation 1 keeps its value while still setting syncMode
					// 2 and decodeRequested. Only the operation byte is sent, as command 31097.
					if(command[0] == 3){
						this.decoder.setPaused(true);
						this.commandSender.onMessage(null, "SC1", PacketFactory.buildCommand((short)-22617, (byte)0, (byte)0, 0, null));
						this.decoder.syncMode = 0;
						this.decoder.prebufferEnabled = false;
						this.decoder.highQuality = false;
						this.applyLayout(this.decoder.currentChannel, this.decoder.getSoundChannel(), this.decoder.isSoundOn(), this.decoder.singleView, this.decoder.highQuality);
						if(this.fromEvent){
							this.finish();
						} else {
							this.decoder.showChannelToast();
							this.dvrClient.sendVideoMode((byte)0x01);
						}
					}else{
						if(command[0] > 5){
							this.decoder.syncMode = 1;
						}else{
							if(command[0] == 1){
								this.decoder.syncMode = 2;
								this.decoder.decodeRequested = true;
							}else{
								this.decoder.syncMode = 0;
							}
						}
						this.commandSender.onMessage(null, "SC1", PacketFactory.buildCommand(
								(short)31097, command[0], (byte)0, 0, null));
					}	
				}
		}else if(eventType.equals("TCOM1")){
				// The toolbar asks for the options menu, which is opened through handler.
				if(this.handler!=null){
					final Message message = this.handler.obtainMessage(MSG_OPEN_MENU, null);
					this.handler.sendMessage(message);
				}
		}else if(eventType.equals("TBSS1")){
				if(this.decoder!=null){
					// The decoder reads this flag when it takes the next snapshot.
					this.decoder.snapshotRequested = true;
				}
		}else if(eventType.equals("TBTC1")){
				// A value of 0 ends talking: it stops and disconnects the recorder, hides the
				// overlay, sends 35RTR2 and clears talkingRing. Any other value sends 35RTR1 and
				// sets talkingRing, and the 35TRA reply then starts the recorder.
				if(((Integer)eventData)==0){
					if(this.talkback != null){
						synchronized(this.talkback){
							this.talkback.stop();
							this.talkback.connect(null);
							this.decoder.showOverlay = false;
						}
					}
					if(this.dvrClient != null){
						final TypedPayload reqTalk = new TypedPayload();
						reqTalk.payload = null;
						reqTalk.type = "35RTR2";
						this.dvrClient.accept(new Message2(0, "35C", MessageKind.Command, reqTalk));
						this.talkingRing = false;
					}
				}else{
					if(this.dvrClient != null){
						final TypedPayload reqTalk = new TypedPayload();
						reqTalk.payload = null;
						reqTalk.type = "35RTR1";
						this.dvrClient.accept(new Message2(0, "35C", MessageKind.Command, reqTalk));
						this.talkingRing = true;
					}
				}
		}
	}

	/**
	 * Undoes initViews and ends the session. Toolbar listeners go first, the disconnect thread
	 * starts before the clients are detached, and each field is nulled so later events find
	 * nothing to act on.
	 */
	void releaseResources(){
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The toolbar is dropped before the decoder stops, so DNMD1 events raised during teardown
		// send no command.
		if(this.toolBar != null){
			this.toolBar.removeListener(this, "TBRC1");
			this.toolBar.removeListener(this, "TBPC1");
			this.toolBar.removeListener(this, "TBTC1");
			this.toolBar.removeListener(this, "TBPC2");
			this.toolBar.removeListener(this, "TBCBC1");
			this.toolBar.removeListener(this, "TBSS1");
			this.toolBar.removeListener(this, "TCOM1");
			this.toolBar.removeListener(this, "TCQS1");
			this.toolBar = null;
		}
		if(this.talkback != null){
			this.talkback.stop();
			this.talkback.connect(null);
			this.talkback = null;
		}
		if(this.connection != null){
			this.connection.unregisterListener(this, "Net recv fail");
			this.connection.unregisterListener(this, "Net send fail");
			this.connection.unregisterListener(this, "Net connect fail");
		}
		// The disconnect runs on its own thread, so this method does not wait for the network
		// close.
		new DisconnectThread(this).start();
		if(this.loginClient != null){
			this.loginClient.setDownstream(null);
			this.loginClient = null;
		}
		if(this.dvrClient != null){
			this.dvrClient.removeListener(this, "SC2");
			this.dvrClient.removeListener(this, "SC3");
			this.dvrClient.removeListener(this.commandSender, "SC1");
			this.dvrClient.removeListener(this, "35SS1");
			this.dvrClient.removeListener(this, "35TRA");
			this.dvrClient.removeListener(this, "35UDM");
			this.dvrClient.removeListener(this, "35DL");
			this.dvrClient.removeListener(this, "35REHS");
			this.dvrClient.removeListener(this, "35DRC");
			this.dvrClient.removeListener(this, "35HC");
			this.dvrClient.removeListener(this, "35DAS");
			this.dvrClient.removeListener(this, "35MSC");
			this.dvrClient.removeListener(this, "35SSC");
			// The decoder is detached and the session stopped before dvrClient is dropped.
			this.dvrClient.removeInput(this.decoder, true);
			this.dvrClient.stopSession();
			this.dvrClient = null;
		}
		if(this.commandSender != null){
			this.commandSender.connect(null);
			this.commandSender = null;
		}
		// The audio manager is cleared and the decoder listeners are removed before decoding
		// stops.
		if(this.decoder != null){
			this.decoder.audioManager = null;
			this.decoder.removeListener(this, "DNMD1");
			this.decoder.removeListener(this, "DSME1");
			this.decoder.removeListener(this, "DUFR1");
			this.decoder.stopDecoding();
			this.decoder = null;
		}
		if(this.talkback != null){
			synchronized(this.talkback){
				this.talkback.stop();
				this.talkback.connect(null);
			}
			this.talkback = null;
		}
		// Removes the month view's listeners. The view is built again by the next initViews.
		if(this.monthView != null){
			this.monthView.removeListener(this, "Select month");
			this.monthView.removeListener(this, "Select day");
			this.monthView.removeListener(this, "Select time");
			this.monthView = null;
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog){
		this.getSharedPreferences("ClientParameter", MODE_PRIVATE).edit().putBoolean("modeAutoConnect", false).commit();
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        // Hides the title and goes full screen. Older releases request no title, newer ones hide
        // the action bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	ActionBarController.create().setActionBarHidden(this, true);
        }
        final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		final Intent startupIntent = this.getIntent();
		if(startupIntent == null)
			this.finish();
		else{
			final Bundle extras = startupIntent.getExtras();
			if(extras == null)
				this.finish();
			else{
				// DeviceIndex selects the DVR row, and a missing key reads as 0.
				final long deviceId = extras.getLong("DeviceIndex");
				final DvrInfoDatabase dvrDatabase = new DvrInfoDatabase(this);
				final Cursor dvrSelected = dvrDatabase.getDvrById(deviceId);
				//As message activity
				if(extras.containsKey("EventTime") && extras.containsKey("EventChannel") && extras.containsKey("MessageIndex")){
					// Event mode needs all three keys. MessageIndex defaults to 0, and 0 means
					// there is no message row to update in SC2.
					this.fromEvent = true;
					this.eventTime = extras.getInt("EventTime");
					this.eventChannel = extras.getInt("EventChannel");
					this.messageIndex = extras.getLong("MessageIndex",0);
				}else{
					this.fromEvent = false;
				}
				// With no matching row, auto-connect is cleared so the missing device is not
				// retried.
				if(dvrSelected.getCount()==0){
					this.getSharedPreferences("ClientParameter", MODE_PRIVATE).edit().putBoolean("modeAutoConnect", false).commit();
					dvrSelected.close();
					dvrDatabase.close();
					this.finish();
				} else {
					this.ensureHandler();
					// The extras are cleared once they are read, so a later onCreate with this
					// intent finds none and finishes.
					startupIntent.replaceExtras((Bundle)null);
					this.dvrInfo = new DvrSettings();
					this.context = this;		
					if(dvrSelected.moveToFirst()){
						this.dvrInfo.name = dvrSelected.getString(dvrSelected.getColumnIndex("Name"));
						this.dvrInfo.address = dvrSelected.getString(dvrSelected.getColumnIndex("Address"));
						this.dvrInfo.port = dvrSelected.getString(dvrSelected.getColumnIndex("Port"));
						this.dvrInfo.username = dvrSelected.getString(dvrSelected.getColumnIndex("UserName"));
						this.dvrInfo.password = dvrSelected.getString(dvrSelected.getColumnIndex("Password"));
						this.dvrInfo.showAllChannel = dvrSelected.getInt(dvrSelected.getColumnIndex("ShowAllChannel"));
						// Any nonzero ShowAllChannel value turns on the all-channel grid at SC2.
						if(this.dvrInfo.showAllChannel!=0) this.showAllChannels = true;
						else this.showAllChannels = false;
					}
					dvrSelected.close();
					dvrDatabase.close();

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
						// Pinch zoom is only available from Froyo on.
						this.touchHelper = ScaleGestureHelper.create(this, new DecoderZoomListener(this));
					}
					this.gestureDetector = new GestureDetector(new DecoderGestureListener(this));
					this.gestureDetector.setOnDoubleTapListener(new DecoderDoubleTapListener(this));
					
	                // The dialog can be cancelled, and this activity's onCancel then finishes the
	                // screen. Touches outside it do not cancel it.
	                this.progressDialog = ProgressDialog.show(this, this.getString(R.string.Connecting_Title),
	                        this.getString(R.string.Register_Dvr_Pushnotify_Message), true, true, this);
	                this.progressDialog.setCanceledOnTouchOutside(false);
	                this.audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			final SharedPreferences preferences = this.getSharedPreferences("ClientParameter", MODE_PRIVATE);
			switch(this.viewState){
			case STATE_STARTING:
				preferences.edit().putBoolean("modeAutoConnect", false).commit();
				break;
			case STATE_PLAYMENU:
			case STATE_SETTINGMENU:
				this.viewState = STATE_STARTING;
				this.setContentView(this.toolBar);
				this.dvrClient.sendVideoMode((byte)0x01);
				// Returns false without calling super, so the activity stays open with the live
				// view and video mode 1 back.
				return false;
			case STATE_MOTIONSETTING:
			case STATE_SENSORSETTING:
			case STATE_SECURITYSETTING:
			case STATE_SECURITYHWSETTING:
				this.viewState = STATE_SETTINGMENU;
				this.setContentView(this.settingsView);
				// Sub-settings screens return to the settings view, and no video mode is sent.
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		TypedPayload requestPayload = null;
		Message2 requestMessage = null;
		switch(item.getItemId()){
		case 1:
			if(this.handler != null)
				this.handler.sendMessage(this.handler.obtainMessage(MSG_TOGGLEQUALITY, null));
			break;
		case 2:
			if(this.handler != null)
				this.handler.sendMessage(this.handler.obtainMessage(MSG_SHOWAUDIOMENU, null));
			break;
		case 3:
			if(this.handler != null){
				requestPayload = new TypedPayload();
				requestMessage = new Message2();
				requestPayload.type = "35QPT";
				// The PTZ query carries the current channel as an int before the controls are
				// toggled.
				requestPayload.payload = this.decoder.currentChannel.intValue();
				requestMessage.code = 0;
				requestMessage.kind = MessageKind.Command;
				requestMessage.tag = "35C";
				requestMessage.payload = requestPayload;
				this.dvrClient.accept(requestMessage);
				this.handler.sendMessage(this.handler.obtainMessage(MSG_TOGGLEPTZCONTROL, null));
			}
			break;
		case 4:
			if(this.handler != null){
				this.dvrClient.sendVideoMode((byte)0x00);
				// Entering playback sets video mode 0 and sends a low-quality, silent mask for
				// page 0 before the month view opens.
				this.applyLayout(0, 0, false, this.decoder.singleView, false);
				this.handler.sendMessage(this.handler.obtainMessage(MSG_SHOW_PLAYMENU, null));
			}
			break;
		case 5:
			this.decoder.singleView = false;
			this.decoder.layoutMode = 2;
			// The page is the current channel divided by the grid size. For example, channel 6
			// gives page 1 in the 4-grid, page 0 in the 9-grid (6/8) and page 0 in the 16-grid.
			this.decoder.currentChannel = this.decoder.currentChannel / 4;
			if(this.handler != null)
				this.handler.sendMessage(this.handler.obtainMessage(MSG_SHOWALLCHANNELS, null));
			break;
		case 6:
			this.decoder.singleView = false;
			this.decoder.layoutMode = 3;
			this.decoder.currentChannel = this.decoder.currentChannel / 8;
			if(this.handler != null)
				this.handler.sendMessage(this.handler.obtainMessage(MSG_SHOWALLCHANNELS, null));
			break;
		case 7:
			this.decoder.singleView = false;
			this.decoder.layoutMode = 4;
			this.decoder.currentChannel = this.decoder.currentChannel / 16;
			if(this.handler != null)
				this.handler.sendMessage(this.handler.obtainMessage(MSG_SHOWALLCHANNELS, null));
			break;
		case 8:
			Log.d(TAG,"DVR Setting menu!");
			if(this.handler != null){
				requestPayload = new TypedPayload();
				requestMessage = new Message2();
				requestPayload.type = "35QAD";
				requestPayload.payload = null;
				requestMessage.code = 0;
				requestMessage.kind = MessageKind.Command;
				requestMessage.tag = "35C";
				requestMessage.payload = requestPayload;
				this.dvrClient.accept(requestMessage);
				this.handler.sendMessage(this.handler.obtainMessage(MSG_SHOW_SETTING_VIEW, null));
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu){
		if(this.decoder != null){
			menu.removeGroup(0);
			menu.removeGroup(1);
			// Live view offers quality and sound, playback files when PBP1 is nonzero, and PTZ in
			// single view when RP04 is nonzero for the current channel. Playback offers only the
			// sound mode.
			if(!this.decoder.prebufferEnabled){
				menu.add(0, 1, 0, R.string.HQLQ);
				menu.add(0, 2, 0, R.string.MenuSoundMode);
				if(this.dvrClient.getParamValue("PBP1", 0)!=0){
					menu.add(0, 4, 2, R.string.PlayFile);
				}
				if( this.decoder.singleView &&  ( this.dvrClient.getParamValue("RP04", this.decoder.currentChannel)!=0 ) )
					menu.add(0, 3, 3, R.string.PTZ);
			}else{
				menu.add(0, 2, 0, R.string.MenuSoundMode);
			}
			// The DVR settings item needs firmware build 71 or later and a nonzero PESP1.
			if( (this.dvrClient.fwBuild >= 71) && (this.dvrClient.getParamValue("PESP1", 0) != 0) ){
				menu.add(1, 8, 7, R.string.DVR_Setting);
			}
			// The grid choices follow the channel count. For example, 8 channels give 4CH and 9CH,
			// and 16 channels also add 16CH.
			menu.add(1, 5, 4, "4CH");
			if(this.decoder.channelCount > 4)	menu.add(1, 6, 5, "9CH");
			if(this.decoder.channelCount > 8)	menu.add(1, 7, 6, "16CH");
		}else{
			menu.removeGroup(0);
			menu.removeGroup(1);
			menu.add(0, 1, 0, R.string.HQLQ);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart(){
		super.onStart();
		final SharedPreferences preferences = this.getSharedPreferences("ClientParameter", MODE_PRIVATE);
		// Auto-connect is set while the screen is up. Failures, cancelling, an unknown device and
		// back from live view clear it again.
		preferences.edit().putBoolean("modeAutoConnect", true).commit();
		if(this.handler != null){
			final Message initMsg = this.handler.obtainMessage(MSG_INIT_VIEW, null);
			this.handler.sendMessage(initMsg);
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		this.releaseResources();
		if(this.progressDialog != null){
			this.progressDialog.dismiss();
		}
		this.progressDialog = null;
		this.finish();
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			if( (this.decoder != null) && (this.decoder.singleView) ){
				this.touchHelper.handleTouchEvent(event);
				if( this.touchHelper.isScaling() ){
					return true;
				}else{
					// Panning works only when zoomed in. The offset moves opposite to the finger
					// and is clamped to 0..view size; for example, panX 50 with an 80 px drag
					// to the right gives max(0, −30) = 0.
					if( this.decoder.zoomFactor > 1.0F ){
						switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							this.touchStartX = (int)event.getX();
							this.touchStartY = (int)event.getY();
							break;
						case MotionEvent.ACTION_MOVE:
							if( (this.decoder != null) && (this.decoder.singleView) ){
								this.decoder.panX = Math.min(this.decoder.getWidth(), Math.max(0, this.decoder.panX - (int)(event.getX() - this.touchStartX)));
								this.decoder.panY = Math.min(this.decoder.getHeight(), Math.max(0, this.decoder.panY - (int)(event.getY() - this.touchStartY)));
								this.touchStartX = (int)event.getX();
								this.touchStartY = (int)event.getY();
								this.decoder.drawFrameToSurface();
							}
							break;
						}
					}
				}
			}
		}
		// Every other touch, including pan moves, also goes to the tap and double-tap detector
		// built in onCreate.
		return this.gestureDetector.onTouchEvent(event);
	}
	
	@Override
	public void openOptionsMenu () {
		super.openOptionsMenu();
	}
}
