package com.torletro.layout;

import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * Controller for the About page, which LayoutManager builds beside the settings page: the
 * program's version over the page background, and a back button.
 */
public class AboutController implements PageController {

	protected static final String TAG = "AboutController";

	private HufHost mActivity = null;

	public AboutController(HufHost activity) {
		mActivity = activity;
	}

	@Override
	public int getRootID() {
		return R.id.RootAbout;
	}

	@Override
	public View getRootView() {
		return mActivity.findViewById(R.id.RootAbout);
	}

	@Override
	public int getBGDrawable() {
		return R.drawable.about_body_bg;
	}

	@Override
	public int getHeadBGDrawable() {
		return R.drawable.about_top_bg;
	}

	@Override
	public int getBGSamplingSize() {
		return 2;
	}

	@Override
	public void onAnimStartBegin() {
		initUI();
	}

	@Override
	public void postConfigChanged() {
		initUI();
	}

	@Override
	public void onAnimStartEnd() {}

	@Override
	public void onAnimLeaveBegin() {}

	@Override
	public void onAnimLeaveEnd() {}

	@Override
	public void preConfigChanged() {}

	@Override
	public void setDomVisibility(String id, boolean isVisible) {}

	@Override
	public void onChangedBackground(boolean hideSlideshowMode) {}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	private void initUI() {
		getRootView().findViewById(R.id.TopBackButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf.AboutController.backBtnClicked", null);
			}
		});
		try {
			String version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
			((TextView) getRootView().findViewById(R.id.AboutPagePDVDVersion)).setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "initUI: no package info", e);
		}
	}
}
