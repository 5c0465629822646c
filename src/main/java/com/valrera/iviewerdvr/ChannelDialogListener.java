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
		// Every choice requests channels again with the current channel, sound channel and state,
		// view mode and quality.
		if (which == 0) {
			activity.decoder.setSoundOn(false);
			
			activity.decoder.audioChannelFixed = false;
			
			activity.applyLayout(
						activity.decoder.currentChannel , 
						activity.decoder.getSoundChannel() , 
						activity.decoder.isSoundOn() , 
						activity.decoder.singleView ,
						activity.decoder.highQuality);
		}
		else if (which == 1) {
			activity.decoder.setSoundOn(true);
			
			activity.decoder.audioChannelFixed = false;
			
			activity.applyLayout(
						activity.decoder.currentChannel , 
						activity.decoder.getSoundChannel() , 
						activity.decoder.isSoundOn() , 
						activity.decoder.singleView ,
						activity.decoder.highQuality);
		}
		else {
			activity.decoder.setSoundOn(true);
			
			activity.decoder.audioChannelFixed = true;
			activity.decoder.soundChannel = which - 2;
			
			activity.applyLayout(
					activity.decoder.currentChannel , 
					activity.decoder.getSoundChannel() , 
					activity.decoder.isSoundOn() , 
					activity.decoder.singleView ,
					activity.decoder.highQuality);
		}
	}
}
