/*
 * Shared by the OK and Cancel buttons. The "Select time" payload is the pressed button's text,
 * which is what tells the two apart.
 */
package com.valrera.iviewerdvr;

import android.view.View;
import android.widget.Button;

class MonthTimeButtonListener implements View.OnClickListener
{
    final MonthView m;
    
    MonthTimeButtonListener(final MonthView viewer)
    {
        this.m = viewer;
    }

    @Override
    public void onClick(View v)
    {
        Button button = (Button) v;
        m.dispatchEvent("Select time", button.getText());
    }
}
