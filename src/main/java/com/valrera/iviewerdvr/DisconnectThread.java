package com.valrera.iviewerdvr;

import java.io.IOException;

import tw.com.ixvatia.event.ConnectionListener;

class DisconnectThread extends Thread {
	final DecoderActivity activity;
	
	DisconnectThread(DecoderActivity activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.connection != null) {
			try {
				activity.connection.close();
			} catch (IOException e) {
				// closing failed, the connection is dropped anyway
			}

			// The listener is detached after closing, so no further events reach the activity.
			// Then the reference is dropped.
			activity.connection.setListener((ConnectionListener) null);
			activity.connection = null;
		}
	}
}
