/*
 * Forwards handler messages to a MessageListActivity that it holds only weakly, so queued messages
 * do not keep the activity reachable. Once the activity has been collected, messages are dropped.
 */
package com.valrera.iviewerdvr;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class MessageHandler extends Handler {

	WeakReference activityRef = null;
	
	public MessageHandler(final MessageListActivity activity) {
		activityRef = new WeakReference(activity);
	}
	
	@Override
    public void handleMessage(Message msg) {
		MessageListActivity act = (MessageListActivity)activityRef.get();
		if (act != null) {
			act.handleMessage(msg);
		}
	}
}
