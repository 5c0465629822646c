/*
 * Dialog button listener tied to one ADvrViewerActivity, which it keeps in a final field for use
 * when a button is clicked.
 */
package com.valrera.iviewerdvr;

import android.content.DialogInterface;

class ViewerAlertClickListener implements DialogInterface.OnClickListener
{
    final ADvrViewerActivity activity;
    
    ViewerAlertClickListener(ADvrViewerActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
