/*
 * Shows modal dialogs for a web page through JavaScript-callable methods, and for native callers
 * through the overloaded showBlockDialog helpers. Each request is posted to the host's UI thread.
 * There a DialogBuilder assembles the title, message and inflated buttons, and the resulting
 * wrapper goes into the shared dialog field, where hideDialog, isVisible and dismissDialog can
 * reach it from other threads. In page-driven dialogs, a button click reports its zero-based index
 * back through huf.pal.onDlgJAVACallback. After release the host is null, so the confirm and
 * block-by-id methods return early.
 */
package com.torletro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import com.torletro.bridge.Releasable;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.NetworkInformationDialog;
import com.torletro.powerdvd.PDA111031_02.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class WebDialogBridge implements Releasable {
	static final String logTag = WebDialogBridge.class.getSimpleName(); 
	
	HufHost host = null;

	/**
	 * Volatile so that a thread calling isVisible or hideDialog sees the wrapper assigned on the
	 * UI thread. Only one dialog is tracked, so each new show overwrites the reference.
	 */
	volatile AlertDialogWrapper dialog = null;

	// Set while a showDialog request is pending on the UI thread
	boolean busy = false;
	
	// Index of the button labelled "Cancel", or -1 if none
	int cancelIndex = -1;
	// Reports the cancel button's index to the page when the dialog is dismissed
	DialogCallback dismissListener = new DialogCallback() {
		@Override
		public final void onDismissed() {
			// Uses the index from the most recent showDialog. With buttons
			// [{"text":"OK"},{"text":"Cancel"}], cancelIndex is 1, so any dismissal reports "1" to
			// the page as if Cancel had been pressed.
			if (cancelIndex >= 0) {
				HufHost.callJSFunction(host, "huf.pal.onDlgJAVACallback", new String[] { String.valueOf(cancelIndex) });
				dialog = null;
			}
		}
	};

	public WebDialogBridge(HufHost host) {
		this.host = host;
	}

	@Override
	public void release() {
		dismissDialog();
		this.host = null;
	}

	@JavascriptInterface
	public void hideDialog() {
		dismissDialog();
	}

	final void dismissDialog() {
		// Copying to a local keeps a concurrent null assignment between the check and the dismiss
		// call from causing a NullPointerException.
		AlertDialogWrapper d = dialog;
		if (d != null) {
			d.dismiss();
			dialog = null;
		}
	}

	@JavascriptInterface
	public boolean isVisible() {
		AlertDialogWrapper d = dialog;
		return (d != null && d.isShowing());
	}

	// buttons is a JSON array of objects with an optional "text" field
	@JavascriptInterface
	public void showDialog(final String title, final String message, final String cancelable, final String buttons) {
		// A second call that arrives while the first runnable is still pending is dropped, not
		// queued. The finally block clears busy even when the JSON fails to parse.
		synchronized (this) {
			if (busy) return;
			busy = true;
		}
		host.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (dialog != null) dialog.dismiss();
					DialogBuilder builder = new DialogBuilder();
					builder.title = title;
					// Only the exact string "true" makes the dialog cancelable. A null message or
					// cancelable throws inside the try, so the error is logged and dialog is reset
					// to null.
					builder.setMessage(message.replaceAll("<br/>", "\n"), Boolean.valueOf(cancelable.equals("true")));
					dialog = builder.create(host);
					JSONArray jArray = new JSONArray(buttons);
					JSONObject json = null;
					String text;
					cancelIndex = -1;
					for (int i = 0; i < jArray.length(); i++) {
						json = jArray.getJSONObject(i);
						text = "";
						if (json.has("text")) text = json.getString("text");

						LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        			Button b = (Button) inflater.inflate(R.layout.dialog_button, null);
						b.setText(text);
						// Compared against the localized Cancel string. If several buttons match,
						// the last one's index wins.
						if (App.getResourceString(R.string.Cancel).equals(text)) cancelIndex = i;
						// The index is captured per iteration as a final string, because the
						// anonymous listener cannot capture the changing loop variable.
						final String index = Integer.toString(i);
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								dismissDialog();
								host.CallJSFunction("huf.pal.onDlgJAVACallback", new String[] { index });
							}
						});
						// Two or more entries use the multi-button layout and a single entry uses
						// the single-button layout. An empty array adds no buttons at all.
						if (jArray.length() > 1) builder.addMultiButton(b);
						else builder.setSingleButton(b);
					}
					// Attached only when a Cancel button exists, so dismissing a dialog without
					// one sends nothing to the page.
					if (cancelIndex >= 0) dialog.dismissCallback = dismissListener;
					dialog.show();
				} catch (Throwable ex) {
					Log.e(logTag, "Cannot showDialog: " + ex.getLocalizedMessage(), ex);
					dialog = null;
				} finally {
					synchronized (WebDialogBridge.this) {busy = false;}
				}
			}
		});
	}

	@JavascriptInterface
	public void showConfirmDialog(final int messageId, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
		// After release the host is null, and the request is silently ignored.
		if (host == null) return;
		Resources res = host.getResources();
		showBlockDialog(res.getString(R.string.PowerDVD_Android), res.getString(messageId), 
				res.getString(R.string.OK), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The caller's listener runs before the dialog is dismissed.
						if (okListener != null) okListener.onClick(v);
						dismissDialog();
					}
				},
				res.getString(R.string.Cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cancelListener != null) cancelListener.onClick(v);
						dismissDialog();
					}
				});
	}

	/** The network information dialog that the media server settings page opens. */
	public void showNetworkInformationDialog(final String ssid, final String ipAddress, final String macAddress, final String gateway) {
		// This dialog bypasses the busy guard and is never stored in the dialog field, so
		// hideDialog, isVisible and release do not affect it.
		host.runOnUiThread(new Runnable() {
			public void run() {
				new NetworkInformationDialog.Builder(host)
						.setTableLayout(ssid, ipAddress, macAddress, gateway)
						.setPositiveButton(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create().show();
			}
		});
	}

	public void showBlockDialog(final int messageId) {
		if (host == null) return;
		Resources res = host.getResources();
		showBlockDialog(res.getString(R.string.PowerDVD_Android), res.getString(messageId), 
				res.getString(R.string.OK), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
					}
				});
	}

	public void showBlockDialogWithoutBtn(final int messageId) {
		if (host == null) return;
		Resources res = host.getResources();
		// Null names skip both button blocks, and the dialog is built non-cancelable. It therefore
		// stays up until dismissDialog, hideDialog or release closes it.
		showBlockDialog(res.getString(R.string.PowerDVD_Android), res.getString(messageId), null, null);
	}

	public void showBlockDialog(String title, String message, String positiveBtnName, View.OnClickListener positiveBtnClickListener) {
		showBlockDialog(title, message, positiveBtnName, positiveBtnClickListener, null, null);
	}

	public void showBlockDialog(final String title, final String message, final String positiveBtnName, final View.OnClickListener positiveBtnClickListener, 
			final String negativeBtnName, final View.OnClickListener negativeBtnClickListener) {
		host.runOnUiThread(new Runnable() {
			public void run() {
				try {
					DialogBuilder builder = new DialogBuilder();
					builder.title = title;
					builder.setMessage(message.replaceAll("<br/>", "\n"), Boolean.valueOf(false));
					dialog = builder.create(host);

	    			LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    			List<Button> dialogBtns = new ArrayList<Button>();
					if(positiveBtnName != null) {
						Button b = (Button) inflater.inflate(R.layout.dialog_button, null);
						b.setText(positiveBtnName);
						// With a null listener the button gets no click handler, so pressing it
						// does not dismiss the dialog.
						if(positiveBtnClickListener != null) b.setOnClickListener(positiveBtnClickListener);
						dialogBtns.add(b);
					}
					if(negativeBtnName != null) {
						Button b = (Button) inflater.inflate(R.layout.dialog_button, null);
						b.setText(negativeBtnName);
						if(negativeBtnClickListener != null) b.setOnClickListener(negativeBtnClickListener);
						dialogBtns.add(b);
					}

					for(int i=0; i < dialogBtns.size(); i++) {
						Button b = dialogBtns.get(i);
						// The second argument is true only when both the positive and negative
						// buttons were created.
						builder.addButton(b, dialogBtns.size() > 1);
					}
					dialog.show();
				} catch (Exception ex) {
					Log.e(logTag, "Cannot show blocking dialog", ex);
					// On failure, this dismisses and clears whatever wrapper may already have been
					// assigned at the create step.
					dismissDialog();
				}
			}
		});
	}
}
