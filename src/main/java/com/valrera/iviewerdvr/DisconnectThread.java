package com.valrera.iviewerdvr;

import java.io.IOException;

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
				activity.connection.disconnect();
			} catch (IOException e) {
				// closing failed, the connection is dropped anyway
			}

			// The sink is detached after closing, so no further data reaches the login client.
			// Then the reference is dropped.
			activity.connection.setSink(null);
			activity.connection = null;
		}
	}
}
