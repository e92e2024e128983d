package com.dalmetec.android;

import android.app.Dialog;
import android.content.Context;

import com.dalmetec.android.receivers.VisibilityReceiver;

/**
 * A Dialog that hides itself while the app is not visible and shows itself again afterwards.
 */
public class DisappearingDialog extends Dialog implements VisibilityReceiver.Disappearing {
	public DisappearingDialog (Context context) {
		super(context);
	}

	/**
	 * Same as above but with a theme resource, passed straight to Dialog.
	 */
	public DisappearingDialog (Context context, int theme) {
		super(context, theme);
	}

	
	@Override
	protected void onStart() {
		super.onStart();

		VisibilityReceiver.register(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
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
