package com.valrera.iviewerdvr;

import java.io.IOException;

import tw.com.ixvatia.event.Port;

/**
 * Closes the event connection on its own thread; a close failure is ignored and the port is
 * detached anyway.
 */
class ViewerDisconnectThread extends Thread
{
    final ADvrViewerActivity activity;
    
    ViewerDisconnectThread(ADvrViewerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        if (activity.eventConnection != null) {
            try {
                activity.eventConnection.close();
            } catch (IOException ioex) {

            }
            activity.eventConnection.setPort((Port) null);
        }
    }
}
