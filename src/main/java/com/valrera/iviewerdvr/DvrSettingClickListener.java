/*
 * Each click is dispatched on the view id, and nothing happens until activity.settingsView exists.
 * Setup buttons copy dvrClient's cached values into page views the activity already holds, then
 * switch the content view and viewState, while cancel buttons return to settingsView. Save and
 * startup buttons first write widget states back into dvrClient's fields, then pack them into a
 * little-endian byte array inside a TypedPayload and pass a Message2 to dvrClient.accept, leaving
 * the page on screen. Widgets for numbered channels are found by name through getIdentifier, so
 * the layouts must define ids ending in 1 to 16 or 1 to 10.
 */
package com.valrera.iviewerdvr;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import tw.com.ixvatia.event.Message2;
import tw.com.ixvatia.event.MessageKind;
import tw.com.ixvatia.packet.TypedPayload;

/**
 * Handles every button on the DVR setting pages. It opens the motion, sensor, security and
 * security hardware pages, fills them from the values cached in dvrClient, and sends changes
 * back as "35C" command messages. viewState records the page shown, as one of DecoderActivity's
 * STATE_* values.
 */
public class DvrSettingClickListener implements View.OnClickListener {

	/**
	 * Every view, cached value and state field is read from this activity when the click happens,
	 * so nothing held here goes stale between clicks.
	 */
	final DecoderActivity activity;

	public DvrSettingClickListener(DecoderActivity activity) {
		this.activity = activity;
	}

