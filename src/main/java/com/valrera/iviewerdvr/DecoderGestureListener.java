package com.valrera.iviewerdvr;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DecoderGestureListener implements GestureDetector.OnGestureListener {
	
	final DecoderActivity activity;
	
	public DecoderGestureListener(DecoderActivity activity) {
		this.activity = activity;
    }

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Either event may be null, and such flings are skipped.
		if(e1 == null || e2 == null)
			return false;
		
		if((activity.toolBar != null && activity.toolBar.isJoystickVisible()) || activity.decoder.zoomFactor != 1.0f)
			return false;
		
		// A horizontal fling of more than 100 pixels asks for the previous page when moving right and
		// the next page when moving left. It is ignored while zoomed or while the toolbar is expanded.
		if( e1.getX() - e2.getX() < -100 ) {
			if(activity.handler != null) activity.handler.sendMessage(activity.handler.obtainMessage(DecoderActivity.MSG_PREVIOUSPAGE, null));
		} else if( e1.getX() - e2.getX() > 100 ) {
			if(activity.handler != null) activity.handler.sendMessage(activity.handler.obtainMessage(DecoderActivity.MSG_NEXTPAGE, null));
		}
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
