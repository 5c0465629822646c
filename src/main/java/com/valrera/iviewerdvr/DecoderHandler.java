/*
 * Passes each message this handler receives to the activity's processMessage. It holds the
 * activity weakly, so once the activity is collected, messages are dropped.
 */
package com.valrera.iviewerdvr;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class DecoderHandler extends Handler {
	
	WeakReference activityRef = null;

	public DecoderHandler(DecoderActivity activity) {
		activityRef = new WeakReference(activity);
	}
	
	@Override
	public void handleMessage(Message msg){
		// The reference is null once the activity has been garbage collected.
		DecoderActivity activity = (DecoderActivity) activityRef.get();
		
		if(activity != null) activity.processMessage(msg);
	}
}
