/*
 * Logs each incoming push message about a device event, then either notifies the user or calls the
 * host named in the message. onMessage reads hex-encoded extras, trims the message log, stores the
 * message and looks up the device in DvrInfoDatabase by its registration key. A match posts a
 * notification that opens ADvrViewerActivity with the device, time, channel and message row. It
 * also broadcasts MSGLISTCHANGE, which MessageListActivity's receiver listens for. With no match,
 * an HTTP request is sent to the host and port carried in the message. The registration callbacks
 * only log.
 */
package com.valrera.iviewerdvr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import tw.com.ixvatia.packet.DvrInfoDatabase;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	public GCMIntentService(String senderId) {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Scans only bits 0 to 15, so it returns -1 for 0 and for masks whose set bits are all above
	 * bit 15. For example, 0x0C (binary 1100) gives 2.
	 */
	public int lowestSetBitIndex(int v) {
		int n = -1;
		if (v != 0) {
			for (int i = 0; i < 16; ++i)
				if ((v & (1 << i)) != 0) {
					n = i;
					break;
				}
		}
		return n;
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String message = (String) extras.get("msg");
			String eventTimeSecondsStr = (String) extras.get("alarmtime");
			String typeStr = (String) extras.get("type");
			String registrationKey = (String) extras.get("listinfo");
			String channelStr = (String) extras.get("ch");
			String preview = (String) extras.get("pt");
			String hostAddress = (String) extras.get("ip");
			String hostPort = (String) extras.get("pn");

			// Caps the log: once it holds more than 200 rows, one row is deleted per incoming
			// message. The row deleted is the one at the end of queryAllMessages' order.
			MessageLogDatabase db = new MessageLogDatabase(context);
			Cursor messages = db.queryAllMessages();
			int c = messages.getCount();
			if (c > 200) {
				messages.moveToLast();
				db.deleteMessage(messages.getLong(messages
						.getColumnIndex(BaseColumns._ID)));
			}
			messages.close();

			// Every field arrives as hex text. A missing or non-hex field makes these calls throw
			// NumberFormatException, and that happens after the log was already trimmed.
			long eventTimeSeconds = Long.valueOf(eventTimeSecondsStr, 16);
			int type = Integer.valueOf(typeStr, 16);
			// Parsed as a long and then truncated so that keys up to eight hex digits fit. For
			// example, "FFFFFFFF" becomes -1, where Integer.valueOf would throw.
			int regKey = Long.valueOf(registrationKey, 16).intValue();
			int previewTime = Integer.valueOf(preview, 16);
			int channel = Integer.valueOf(channelStr, 16);
			GregorianCalendar gc = new GregorianCalendar();
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss", Locale.US);
			// Subtracting the zone's raw offset makes the local-time format show the clock reading
			// of the seconds value taken as UTC. With a +1 hour zone, 3,600,000 ms are removed and
			// then added back by formatting.
			gc.setTimeInMillis(eventTimeSeconds * 1000
					- gc.getTimeZone().getRawOffset());
			String timeText = dateTimeFormat.format(gc.getTime());
			// The returned row id is carried into the notification as MessageIndex.
			long index = db.insertMessage(message, eventTimeSeconds, type,
					regKey, timeText, previewTime, channel, hostAddress,
					hostPort);
			db.close();

			DvrInfoDatabase dvrinfo = new DvrInfoDatabase(this);
			Cursor cur = dvrinfo.getDvrByKey(regKey);
			if (cur.moveToFirst()) {
				long dvrIndex = cur.getLong(cur
						.getColumnIndex("_id"));
				// For this type, the device row is rewritten unchanged except the seventh
				// argument, which is set to 0. This is the same flag ModifyActivity sets from its
				// push-notification toggle. The DVRLISTCHANGE broadcast then tells listeners the
				// device list changed.
				if (type == 0xc8){
					dvrinfo.updateDvr(cur.getLong(cur
								.getColumnIndex("_id")),
						cur.getString(cur
								.getColumnIndex("Name")),
						cur.getString(cur
								.getColumnIndex("Address")),
						cur.getString(cur
								.getColumnIndex("Port")),
						cur.getString(cur
								.getColumnIndex("UserName")),
						cur.getString(cur
								.getColumnIndex("Password")),
						0, regKey,
						cur.getInt(cur
								.getColumnIndex("ShowAllChannel")),
						cur.getInt(cur
								.getColumnIndex("DefaultConnection")));
					sendBroadcast(new Intent(
							"com.valrera.iviewerdvr.DVRLISTCHANGE"));
				}
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.ic_launcher, message,
						System.currentTimeMillis());

				Intent toLaunch = new Intent();

				// A fresh action makes each intent distinct for PendingIntent matching, which
				// ignores extras. Without it, FLAG_UPDATE_CURRENT would overwrite the extras of
				// earlier pending notifications with this event's data.
				toLaunch.setAction(Long.toString(System.currentTimeMillis()));
				toLaunch.setComponent(new ComponentName(
						"com.valrera.iviewerdvr",
						"com.valrera.iviewerdvr.ADvrViewerActivity"));
				Bundle pars = new Bundle();
				pars.putLong("DeviceIndex", dvrIndex);
				// The viewer starts previewTime seconds before the event. For example, an event at
				// 1000 with previewTime 10 starts playback at 990.
				pars.putInt("EventTime",
						(int) (eventTimeSeconds - previewTime));
				pars.putInt("EventChannel", lowestSetBitIndex(channel));
				pars.putLong("MessageIndex", index);
				toLaunch.putExtras(pars);
				PendingIntent intentBack = PendingIntent.getActivity(this, 0,
						toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

				notification.setLatestEventInfo(this, getString(R.string.app_name),
						message, intentBack);
				notification.defaults |= Notification.DEFAULT_ALL;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// Using the truncated current time as the notification id gives each notification
				// its own id, so a new one normally does not replace an earlier one.
				manager.notify((int) System.currentTimeMillis(), notification);
				sendBroadcast(new Intent(
						"com.valrera.iviewerdvr.MSGLISTCHANGE"));
			} else {
				SharedPreferences settings = getSharedPreferences("NotifyID",
						Context.MODE_PRIVATE);
				// The host is contacted only when a MAC address was saved under NotifyID;
				// otherwise an unmatched message is just logged and dropped.
				if (settings.contains("DeviceMacAddress")) {
					final String DEVICE_MAC_ADDRESS = settings.getString(
							"DeviceMacAddress", "");
					final int MAX_REGISTER_EVENTS_NUMBER = 4;
					StringBuffer request = new StringBuffer(32);
					request.append("http://");
					request.append(hostAddress);
					request.append(':');
					request.append(hostPort);
					request.append("/extendfunc?Func=01&Code=");

					StringBuffer body = new StringBuffer(32);
					body.append("Num=");
					// The body is "Num=" followed by the count as two hex digits ("04"), the raw
					// registration key text, then the MAC text.
					body.append(String.format("%02X",
							MAX_REGISTER_EVENTS_NUMBER));
					body.append(registrationKey);
					body.append(DEVICE_MAC_ADDRESS);

					// The current millisecond time is truncated to 32 bits and sent as eight hex
					// digits.
					int deviceTime = (int) System.currentTimeMillis();
					body.append("&Time=");
					body.append(String.format("%08X", deviceTime));

					byte[] bytes = null;
					try {
						bytes = body.toString().getBytes("US-ASCII");
					} catch (UnsupportedEncodingException e) {

					}

					// Sums the ASCII body bytes and subtracts the sum from 65535. For example, a
					// sum of 1000 gives 64535, sent as "FC17".
					int checksum = 0;
					if (bytes != null) {
						for (int i = 0; i < bytes.length; ++i)
							checksum = checksum + bytes[i];
					}
					checksum = 65535 - checksum;
					request.append(String.format("%04X", checksum)).append("&")
							.append(body);

					URL url;

					HttpURLConnection conn = null;
					try {
						url = new URL(request.toString());

						conn = (HttpURLConnection) url.openConnection();
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							Log.i("===GCMIntentService===", "Unregister ok!");
						}
					} catch (IOException e) {
						Log.i("===GCMIntentService===", "Unregister ok!");
					}
					if (conn != null)
						conn.disconnect();
				}
			}
			cur.close();
			dvrinfo.close();
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i("===GCMIntentService===", "Received error: " + errorId);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i("===GCMIntentService===", "Device registered: regId = " + regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i("===GCMIntentService===", "unregistered = " + regId);
	}

}
