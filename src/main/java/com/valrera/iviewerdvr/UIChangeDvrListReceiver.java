/*
 * Passes each list-change broadcast that ADvrViewerActivity registers for to that activity's
 * handler as message 2, which rebuilds the DVR list. Nothing is posted when the handler is null.
 */
package com.valrera.iviewerdvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

public class UIChangeDvrListReceiver extends BroadcastReceiver {
	
	final ADvrViewerActivity activity;
	
	public UIChangeDvrListReceiver(ADvrViewerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ADvrViewerActivity","Receive dvr list change!");
		if(activity.uiHandler != null) {
			Message msg = activity.uiHandler.obtainMessage(2, null);
			activity.uiHandler.sendMessage(msg);
		}
	}
}
