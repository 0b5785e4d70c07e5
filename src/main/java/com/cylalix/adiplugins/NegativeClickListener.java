/*
 * Records a declined retry by setting flag false and isChanged true, then unregisters the shared
 * receiver.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {

	private final Context context;

	NegativeClickListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ADIPlugin.flag = false;
		ADIPlugin.isChanged = true;
		// After this, no further retry dialogs appear until ADIPlugin.broadCast registers the
		// receiver again.
		context.unregisterReceiver(ADIPlugin.dialogReceiver);
	}
}