	/**
	 * Ids without a matching case fall to the default branch and do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (activity.settingsView != null) // Only react once the setting view exists
		{
			switch (v.getId()) {
			case R.id.setting_view_return:
				Log.i("DecoderActivity", "Back to dvr view!");
				// Once the session is released (the viewer is closing) there is no live view.
				if (activity.dvrClient == null) break;
				// Because of the check above, when there is no dvrClient the setting view stays on
				// screen and viewState is left unchanged.
				activity.setContentView(activity.toolBar);
				activity.viewState = DecoderActivity.STATE_STARTING;
				activity.dvrClient.sendVideoMode((byte) 1);
				break;

			case R.id.motion_setup:

				// With no dvrClient or no channel names the widgets keep whatever they last
				// showed, but the page is still switched to below.
				if (activity.dvrClient != null && activity.dvrClient.channelNames != null) {
					for (int i = 0; i < 16; i++) {
						// getIdentifier looks the id up by name at run time and returns 0 when no
						// id with that name exists.
						int checkBoxId = activity.getResources().getIdentifier(
								"motion_setting_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						CheckBox motion_setting_ch = (CheckBox) activity.motionSettingView
								.findViewById(checkBoxId);

						int layoutId = activity.getResources().getIdentifier(
								"motion_layout_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						LinearLayout motion_layout_ch = (LinearLayout) activity.motionSettingView
								.findViewById(layoutId);

						// Only slots below getChannelCount() are shown. With 4 channels, for
						// example, rows 1 to 4 are labelled and set, and rows 5 to 16 are GONE.
						if (i < activity.dvrClient.getChannelCount()) {
							motion_layout_ch.setVisibility(LinearLayout.VISIBLE);
							motion_setting_ch.setText(activity.dvrClient.channelNames[i]);
							motion_setting_ch
									.setVisibility(LinearLayout.VISIBLE);
							// motionSettings holds one value per channel: 0 unchecks the box and
							// any other value checks it.
							if (activity.dvrClient.motionSettings[i] == 0) {
								motion_setting_ch.setChecked(false);
							} else {
								motion_setting_ch.setChecked(true);
							}
						} else {
							motion_layout_ch.setVisibility(LinearLayout.GONE);
						}
					}
				}
				// The content view switch and viewState update happen even when the widgets were
				// not refreshed above.
				activity.setContentView(activity.motionSettingView);
				activity.viewState = DecoderActivity.STATE_MOTIONSETTING;
				Log.i("DecoderActivity", "Motion setup onClick!");

				break;

			case R.id.sensor_setup:

				if (activity.dvrClient != null && activity.dvrClient.channelNames != null) {
					for (int i = 0; i < 16; i++) {
						int checkBoxId = activity.getResources().getIdentifier(
								"sensor_setting_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						CheckBox sensor_setting_ch = (CheckBox) activity.sensorSettingView
								.findViewById(checkBoxId);

						int layoutId = activity.getResources().getIdentifier(
								"sensor_layout_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						LinearLayout sensor_layout_ch = (LinearLayout) activity.sensorSettingView
								.findViewById(layoutId);

						if (i < activity.dvrClient.getChannelCount()) {
							sensor_layout_ch.setVisibility(LinearLayout.VISIBLE);
							sensor_setting_ch.setText(activity.dvrClient.channelNames[i]);
							sensor_setting_ch
									.setVisibility(LinearLayout.VISIBLE);
							// sensorSettings is a bit mask with bit i for channel i+1. For
							// example, 0x5 checks channels 1 and 3 and unchecks the rest.
							if (((activity.dvrClient.sensorSettings >> i) & 0x1) == 0) {
								sensor_setting_ch.setChecked(false);
							} else {
								sensor_setting_ch.setChecked(true);
							}

						} else {
							sensor_layout_ch.setVisibility(LinearLayout.GONE);
						}
					}
				}
				activity.setContentView(activity.sensorSettingView);
				activity.viewState = DecoderActivity.STATE_SENSORSETTING;
				Log.i("DecoderActivity", "Sensor setup onClick!");

				break;

			case R.id.security_setup:

				// securityNames alone gates this page. Unlike the motion and sensor pages, it has
				// no channel-count check.
				if (activity.dvrClient != null && activity.dvrClient.securityNames != null) {

					CheckBox security_setting_master_switch = (CheckBox) activity.securitySettingView
							.findViewById(R.id.security_setting_master_switch);
					// A master switch value of 0 unchecks the box; any other value checks it.
					if (activity.dvrClient.securityMasterSwitch == 0) {
						security_setting_master_switch.setChecked(false);

					} else {
						security_setting_master_switch.setChecked(true);
					}

					// The loop runs to a fixed 10, so securityNames and securitySettings need at
					// least 10 entries each.
					for (int i = 0; i < 10; i++) {
						int checkBoxId = activity.getResources().getIdentifier(
								"security_setting_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						CheckBox security_setting_ch = (CheckBox) activity.securitySettingView
								.findViewById(checkBoxId);

						security_setting_ch.setText(activity.dvrClient.securityNames[i]);
						security_setting_ch.setVisibility(CheckBox.VISIBLE);
						if (activity.dvrClient.securitySettings[i] == 0) {
							security_setting_ch.setChecked(false);
						} else {
							security_setting_ch.setChecked(true);
						}

					}
				}
				activity.setContentView(activity.securitySettingView);
				activity.viewState = DecoderActivity.STATE_SECURITYSETTING;
				Log.i("DecoderActivity", "Security setup onClick!");

				break;

			case R.id.security_hw_setup:
				if (activity.dvrClient != null && activity.dvrClient.securityNames != null) {

					TextView security_hw_startup_status = (TextView) activity.securityHwSettingView
							.findViewById(R.id.security_hw_startup_status);
					// securityHwStartup picks the status background: 0 gives the normal one and
					// anything else gives the alarm one.
					if (activity.dvrClient.securityHwStartup == 0) {
						security_hw_startup_status
								.setBackgroundResource(R.drawable.background_status_normal);
					} else {
						security_hw_startup_status
								.setBackgroundResource(R.drawable.background_status_alarm);
					}

					for (int i = 0; i < 10; i++) {
						int statusId = activity.getResources().getIdentifier(
								"security_hw_status_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						ImageView security_hw_status_ch = (ImageView) activity.securityHwSettingView
								.findViewById(statusId);

						security_hw_status_ch
								.setVisibility(ImageView.VISIBLE);

						// Bit i of securityHwStatusMask picks the on or off image for input i+1.
						if (((activity.dvrClient.securityHwStatusMask >> i) & 0x1) == 0) {
							security_hw_status_ch
									.setImageResource(R.drawable.security_hw_off);
						} else {
							security_hw_status_ch
									.setImageResource(R.drawable.security_hw_on);
						}

						// Only the first 8 channels can be switched on or off
						if (i < 8) {

							// For inputs 1 to 8, bit i of securityHwEnableMask then sets
							// visibility, so a disabled input is hidden whatever its status, while
							// inputs 9 and 10 stay visible. For example, enable 0x3 with status
							// 0x5 shows input 1 on and input 2 off, and hides input 3.
							if (((activity.dvrClient.securityHwEnableMask >> i) & 0x1) == 0) {
								security_hw_status_ch
										.setVisibility(ImageView.INVISIBLE);
							} else {
								security_hw_status_ch
										.setVisibility(ImageView.VISIBLE);
							}

						}

					}
					// The eight toggles mirror the same enable bits and take securityNames[0] to
					// [7] as their labels.
					for (int i = 0; i < 8; i++) {
						int toggleId = activity.getResources().getIdentifier(
								"security_hw_setting_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						ToggleButton security_hw_setting_ch = (ToggleButton) activity.securityHwSettingView
								.findViewById(toggleId);

						int labelId = activity
								.getResources()
								.getIdentifier(
										"security_hw_setting_label_ch"
												+ (i + 1), "id",
										"com.valrera.iviewerdvr");
						TextView security_hw_label = (TextView) activity.securityHwSettingView
								.findViewById(labelId);

						security_hw_label.setText(activity.dvrClient.securityNames[i]);

						security_hw_setting_ch
								.setVisibility(ToggleButton.VISIBLE);
						if (((activity.dvrClient.securityHwEnableMask >> i) & 0x1) == 0) {
							security_hw_setting_ch.setChecked(false);
						} else {
							security_hw_setting_ch.setChecked(true);
						}
					}

					// Inputs 9 and 10 have plain labels and no toggle; they take securityNames[8]
					// and [9].
					int ch9Id = activity.getResources().getIdentifier(
							"security_hw_setting_ch9", "id",
							"com.valrera.iviewerdvr");
					TextView security_hw_setting_ch9 = (TextView) activity.securityHwSettingView
							.findViewById(ch9Id);
					security_hw_setting_ch9.setText(activity.dvrClient.securityNames[8]);

					int ch10Id = activity.getResources().getIdentifier(
							"security_hw_setting_ch10", "id",
							"com.valrera.iviewerdvr");
					TextView security_hw_setting_ch10 = (TextView) activity.securityHwSettingView
							.findViewById(ch10Id);
					security_hw_setting_ch10.setText(activity.dvrClient.securityNames[9]);

				}
				activity.setContentView(activity.securityHwSettingView);
				activity.viewState = DecoderActivity.STATE_SECURITYHWSETTING;
				Log.i("DecoderActivity", "Security HW setup onClick!");

				break;

			case R.id.motion_setting_save:
				if (activity.motionSettingView != null && activity.dvrClient != null) {
					TypedPayload payload = new TypedPayload();
					Message2 message = new Message2();

					// The 22 bytes are a 6-byte block header followed by one flag byte per
					// channel. The header is a 16-bit code, two zero bytes and a 16-bit data size
					// of 16.
					byte[] stream = new byte[22];
					ByteBuffer byteBuffer = ByteBuffer.wrap(stream);
					byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

					byteBuffer
							.putShort((short) 2704);
					byteBuffer.put((byte) 0);
					byteBuffer.put((byte) 0);
					byteBuffer.putShort((short) 16); // Data Size

					// All 16 check boxes are read, including hidden ones past the channel count,
					// which contribute whatever checked state they last had.
					for (int i = 0; i < 16; i++) {
						int id = activity.getResources().getIdentifier(
								"motion_setting_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						CheckBox motion_setting_ch = (CheckBox) activity.motionSettingView
								.findViewById(id);
						if (motion_setting_ch.isChecked()) {
							byteBuffer.put((byte) 0x1);
							// motionSettings is updated along with each byte, so motion_setup
							// shows these values the next time it runs.
							activity.dvrClient.motionSettings[i] = 1;
						} else {
							byteBuffer.put((byte) 0x0);
							activity.dvrClient.motionSettings[i] = 0;
						}
					}

					// Motion, sensor and security saves share the "35SSS" type and the "35C"
					// command tag; they differ only in the bytes of the stream.
					payload.type = "35SSS";
					payload.payload = stream;

					message.code = 0;
					message.kind = MessageKind.Command;
					message.tag = "35C";
					message.payload = payload;

					// Saving sends the command but leaves the motion page on screen; only cancel
					// returns to the menu.
					activity.dvrClient.accept(message);
				}
				break;

			case R.id.motion_setting_cancel:
				// Cancel sends nothing. Because the next motion_setup redraws from dvrClient's
				// cache, check box changes that were not saved are overwritten then.
				activity.setContentView(activity.settingsView);
				activity.viewState = DecoderActivity.STATE_SETTINGMENU;
				Log.i("DecoderActivity",
						"Back to dvr setting view from motion setting!");
				break;

			case R.id.sensor_setting_save:
				if (activity.sensorSettingView != null && activity.dvrClient != null) {
					TypedPayload payload = new TypedPayload();
					Message2 message = new Message2();

					// The 10 bytes use the same 6-byte header layout with a data size of 4,
					// followed by the 32-bit mask.
					byte[] stream = new byte[10];
					ByteBuffer byteBuffer = ByteBuffer.wrap(stream);
					byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

					byteBuffer
							.putShort((short) 2723);
					byteBuffer.put((byte) 0);
					byteBuffer.put((byte) 0);
					byteBuffer.putShort((short) 4); // Data Size

					int result = 0;
					for (int i = 0; i < 16; i++) {
						int id = activity.getResources().getIdentifier(
								"sensor_setting_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						CheckBox sensor_setting_ch = (CheckBox) activity.sensorSettingView
								.findViewById(id);

						if (sensor_setting_ch.isChecked()) {
							// A bit is set for each checked box. For example, channels 1 and 3
							// checked give 0x5, written as the bytes 05 00 00 00.
							result |= (0x1 << i);
						}
					}

					byteBuffer.putInt(result);

					// The cache takes the same value that was written, so sensor_setup later
					// redraws exactly what was sent.
					activity.dvrClient.sensorSettings = result;

					payload.type = "35SSS";
					payload.payload = stream;

					message.code = 0;
					message.kind = MessageKind.Command;
					message.tag = "35C";
					message.payload = payload;

					activity.dvrClient.accept(message);
				}
				break;

			case R.id.sensor_setting_cancel:
				activity.setContentView(activity.settingsView);
				activity.viewState = DecoderActivity.STATE_SETTINGMENU;
				Log.i("DecoderActivity",
						"Back to dvr setting view from sensor setting!");
				break;

			case R.id.security_setting_save:
				if (activity.securitySettingView != null && activity.dvrClient != null) {
					TypedPayload payload = new TypedPayload();
					Message2 message = new Message2();

					// The 23 bytes hold two blocks: a 6-byte header plus the master switch byte (7
					// bytes), then a 6-byte header plus ten flag bytes (16 bytes).
					byte[] stream = new byte[23];
					ByteBuffer byteBuffer = ByteBuffer.wrap(stream);
					byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

					byteBuffer
							.putShort((short) 2877);
					byteBuffer.put((byte) 0);
					byteBuffer.put((byte) 0);
					byteBuffer.putShort((short) 1); // Data Size

					CheckBox security_setting_master_switch = (CheckBox) activity.securitySettingView
							.findViewById(R.id.security_setting_master_switch);

					// The master switch is cached as 1 or 0 to match the byte sent.
					if (security_setting_master_switch.isChecked()) {
						byteBuffer.put((byte) 0x1);
						activity.dvrClient.securityMasterSwitch = 1;
					} else {
						byteBuffer.put((byte) 0x0);
						activity.dvrClient.securityMasterSwitch = 0;
					}

					/******************** Next Block *********************/

