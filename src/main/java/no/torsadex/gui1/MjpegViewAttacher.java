/*
 * Re-adds the activity's mjpegView to its container with the given layout params, and is usable as
 * a Runnable task.
 */
package no.torsadex.gui1;

import android.widget.RelativeLayout;

class MjpegViewAttacher implements Runnable {
	final LegacyGuiActivity activity;
	final RelativeLayout.LayoutParams params;
	MjpegViewAttacher(LegacyGuiActivity activity,RelativeLayout.LayoutParams params) {
		this.activity = activity;
		this.params = params;
	}
	@Override
	public void run() {
		// Detaching first is needed because addView throws if the view already has a parent.
		if(activity.mjpegView.getParent() == activity.container) {
			activity.container.removeView(activity.mjpegView);
		}
		activity.container.addView(activity.mjpegView, params);
	}
}
