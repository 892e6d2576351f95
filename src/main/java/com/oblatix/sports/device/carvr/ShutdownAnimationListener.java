/*
 * When an animation it listens to ends, shows the shut-down message in the activity's capture flow
 * layout; activity must be assigned before that happens.
 */
package com.oblatix.sports.device.carvr;

import android.view.animation.Animation;

import com.oblatix.sports.international.R;

class ShutdownAnimationListener implements Animation.AnimationListener {

	CarVRCameraActivity activity;
	
	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.captureFlowLayout.showMessage(R.string.camera_shut_down);
	}

}
