package com.valrera.iviewerdvr;

import java.io.IOException;

import tw.com.ixvatia.net.NetClient;

/**
 * Closes the connection the activity held when this thread was made, on its own thread; a close
 * failure is ignored and the port is detached anyway.
 */
class ViewerDisconnectThread extends Thread
{
    final ADvrViewerActivity activity;
    final NetClient connection;
    
    ViewerDisconnectThread(ADvrViewerActivity activity)
    {
        this.activity = activity;
        this.connection = activity.connection;
    }

    @Override
    public void run()
    {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (IOException ioex) {

            }
            connection.setSink(null);
        }
    }
}
