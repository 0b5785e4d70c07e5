/*
 * Shows the retry dialog when an intent with the action "Dialog" arrives, using the receiving
 * context.
 */
package com.cylalix.adiplugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DialogReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("Dialog")) {
			ADIPlugin.showRetryDialog(context);
		}
	}
}
