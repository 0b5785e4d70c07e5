/*
 * Consumes the first BACK key event and lets all other keys, including repeats, through to the
 * dialog.
 */
package com.cylalix.adiplugins;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			return true;
		} else {
			return false;
		}
	}
}
