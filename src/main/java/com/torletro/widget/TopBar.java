package com.torletro.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * Top tool bar of a browser page: back button, title, the module button that opens the "view by"
 * popup, and the saving button. Clicks are forwarded to the JS controller named in the spec.
 */
public class TopBar {

	private static String TAG = "TopBar";

	public interface OnTopBarListener {
		public void OnPreShowPopUp();
		public void OnDismissPopUp();
	}

	public enum ViewByType {
		All, Date, Folder, Albums, Artists, Songs
	}

	/**
	 * One "view by" entry: the name handed to JS and its type.
	 */
	public static class TopBarViewBy {
		public String name;
		public ViewByType type;

		public TopBarViewBy(String name, ViewByType type) {
			this.name = name;
			this.type = type;
		}
	}

	/**
	 * What a page shows in the bar. viewBy maps the popup item ids to their entries; a spec with no
	 * viewByPopupLayoutId has no popup.
	 */
	public static class TopBarSpec {
		public SparseArray<TopBarViewBy> viewBy = null;
		public SparseArray<TopBarViewBy> viewByDMS = null;
		public String jsController = "";
		public int moduleNameResId = 0;
		public int moduleDrawableResId = 0;
		public int moduleButtonId = 0;
		public ViewByType viewByDefaultLocal = null;
		public int viewByRootId = 0;
		public int viewByPopupLayoutId = 0;
		public int viewByPopupSizeHeight = 0;
		public int viewByPopupSizeWidth = 0;
	}

	private static final int[] MODULE_BUTTON_IDS = {
		R.id.TopButtonModulePhoto, R.id.TopButtonModuleMusic, R.id.TopButtonModuleVideo };

	private HufHost mActivity = null;
	private TopBarSpec mSpec = new TopBarSpec();
	private View mRootView = null;
	private OnTopBarListener mListener = null;
	private PopupWindow mPopup = null;
	private String mTitle = "";
	private boolean mShowSaving = false;
	private ViewByType mViewBy = ViewByType.All;

	public TopBar(HufHost activity) {
		mActivity = activity;
	}

	public void setSpec(TopBarSpec spec) {
		if (spec != null)
			mSpec = spec;
	}

	public void setListener(OnTopBarListener listener) {
		mListener = listener;
	}

	private void callJS(String func, String param) {
		mActivity.CallJSFunction(mSpec.jsController + "." + func, new String[] { param });
	}

	private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.TopBackButton)
				callJS("onTopBarItemClickListener", "back");
			else if (v.getId() == R.id.TopButtonSaving)
				callJS("onTopBarItemClickListener", "saving");
			else
				showViewByPopup(v);
		}
	};

	/**
	 * Binds the bar's buttons in this root and shows the title, saving state and module.
	 */
	public void setRootView(View rootView) {
		mRootView = rootView;
		if (mRootView == null)
			return;
		View back = mRootView.findViewById(R.id.TopBackButton);
		if (back != null)
			back.setOnClickListener(mOnItemClickListener);
		View saving = mRootView.findViewById(R.id.TopButtonSaving);
		if (saving != null)
			saving.setOnClickListener(mOnItemClickListener);
		setTitle(mTitle);
		if (mShowSaving)
			showSavingButton();
		else
			hideSavingButton();
		setModule();
	}

	/**
	 * Shows the spec's module button, with its name and image, and hides the others.
	 */
	public void setModule() {
		if (mRootView == null)
			return;
		for (int id : MODULE_BUTTON_IDS) {
			View v = mRootView.findViewById(id);
			if (v == null)
				continue;
			if (id != mSpec.moduleButtonId) {
				v.setVisibility(View.GONE);
				continue;
			}
			v.setVisibility(View.VISIBLE);
			if (mSpec.moduleDrawableResId != 0)
				v.setBackgroundResource(mSpec.moduleDrawableResId);
			if (mSpec.moduleNameResId != 0 && v instanceof TextView)
				((TextView) v).setText(mSpec.moduleNameResId);
			v.setOnClickListener(mOnItemClickListener);
		}
	}

	public void setTitle(String title) {
		mTitle = (title == null) ? "" : title;
		if (mRootView != null) {
			TextView tv = (TextView) mRootView.findViewById(R.id.TopTextViewTitle);
			if (tv != null)
				tv.setText(mTitle);
		}
	}

	public void showSavingButton() {
		setSavingVisible(true);
	}

	public void hideSavingButton() {
		setSavingVisible(false);
	}

	private void setSavingVisible(boolean show) {
		mShowSaving = show;
		if (mRootView != null && mRootView.findViewById(R.id.TopButtonSaving) != null)
			mRootView.findViewById(R.id.TopButtonSaving).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The JS names of the bar's parts, for setDomVisibility; -1 for a name the bar does not know.
	 */
	public int getViewIdByString(String dom) {
		if ("this.doms.topBar".equals(dom))
			return R.id.gl_topbar_view;
		else if ("this.doms.backBtn".equals(dom))
			return R.id.TopBackButton;
		else if ("this.doms.title".equals(dom))
			return R.id.TopTextViewTitle;
		else if ("this.doms.moduleBtn".equals(dom) && mSpec.moduleButtonId != 0)
			return mSpec.moduleButtonId;
		else if ("this.doms.savingBtn".equals(dom))
			return R.id.TopButtonSaving;
		return -1;
	}

	/**
	 * Back to the start: popups closed, saving button hidden, the default "view by".
	 */
	public void reset() {
		closeAllPopup();
		hideSavingButton();
		resetViewBy();
	}

	public void resetViewBy() {
		mViewBy = (mSpec.viewByDefaultLocal != null) ? mSpec.viewByDefaultLocal : ViewByType.All;
	}

	public void closeAllPopup() {
		if (mPopup != null) {
			Log.i(TAG, "closeAllPopup");
			mPopup.dismiss();
			mPopup = null;
		}
	}

	/**
	 * Lists the spec's "view by" entries under the module button, the current one selected. A pick
	 * goes to JS as onViewByClickListener(name).
	 */
	private void showViewByPopup(View anchor) {
		closeAllPopup();
		if (mSpec.viewByPopupLayoutId == 0 || mSpec.viewBy == null)
			return;
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(mSpec.viewByPopupLayoutId, null, false);
		ViewGroup items = (ViewGroup) content.findViewById(mSpec.viewByRootId);
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			final TopBarViewBy viewBy = mSpec.viewBy.get(item.getId());
			if (viewBy == null) {
				item.setVisibility(View.GONE);
				continue;
			}
			item.setSelected(viewBy.type == mViewBy);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewBy = viewBy.type;
					callJS("onViewByClickListener", viewBy.name);
					closeAllPopup();
				}
			});
		}
		mPopup = new PopupWindow(content, mSpec.viewByPopupSizeWidth, mSpec.viewByPopupSizeHeight, true);
		// A background is needed for outside touches to dismiss the popup.
		mPopup.setBackgroundDrawable(new ColorDrawable(0));
		mPopup.setOutsideTouchable(true);
		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mPopup = null;
				if (mListener != null)
					mListener.OnDismissPopUp();
			}
		});
		if (mListener != null)
			mListener.OnPreShowPopUp();
		mPopup.showAsDropDown(anchor, 0, 0);
	}
}