					byteBuffer
							.putShort((short) 2878);
					byteBuffer.put((byte) 0);
					byteBuffer.put((byte) 0);
					byteBuffer
							.putShort((short) 10); // Data Size

					// One byte is written per security input, in the same order as
					// securitySettings, which is updated alongside.
					for (int i = 0; i < 10; i++) {
						int id = activity.getResources().getIdentifier(
								"security_setting_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						CheckBox security_setting_ch = (CheckBox) activity.securitySettingView
								.findViewById(id);
						if (security_setting_ch.isChecked()) {
							byteBuffer.put((byte) 0x1);
							activity.dvrClient.securitySettings[i] = 1;
						} else {
							byteBuffer.put((byte) 0x0);
							activity.dvrClient.securitySettings[i] = 0;
						}
					}

					payload.type = "35SSS";
					payload.payload = stream;

					message.code = 0;
					message.kind = MessageKind.Command;
					message.tag = "35C";
					message.payload = payload;

					activity.dvrClient.accept(message);
				}
				break;

			case R.id.security_setting_cancel:
				activity.setContentView(activity.settingsView);
				activity.viewState = DecoderActivity.STATE_SETTINGMENU;
				Log.i("DecoderActivity",
						"Back to dvr setting view from security setting!");
				break;

			case R.id.security_hw_startup_on_btn:

