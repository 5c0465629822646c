package com.valrera.iviewerdvr;

class ConnectThread extends Thread {
	final DecoderActivity activity;
	
	ConnectThread(DecoderActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		int port = 80;
		
		try {
			// A port that does not parse, or that is not from 1 to 65535, falls back to 80. For
			// example, "70000" gives 80.
			port = Integer.valueOf(activity.dvrInfo.port);
			
			if(port > 65535 || port <= 0) port = 80;
			
		} catch (NumberFormatException e) {
			port = 80;
		}
		
		activity.dvrClient.setServer(activity.dvrInfo.address, port, activity.dvrInfo.username, activity.dvrInfo.password);
	
		activity.dvrClient.connect();
	}
}
