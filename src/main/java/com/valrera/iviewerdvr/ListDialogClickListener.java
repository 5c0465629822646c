/*
 * Dialog button listener bound to a ListActivity, which it keeps in a final field for its click
 * callback.
 */
package com.valrera.iviewerdvr;

import android.content.DialogInterface;

class ListDialogClickListener implements DialogInterface.OnClickListener
{
    final ListActivity activity;
    
    ListDialogClickListener(ListActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
