package com.valrera.iviewerdvr;

/**
 * Runs setServer and connect on its own thread, away from the UI thread.
 */
class ViewerReconnectThread extends Thread
{
    final ADvrViewerActivity activity;
    
    ViewerReconnectThread(ADvrViewerActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void run()
    {
        int check_port = 80;

        // falls back to port 80 if the port text is not a number or not from 1 to 65535
        try {
            // A null port text also throws NumberFormatException, so it falls back to 80.
            int value = Integer.valueOf(activity.port);
            if (value > 0 && value <= 65535)
                check_port = value;
        } catch (NumberFormatException e) {
        }

        activity.dvrClient.setServer(activity.address, check_port, activity.userName, activity.password);
        activity.dvrClient.connect();
    }
}
