/*
 * Passes each message this handler receives to the activity's handleUiMessage. It holds the
 * activity only weakly, so once the activity is collected, messages are dropped.
 */
package com.valrera.iviewerdvr;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ActivityHandler extends Handler {
	
	WeakReference activityRef = null;
	
	public ActivityHandler(ADvrViewerActivity activity) {
		activityRef = new WeakReference(activity);
	}

	@Override  
	public void handleMessage(Message msg) {
		// The reference is null once the activity has been garbage collected.
		ADvrViewerActivity activity = (ADvrViewerActivity) activityRef.get();
		
		if(activity != null) activity.handleUiMessage(msg);
	}
}
