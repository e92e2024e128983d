package com.dalmetec.android;

import android.app.AlertDialog;
import android.content.Context;

import com.dalmetec.android.receivers.VisibilityReceiver;

/** An AlertDialog that hides itself while the app is not visible and shows itself again afterwards.
 *
 */
public class DisappearingAlertDialog extends AlertDialog implements VisibilityReceiver.Disappearing {
	public DisappearingAlertDialog (Context context) {
		super(context);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Registers only while started, so a stopped dialog gets no visibility changes.
		VisibilityReceiver.register(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Pairs with the register call in onStart so the receiver does not keep a stopped dialog.
		VisibilityReceiver.unregister(this);
	}
	
	/**
	 * Hides the dialog when the user navigates away, then shows the dialog
	 * again when they navigate back.
	 */
	@Override
	public void setViewVisibility(boolean visible) {
		if(visible) {
			this.show();
		}
		else {
			this.hide();
		}
	}
}
