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
		
		if((activity.toolBar != null && activity.toolBar.isExpanded()) || activity.videoView == null)
			return ret;
		
		Rect rect = new Rect();
		
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		
		int w = 0 , h = 0;
		
		w = activity.videoView.getWidth();
		h = activity.videoView.getHeight();
		
		// Top edge of the video view, taken as sitting at the bottom of the visible frame.
		int min_top = rect.bottom - h;
		
		int min_left = 0;
		
		// A view taller than it is wide holds a square picture centred vertically. For example,
		// 480x800 leaves a 160-pixel band above and below a 480-high picture.
		if(h > w) {
			min_left = ( h - w )/2;
			h = h - (min_left*2);
		}
		
		int x = (int)e.getX();
		int y = (int)e.getY() - min_top;
		
		if((y > min_left) && (y < min_left + h)) {
			if(activity.videoView.singleView == true) {
				activity.videoView.singleView = false;
				// When leaving single view, selection becomes the grid page that holds the
				// channel. With gridSize 2, channel 5 gives page 1.
				activity.videoView.selection = activity.videoView.selection / (activity.videoView.gridSize*activity.videoView.gridSize);
				if(activity.handler != null) activity.handler.sendMessage(activity.handler.obtainMessage(2, null));
			}
			else {
				// map the tapped grid cell to a channel on the current page
				x /= (w/activity.videoView.gridSize);
				y = (y - min_left)/ (h/activity.videoView.gridSize);
				
				y *= activity.videoView.gridSize;				
				
				// Column, plus page offset, plus row times gridSize. With gridSize 2, page 1 and
				// cell (1,1), this gives 1+4+2=7. Taps beyond channelCount are ignored.
				int select = x + activity.videoView.selection*(activity.videoView.gridSize*activity.videoView.gridSize) + y;
				
				if(select < activity.videoView.channelCount) {
					activity.videoView.singleView = true;
					activity.videoView.selection = select;
					if(activity.videoView.audioChannelFixed == false)
						activity.videoView.audioChannel = activity.videoView.selection;
					if(activity.handler != null) activity.handler.sendMessage(activity.handler.obtainMessage(2, null));	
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
			activity.toolBar.toggle();
		}
		
		return false;
	}

}
