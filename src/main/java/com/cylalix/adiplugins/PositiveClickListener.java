/*
 * Records an accepted retry by setting flag true and isChanged true, then unregisters the shared
 * receiver.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {

	private final Context context;

	PositiveClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ADIPlugin.flag = true;
		ADIPlugin.isChanged = true;
		// After this, no further retry dialogs appear until ADIPlugin.broadCast registers the
		// receiver again.
		context.unregisterReceiver(ADIPlugin.dialogReceiver);
	}

}
