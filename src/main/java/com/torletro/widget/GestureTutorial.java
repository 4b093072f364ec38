package com.torletro.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;

/**
 * Explains a screen's gestures over it the first time the screen is shown; a tap dismisses it
 * for good (kept by name in the preferences).
 */
public class GestureTutorial implements View.OnClickListener {
	private static final String PREFS = "GestureTutorial";
	private final Context mContext;
	private String mName;
	private TextView mView = null;

	private GestureTutorial(Context context) {
		mContext = context;
	}

	public static GestureTutorial create(String name, Context context, RelativeLayout parent) {
		GestureTutorial tutorial = new GestureTutorial(context);
		tutorial.attach(name, parent);
		return tutorial;
	}

	/** Shows the tutorial called name over parent, unless it was dismissed before. */
	public void attach(String name, RelativeLayout parent) {
		mName = name;
		release();
		if (prefs().getBoolean(name, false))
			return;
		mView = new TextView(mContext);
		mView.setText(R.string.gesture_tutorial);
		mView.setGravity(Gravity.CENTER);
		mView.setTextColor(0xFFFFFFFF);
		mView.setBackgroundColor(0xCC000000);
		mView.setOnClickListener(this);
		parent.addView(mView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onClick(View v) {
		prefs().edit().putBoolean(mName, true).apply();
		release();
	}

	/** Takes the tutorial off the screen. */
	public void release() {
		if (mView != null && mView.getParent() != null)
			((RelativeLayout) mView.getParent()).removeView(mView);
		mView = null;
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
