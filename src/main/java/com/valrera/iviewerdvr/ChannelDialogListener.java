package com.valrera.iviewerdvr;

import android.content.DialogInterface;

class ChannelDialogListener implements DialogInterface.OnClickListener {
	final DecoderActivity activity;
	
	ChannelDialogListener(DecoderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Item 0 turns audio off. Item 1 turns it on, with the audio following the selected
		// channel. Items from 2 up fix the audio to channel which - 2, so item 5 fixes channel 3.
		// Every choice requests channels again with the current selection, masks, view mode and
		// quality.
		if (which == 0) {
			activity.videoView.setAudioEnabled(false);
			
			activity.videoView.audioChannelFixed = false;
			
			activity.requestChannels(
						activity.videoView.selection.intValue() , 
						activity.videoView.getVideoMask() , 
						activity.videoView.getAudioMask() , 
						activity.videoView.singleView.booleanValue() ,
						activity.videoView.streamQuality);
		}
		else if (which == 1) {
			activity.videoView.setAudioEnabled(true);
			
			activity.videoView.audioChannelFixed = false;
			
			activity.requestChannels(
						activity.videoView.selection.intValue() , 
						activity.videoView.getVideoMask() , 
						activity.videoView.getAudioMask() , 
						activity.videoView.singleView.booleanValue() ,
						activity.videoView.streamQuality);
		}
		else {
			activity.videoView.setAudioEnabled(true);
			
			activity.videoView.audioChannelFixed = true;
			activity.videoView.audioChannel = which - 2;
			
			activity.requestChannels(
					activity.videoView.selection.intValue() , 
					activity.videoView.getVideoMask() , 
					activity.videoView.getAudioMask() , 
					activity.videoView.singleView.booleanValue() ,
					activity.videoView.streamQuality);
		}
	}
}
