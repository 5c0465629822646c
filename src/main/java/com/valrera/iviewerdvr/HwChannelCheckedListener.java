package com.valrera.iviewerdvr;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

public class HwChannelCheckedListener implements CompoundButton.OnCheckedChangeListener {

	final DecoderActivity activity;
	
	public HwChannelCheckedListener(DecoderActivity activity) {
		this.activity = activity;
    }
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
		if (activity.securityHwSettingView != null) {
			
			// Reads all eight setting toggles and their status icons by id. A checked toggle ORs
			// its bit into securityHwEnableMask, so channel index 3 adds 8. An unchecked toggle
			// clears its bit and hides its icon.
			for (int channel = 0; channel < 8; channel++) {

				int setting = activity.getResources().getIdentifier("security_hw_setting_ch" + (channel + 1), "id", "com.valrera.iviewerdvr");
				ToggleButton setting_toggle = (ToggleButton) activity.securityHwSettingView.findViewById(setting);
				
				int status = activity.getResources().getIdentifier("security_hw_status_ch" + (channel + 1), "id", "com.valrera.iviewerdvr");
				ImageView status_view = (ImageView) activity.securityHwSettingView.findViewById(status);
				
				if (setting_toggle.isChecked()) {
					activity.dvrClient.securityHwEnableMask |= (1 << channel);
					status_view.setVisibility(View.VISIBLE);
				}
				else {
					activity.dvrClient.securityHwEnableMask &= ~(1 << channel);
					status_view.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
