package com.torletro.widget;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * A dialog made by DialogBuilder; dismissCallback hears of the user cancelling it.
 */
public class AlertDialogWrapper {
	private final Dialog mDialog;
	public DialogCallback dismissCallback = null;

	AlertDialogWrapper(Dialog dialog) {
		mDialog = dialog;
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (dismissCallback != null)
					dismissCallback.onDismissed();
			}
		});
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}
}
