package com.torletro.widget;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * Builds the page's dialogs: a title, a message and a row of buttons, added once the dialog is
 * created. Several buttons share the row; a single one fills it.
 */
public class DialogBuilder {
	public String title = null;
	private String mMessage = "";
	private boolean mCancelable = false;
	private LinearLayout mButtons = null;

	public void setMessage(String message, Boolean cancelable) {
		mMessage = message;
		mCancelable = cancelable.booleanValue();
	}

	public AlertDialogWrapper create(HufHost host) {
		Dialog dialog = new Dialog(host, R.style.Dialog);
		dialog.setContentView(R.layout.block_dialog);
		TextView titleView = dialog.findViewById(R.id.title);
		titleView.setText(title);
		titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
		((TextView) dialog.findViewById(R.id.message)).setText(mMessage);
		dialog.setCancelable(mCancelable);
		mButtons = dialog.findViewById(R.id.dialogButtons);
		return new AlertDialogWrapper(dialog);
	}

	public void addMultiButton(Button button) {
		mButtons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	public void setSingleButton(Button button) {
		mButtons.removeAllViews();
		mButtons.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void addButton(Button button, boolean multi) {
		if (multi)
			addMultiButton(button);
		else
			setSingleButton(button);
	}
}
