package com.valrera.iviewerdvr;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class DecoderDoubleTapListener implements
		GestureDetector.OnDoubleTapListener {

	final DecoderActivity activity;
	
	public DecoderDoubleTapListener(DecoderActivity activity) {
		this.activity = activity;
    }
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		boolean ret = false;
		
		if((activity.toolBar != null && activity.toolBar.isJoystickVisible()) || activity.decoder == null)
			return ret;
		
		Rect rect = new Rect();
		
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		
		int w = 0 , h = 0;
		
		w = activity.decoder.getWidth();
		h = activity.decoder.getHeight();
		
		// Top edge of the video view, taken as sitting at the bottom of the visible frame.
		int viewTop = rect.bottom - h;
		
		int bandHeight = 0;
		
		// A view taller than it is wide holds a square picture centred vertically. For example,
		// 480x800 leaves a 160-pixel band above and below a 480-high picture.
		if(h > w) {
			bandHeight = ( h - w )/2;
			h = h - (bandHeight*2);
		}
		
		int x = (int)e.getX();
		int y = (int)e.getY() - viewTop;
		
		if((y > bandHeight) && (y < bandHeight + h)) {
			if(activity.decoder.singleView == true) {
				activity.decoder.singleView = false;
				// When leaving single view, currentChannel becomes the grid page that holds the
				// channel. With layoutMode 2, channel 5 gives page 1.
				activity.decoder.currentChannel = activity.decoder.currentChannel / (activity.decoder.layoutMode*activity.decoder.layoutMode);
				if(activity.handler != null) activity.handler.sendMessage(activity.handler.obtainMessage(DecoderActivity.MSG_SHOWALLCHANNELS, null));
			}
			else {
				// map the tapped grid cell to a channel on the current page
				x /= (w/activity.decoder.layoutMode);
				y = (y - bandHeight)/ (h/activity.decoder.layoutMode);
				
				y *= activity.decoder.layoutMode;				
				
				// Column, plus page offset, plus row times layoutMode. With layoutMode 2, page 1 and
				// cell (1,1), this gives 1+4+2=7. Taps beyond channelCount are ignored.
				int select = x + activity.decoder.currentChannel*(activity.decoder.layoutMode*activity.decoder.layoutMode) + y;
				
				if(select < activity.decoder.channelCount) {
					activity.decoder.singleView = true;
					activity.decoder.currentChannel = select;
					if(activity.decoder.audioChannelFixed == false)
						activity.decoder.soundChannel = activity.decoder.currentChannel;
					if(activity.handler != null) activity.handler.sendMessage(activity.handler.obtainMessage(DecoderActivity.MSG_SHOWALLCHANNELS, null));	
				}
			}
		}

		return ret;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if(activity.toolBar != null) {
			activity.toolBarShown = !activity.toolBarShown;
			activity.toolBar.toggleTopBar();
		}
		
		return false;
	}

}
