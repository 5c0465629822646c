/*
 * Turns pinch scale steps into a zoom level from 1 to 8 and redraws the decoder view.
 */
package com.valrera.iviewerdvr;

import tw.com.ixvatia.event.ScaleCallback;

class DecoderZoomListener implements ScaleCallback {
	
	final DecoderActivity activity;
	
	DecoderZoomListener(DecoderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScale(float scale, float pivotX, float pivotY) {
		// Changes from 0.99 to 1.02 are ignored. Otherwise zoom is multiplied and clamped, so zoom
		// 6 with scale 1.5 gives 9, which is capped at 8.
		if (scale > 1.02) {
			activity.zoom = Math.max(1.0f, Math.min(activity.zoom * scale, 8.0f));
		}
		else if (scale < 0.99) {
			activity.zoom = Math.max(1.0f, Math.min(activity.zoom * scale, 8.0f));
		}
		else {
			return;
		}
		
		if(activity.decoder != null) {
			// Only the first step out of an unzoomed view records the pinch point as the pan
			// origin and zoom center.
			if(activity.decoder.zoomFactor == 1.0f) {
				activity.decoder.panX = (int)pivotX;
				activity.decoder.panY = (int)pivotY;
				
				activity.zoomCenterX = (int)pivotX;
				activity.zoomCenterY = (int)pivotY;
			}
			
			activity.decoder.zoomFactor = activity.zoom;
			activity.decoder.drawFrameToSurface();
		}
	}
}
