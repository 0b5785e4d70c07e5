/*
 * Builds full-screen, translucent, title-less dialogs from the library's layouts: a two-button
 * confirm, a one-button notice in two forms, and a progress message. Each method looks up its
 * title, message and button views by id, so the layout it sets must contain those ids, or the cast
 * result is null and the next call on it throws a NullPointerException. Only the confirm dialog is
 * returned unshown; the other methods call show() themselves.
 */
package com.zaldalia.p27.lib.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.gokuai.library.R;

public class MyDialog {

	/**
	 * Returned without show(), so the caller has to show it. The OK button only runs okListener,
	 * which must dismiss the dialog itself if it should close; Cancel always dismisses.
	 */
	public static Dialog showCustomMessageOkAndCancel(Context context,
			String pTitle, String pMsg, View.OnClickListener okListener) {
		final Dialog lDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		// requestWindowFeature has to come before setContentView, because Android rejects feature
		// requests once content has been added.
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.abc_action_menu_item_layout);
		((TextView) lDialog.findViewById(R.id.tvTitle)).setText(pTitle);
		((TextView) lDialog.findViewById(R.id.tvMessage)).setText(pMsg);
		Button ok = (Button) lDialog.findViewById(R.id.btnOk);
		ok.setText(R.string.msg_btnOK);
		ok.setOnClickListener(okListener);

		Button cancel = (Button) lDialog.findViewById(R.id.btnCancel);
		cancel.setText(R.string.msg_btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();
			}
		});
		return lDialog;
	}

	/**
	 * Shows at once and returns nothing; its confirm button dismisses it, and code cannot close it
	 * later through a returned Dialog.
	 */
	public static void showCustomMessageOK(Activity context, String pTitle,
			String pMsg) {
		final Dialog lDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.abc_action_menu_layout);
		((TextView) lDialog.findViewById(R.id.tvTitle)).setText(pTitle);
		((TextView) lDialog.findViewById(R.id.tvMessage)).setText(pMsg);
		((Button) lDialog.findViewById(R.id.btnConfirm))
				.setText(R.string.msg_btnOK);
		((Button) lDialog.findViewById(R.id.btnConfirm))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						lDialog.dismiss();
					}
				});
		// Any exception thrown by show() is printed and swallowed, so the call returns normally
		// with no dialog on screen.
		try {
			lDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the void overload, the confirm button runs the caller's listener and does not dismiss
	 * the dialog, so the caller closes it through the returned Dialog.
	 */
	public static Dialog showCustomMessageOK(Activity context, String pTitle,
			String pMsg, View.OnClickListener okListener) {
		final Dialog lDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.abc_action_menu_layout);
		((TextView) lDialog.findViewById(R.id.tvTitle)).setText(pTitle);
		((TextView) lDialog.findViewById(R.id.tvMessage)).setText(pMsg);
		((Button) lDialog.findViewById(R.id.btnConfirm))
				.setText(R.string.msg_btnOK);
		((Button) lDialog.findViewById(R.id.btnConfirm))
				.setOnClickListener(okListener);
		try {
			lDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lDialog;
	}

	public static Dialog showProgressDialog(Context context,String message) {
		Dialog pd= new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		pd.requestWindowFeature(Window.FEATURE_NO_TITLE);//不显示标题
		// Here show() runs before setContentView, and the text view can only be looked up after
		// the layout is set; callers close this dialog through the returned Dialog.
		pd.show();//首先显示出来
		pd.setContentView(R.layout.abc_activity_chooser_view);//设置布局页面
		TextView tv_mess=(TextView) pd.findViewById(R.id.tvProgressMsg);//匹配控件
		tv_mess.setText(message);//赋值
		return pd;
	}
}
