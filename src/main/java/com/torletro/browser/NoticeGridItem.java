/*
 * Inflates the notice_grid_item layout into itself for a notice list row and exposes setters for
 * its new icon visibility, date, version and feature text. Both constructors run initViews, which
 * looks the child views up once, so the setters only touch cached references.
 */
package com.torletro.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;

public class NoticeGridItem extends RelativeLayout {

	private ImageView newIcon;
	protected final Context context;
	private TextView dateView;
	private TextView versionView;
	private TextView featureView;

	/**
	 * The arrow icons are package-private with no setter here, so other code in the package
	 * toggles them directly.
	 */
	ImageView arrowUpIcon;
	ImageView arrowDownIcon;

	public NoticeGridItem(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public NoticeGridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}
	
	private void initViews() {
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's views as children of this
		// RelativeLayout, and the lookups below search them.
		View view = mInflater.inflate(R.layout.notice_grid_item, this);
		
		newIcon = view.findViewById(R.id.NoticeItemNewIcon);
		arrowUpIcon = view.findViewById(R.id.NoticeItemArrowUp);
		arrowDownIcon = view.findViewById(R.id.NoticeItemArrowDown);
		dateView = view.findViewById(R.id.NoticeItemDate);
		versionView = view.findViewById(R.id.NoticeItemVersion);
		featureView = view.findViewById(R.id.NoticeItemFeature);
	}
	
	/**
	 * Takes a View visibility constant such as View.GONE.
	 */
	public void setNewIconVisibility(int visibility){
		newIcon.setVisibility(visibility);
	}
	
	public void setDate(String date){
		dateView.setText(date);
	}
	
	public void setVersion(String version){
		versionView.setText(version);
	}
	
	public void setFeature(String feature){
		featureView.setText(feature);
	}

}