				// Switching startup on rebuilds the enable mask from the eight toggles, shows the
				// alarm background and sends the masks with a trailing startup byte of 1.
				if (activity.dvrClient != null && activity.dvrClient.securityNames != null) {

					TextView security_hw_startup_status = (TextView) activity.securityHwSettingView
							.findViewById(R.id.security_hw_startup_status);
					security_hw_startup_status
							.setBackgroundResource(R.drawable.background_status_alarm);

					// The mask is cleared first so that toggles now unchecked drop their bit. For
					// example, toggles 1 and 2 checked leave 0x3.
					activity.dvrClient.securityHwEnableMask = 0x0;
					for (int i = 0; i < 8; i++) {
						int toggleId = activity.getResources().getIdentifier(
								"security_hw_setting_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						ToggleButton security_hw_setting_ch = (ToggleButton) activity.securityHwSettingView
								.findViewById(toggleId);

						int statusId = activity.getResources().getIdentifier(
								"security_hw_status_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						ImageView security_hw_status_ch = (ImageView) activity.securityHwSettingView
								.findViewById(statusId);

						// The status images follow the toggles at once, hiding inputs that are now
						// disabled, as the security_hw_setup case does.
						if (security_hw_setting_ch.isChecked()) {
							activity.dvrClient.securityHwEnableMask |= (0x1 << i);
							security_hw_status_ch
									.setVisibility(ImageView.VISIBLE);
						} else {
							security_hw_status_ch
									.setVisibility(ImageView.INVISIBLE);
						}

					}

					TypedPayload payload = new TypedPayload();
					Message2 message = new Message2();

					// The 13 bytes are securityHwHeader, the new enable mask and the status mask
					// as 32-bit values, followed by the startup byte.
					byte[] stream = new byte[13];
					ByteBuffer byteBuffer = ByteBuffer.wrap(stream);
					byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

					// securityHwHeader and securityHwStatusMask are sent as dvrClient holds them;
					// this handler does not change either.
					byteBuffer.putInt(activity.dvrClient.securityHwHeader);
					byteBuffer.putInt(activity.dvrClient.securityHwEnableMask);
					byteBuffer.putInt(activity.dvrClient.securityHwStatusMask);
					byteBuffer.put((byte) 0x1);

					payload.type = "35SEHS";
					payload.payload = stream;

					message.code = 0;
					message.kind = MessageKind.Command;
					message.tag = "35C";
					message.payload = payload;

					activity.dvrClient.accept(message);

				}
				break;

			case R.id.security_hw_startup_off_btn:

				// This case matches the on button except for the normal background and a startup
				// byte of 0.
				if (activity.dvrClient != null && activity.dvrClient.securityNames != null) {

					TextView security_hw_startup_status = (TextView) activity.securityHwSettingView
							.findViewById(R.id.security_hw_startup_status);
					security_hw_startup_status
							.setBackgroundResource(R.drawable.background_status_normal);

					activity.dvrClient.securityHwEnableMask = 0x0;
					for (int i = 0; i < 8; i++) {
						int toggleId = activity.getResources().getIdentifier(
								"security_hw_setting_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						ToggleButton security_hw_setting_ch = (ToggleButton) activity.securityHwSettingView
								.findViewById(toggleId);

						int statusId = activity.getResources().getIdentifier(
								"security_hw_status_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						ImageView security_hw_status_ch = (ImageView) activity.securityHwSettingView
								.findViewById(statusId);

						if (security_hw_setting_ch.isChecked()) {
							activity.dvrClient.securityHwEnableMask |= (0x1 << i);
							security_hw_status_ch
									.setVisibility(ImageView.VISIBLE);
						} else {
							security_hw_status_ch
									.setVisibility(ImageView.INVISIBLE);
						}

					}

					TypedPayload payload = new TypedPayload();
					Message2 message = new Message2();

					byte[] stream = new byte[13];
					ByteBuffer byteBuffer = ByteBuffer.wrap(stream);
					byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

					byteBuffer.putInt(activity.dvrClient.securityHwHeader);
					byteBuffer.putInt(activity.dvrClient.securityHwEnableMask);
					byteBuffer.putInt(activity.dvrClient.securityHwStatusMask);
					// The trailing byte 0 is the only payload difference from the on button.
					byteBuffer.put((byte) 0x0);

					payload.type = "35SEHS";
					payload.payload = stream;

					message.code = 0;
					message.kind = MessageKind.Command;
					message.tag = "35C";
					message.payload = payload;

					activity.dvrClient.accept(message);
				}
				break;

			case R.id.security_hw_setting_cancel:
				// Cancel sends nothing and returns to the settings menu.
				activity.setContentView(activity.settingsView);
				activity.viewState = DecoderActivity.STATE_SETTINGMENU;
				Log.i("DecoderActivity",
						"Back to dvr setting view from security hw setting!");
				break;

			case R.id.security_hw_setting_refresh:

				if (activity.dvrClient != null) {
					TypedPayload payload = new TypedPayload();
					Message2 message = new Message2();

					// "35QAD" carries no payload. The three pages below are redrawn right away
					// from the values dvrClient holds at this moment.
					payload.type = "35QAD";
					payload.payload = null;

					message.code = 0;
					message.kind = MessageKind.Command;
					message.tag = "35C";
					message.payload = payload;

					activity.dvrClient.accept(message);

				}

				// The motion and sensor pages are redrawn like their setup cases, except that
				// slots past the channel count hide only the check box, not its row layout. The
				// hardware page itself is not redrawn here.
				if (activity.dvrClient != null && activity.dvrClient.channelNames != null) {

					for (int i = 0; i < 16; i++) {
						int checkBoxId = activity.getResources().getIdentifier(
								"motion_setting_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						CheckBox motion_setting_ch = (CheckBox) activity.motionSettingView
								.findViewById(checkBoxId);
						if (i < activity.dvrClient.getChannelCount()) {
							motion_setting_ch.setText(activity.dvrClient.channelNames[i]);
							motion_setting_ch
									.setVisibility(LinearLayout.VISIBLE);
							if (activity.dvrClient.motionSettings[i] == 0) {
								motion_setting_ch.setChecked(false);
							} else {
								motion_setting_ch.setChecked(true);
							}
						} else {
							motion_setting_ch
									.setVisibility(LinearLayout.GONE);
						}
					}
				}

				if (activity.dvrClient != null && activity.dvrClient.channelNames != null) {

					for (int i = 0; i < 16; i++) {
						int checkBoxId = activity.getResources().getIdentifier(
								"sensor_setting_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						CheckBox sensor_setting_ch = (CheckBox) activity.sensorSettingView
								.findViewById(checkBoxId);
						if (i < activity.dvrClient.getChannelCount()) {
							sensor_setting_ch.setText(activity.dvrClient.channelNames[i]);
							sensor_setting_ch
									.setVisibility(LinearLayout.VISIBLE);
							if (((activity.dvrClient.sensorSettings >> i) & 0x1) == 0) {
								sensor_setting_ch.setChecked(false);
							} else {
								sensor_setting_ch.setChecked(true);
							}
						} else {
							sensor_setting_ch
									.setVisibility(LinearLayout.GONE);
						}
					}
				}

				// The security page is redrawn the same way as in the security_setup case, from
				// securityMasterSwitch and the ten securitySettings entries.
				if (activity.dvrClient != null && activity.dvrClient.securityNames != null) {

					CheckBox security_setting_master_switch = (CheckBox) activity.securitySettingView
							.findViewById(R.id.security_setting_master_switch);
					if (activity.dvrClient.securityMasterSwitch == 0) {
						security_setting_master_switch.setChecked(false);
					} else {
						security_setting_master_switch.setChecked(true);
					}

					for (int i = 0; i < 10; i++) {
						int checkBoxId = activity.getResources().getIdentifier(
								"security_setting_ch" + (i + 1), "id",
								"com.valrera.iviewerdvr");
						CheckBox security_setting_ch = (CheckBox) activity.securitySettingView
								.findViewById(checkBoxId);
						security_setting_ch.setText(activity.dvrClient.securityNames[i]);
						security_setting_ch.setVisibility(CheckBox.VISIBLE);
						if (activity.dvrClient.securitySettings[i] == 0) {
							security_setting_ch.setChecked(false);
						} else {
							security_setting_ch.setChecked(true);
						}

					}
				}
				break;

			default:
				break;
			}
		}
	}
}
