package com.torletro.huf4android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The page's native dialogs ("HUFPALWIDGET"): the network information dialog that the media
 * server settings page opens from its network information row, and the page's questions.
 */
public class PalWidget
{
	private final Activity mActivity;

	public PalWidget(Activity activity)
	{
		mActivity = activity;
	}

	public void showNetworkInformationDialog(final String ssid, final String ipAddress, final String macAddress, final String gateway)
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				new NetworkInformationDialog.Builder(mActivity)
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

	/**
	 * A question with up to two buttons (buttons: a JSON array of {"text": ...}); the button pressed
	 * answers the page with huf.pal.onDlgJAVACallback(its index).
	 */
	public void showDialog(final String title, final String message, final String cancelable, final String buttons)
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String index = which == DialogInterface.BUTTON_POSITIVE ? "0" : "1";
						((HufHost) mActivity).CallJSFunction("huf.pal.onDlgJAVACallback", new String[] { index });
					}
				};
				try {
					JSONArray list = new JSONArray(buttons);
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
							.setCancelable("true".equals(cancelable));
					if (list.length() > 0)
						builder.setPositiveButton(list.getJSONObject(0).optString("text"), answer);
					if (list.length() > 1)
						builder.setNegativeButton(list.getJSONObject(1).optString("text"), answer);
					builder.show();
				} catch (JSONException e) {
					Log.e("PalWidget", "showDialog", e);
				}
			}
		});
	}
}
