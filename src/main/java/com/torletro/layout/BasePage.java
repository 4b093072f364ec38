package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.HufHost;

/**
 * A page of the newer kind. LayoutManager drives it like the other pages: it is activated when
 * it is shown (and again when its views are rebuilt after a rotation) and deactivated when it has
 * left. Its root view is the activity's "Root" + page id.
 */
public abstract class BasePage implements PageController {
	public HufHost mHufHost = null;
	protected PageId mControllerName = null;
	private boolean mActive = false;

	public BasePage(HufHost hufHost, PageId id) {
		mHufHost = hufHost;
		mControllerName = id;
	}

	/** Binds the page's views; called each time the page is shown. */
	public void activate() {}

	/** Called once the page has left. */
	public void deactivate() {}

	public void release() {}

	/** The page's back: the page's script leaves it (huf.<page>Controller.backBtnClicked). */
	public void exitPage() {
		mHufHost.CallJSFunction("huf." + mControllerName.id + "Controller.backBtnClicked", null);
	}

	/** The layout manager the host registered, or null. */
	public LayoutManager getLayoutManager() {
		return (LayoutManager) mHufHost.getJavaScriptInterface("HUFLAYOUTMANAGER");
	}

	/** Called with the page's backgrounds set; isRotating while the device turns. */
	public void loadBackground(boolean isRotating) {}

	/** A background resource on a view, 0 or -1 (getHeadBGDrawable's none) for none; a missing view is skipped. */
	public void setViewBackgroundResource(View view, int resid) {
		if (view != null)
			view.setBackgroundResource(resid > 0 ? resid : 0);
	}

	public void setDomVisibility(String id, boolean isVisible, boolean refreshBottom) {}

	@Override
	public void setDomVisibility(String id, boolean isVisible) {
		setDomVisibility(id, isVisible, false);
	}

	@Override
	public int getRootID() {
		return mHufHost.getResources().getIdentifier("Root" + mControllerName.id, "id", mHufHost.getPackageName());
	}

	@Override
	public View getRootView() {
		return mHufHost.findViewById(getRootID());
	}

	@Override
	public int getBGDrawable() {
		return -1;
	}

	@Override
	public int getHeadBGDrawable() {
		return -1;
	}

	@Override
	public int getBGSamplingSize() {
		return 2;
	}

	@Override
	public void onAnimStartBegin() {
		mActive = true;
		activate();
	}

	@Override
	public void onAnimStartEnd() {}

	@Override
	public void onAnimLeaveBegin() {}

	@Override
	public void onAnimLeaveEnd() {
		if (mActive) {
			mActive = false;
			deactivate();
		}
	}

	@Override
	public void preConfigChanged() {}

	@Override
	public void postConfigChanged() {
		// The rotated layout's views are new: the page shown binds them again.
		if (mActive)
			activate();
	}

	@Override
	public void onChangedBackground(boolean isRotating) {
		loadBackground(isRotating);
	}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}
}
