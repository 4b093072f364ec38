package com.torletro.huf4android;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The page's native dialogs ("HUFPALWIDGET"): the network information dialog that the media
 * server settings page opens from its network information row.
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
}
