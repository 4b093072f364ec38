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

	public static String TAG = "TopBar";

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
	public static class TopBarSpec extends com.torletro.widget.TopBarSpec {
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

	public HufHost hufHost = null;
	private TopBarSpec mSpec = new TopBarSpec();
	public View rootView = null;
	private OnTopBarListener mListener = null;
	public PopupWindow popupWindow = null;
	public View firstPopupView = null;
	public String title = "";
	private boolean mShowSaving = false;
	private ViewByType mViewBy = ViewByType.All;

	public TopBar(HufHost activity) {
		hufHost = activity;
	}

	public void setSpec(TopBarSpec spec) {
		if (spec != null)
			mSpec = spec;
	}

	public void setListener(OnTopBarListener listener) {
		mListener = listener;
	}

	private void callJS(String func, String param) {
		hufHost.CallJSFunction(mSpec.jsController + "." + func, new String[] { param });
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
		this.rootView = rootView;
		if (rootView == null)
			return;
		View back = rootView.findViewById(R.id.TopBackButton);
		if (back != null)
			back.setOnClickListener(mOnItemClickListener);
		View saving = rootView.findViewById(R.id.TopButtonSaving);
		if (saving != null)
			saving.setOnClickListener(mOnItemClickListener);
		setTitle(title);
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
		if (rootView == null)
			return;
		for (int id : MODULE_BUTTON_IDS) {
			View v = rootView.findViewById(id);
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
		this.title = (title == null) ? "" : title;
		if (rootView != null) {
			TextView tv = rootView.findViewById(R.id.TopTextViewTitle);
			if (tv != null)
				tv.setText(this.title);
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
		if (rootView != null && rootView.findViewById(R.id.TopButtonSaving) != null)
			rootView.findViewById(R.id.TopButtonSaving).setVisibility(show ? View.VISIBLE : View.GONE);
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
		else if ("this.doms.homeBtn".equals(dom))
			return R.id.TopImageButtonHomePage;
		else if ("this.doms.selectCheckBtn".equals(dom))
			return R.id.TopButtonSelectCheck;
		else if ("this.doms.topArrowButton".equals(dom) || "this.doms.invisibleTopArrowButton".equals(dom))
			return R.id.TopButtonArrow;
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
		if (popupWindow != null) {
			Log.i(TAG, "closeAllPopup");
			popupWindow.dismiss();
			popupWindow = null;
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
		LayoutInflater inflater = (LayoutInflater) hufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = firstPopupView = inflater.inflate(mSpec.viewByPopupLayoutId, null, false);
		ViewGroup items = content.findViewById(mSpec.viewByRootId);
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
		popupWindow = new PopupWindow(content, mSpec.viewByPopupSizeWidth, mSpec.viewByPopupSizeHeight, true);
		// A background is needed for outside touches to dismiss the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popupWindow = null;
				if (mListener != null)
					mListener.OnDismissPopUp();
			}
		});
		if (mListener != null)
			mListener.OnPreShowPopUp();
		popupWindow.showAsDropDown(anchor, 0, 0);
	}

	// The newer browser pages' side: browser.BrowserPage binds the buttons below in its root view,
	// and their clicks go to the page script's controller that spec names, as
	// onTopBarItemClickListener(action).
	public com.torletro.widget.TopBarSpec spec = null;
	public TopBarStyle state = TopBarStyle.LOCAL;
	public boolean arrowLeft = true;
	public View secondPopupView = null;
	public View thirdPopupView = null;
	public final TabIcons tabIcons = new TabIcons();

	/** The title images of the media sources' tabs. */
	public static final class TabIcons {
		public final int local = R.drawable.mydevice_title;
		public final int home = R.drawable.homemedia_title;
	}

	private void callPage(String action) {
		hufHost.CallJSFunction(spec.name + ".onTopBarItemClickListener", new String[] { action });
	}

	public final View.OnClickListener navigationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callPage(v.getId() == R.id.TopImageButtonHomePage ? "home" : "back");
		}
	};

	public class SelectCheckClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			callPage("selectCheck");
		}
	}

	public class DoneClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			callPage("done");
		}
	}

	public class CancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			callPage("cancel");
		}
	}

	public class ArrowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			callPage("arrow");
		}
	}

	public void applySpec() {
		setModule();
	}

	public void applyState(TopBarStyle style) {
		state = style;
	}

	public void setStyle(TopBarStyle style) {
		applyState(style);
	}

	/** Done in place of the title's buttons. */
	public void showDoneLayout() {
		rootView.findViewById(R.id.TopBarCombinedLayout).setVisibility(View.GONE);
		rootView.findViewById(R.id.TopBarShowCancelLayout).setVisibility(View.GONE);
		rootView.findViewById(R.id.TopBarShowDoneLayout).setVisibility(View.VISIBLE);
	}

	public void selectTab(TabInfo tab) {
		setTitleImage(tab.icon);
	}

	/** The media source's image before the title. */
	public void setTitleImage(int resId) {
		TextView tv = rootView == null ? null : (TextView) rootView.findViewById(R.id.TopTextViewTitle);
		if (tv != null)
			tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	public void refresh() {
		applySpec();
		applyState(state);
		setTitle(title);
	}
}
