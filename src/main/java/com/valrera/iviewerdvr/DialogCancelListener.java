/*
 * A dialog button listener that ignores its click, so the dialog's own default handling is all
 * that happens.
 */
package com.valrera.iviewerdvr;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
	final ADvrViewerActivity activity;
	
	DialogCancelListener(ADvrViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
