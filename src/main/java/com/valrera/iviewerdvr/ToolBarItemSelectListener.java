/*
 * Stores the selected list position in the toolbar's address field, cast to a byte, so positions
 * above 127 wrap to negative values.
 */
package com.valrera.iviewerdvr;

import android.view.View;
import android.widget.AdapterView;

class ToolBarItemSelectListener implements AdapterView.OnItemSelectedListener {
	final CHMDVRToolBar toolBar;
	
	ToolBarItemSelectListener(CHMDVRToolBar toolBar) {
		this.toolBar = toolBar;
	}

	@Override
	public void onItemSelected(AdapterView adapter, View view, int position, long id) {
		// Position 130 is stored as -126. When nothing is selected, the last address stays as it
		// was.
		toolBar.address = (byte) position;
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		
	}

}
