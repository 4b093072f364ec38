/*
 * Expanded detail row for a notice: it inflates notice_grid_item_child into itself and shows a
 * feature description and an underlined action link whose text, visibility and click handler
 * callers set. Both constructors inflate, so the fields are ready once construction ends.
 */
package com.torletro.browser;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;

public class NoticeGridItemChild extends RelativeLayout {

	protected final Context context;
	protected TextView downloadButton;
	protected TextView featureDescriptionView;
	
	public NoticeGridItemChild(Context context) {
		super(context);
		this.context = context;
		initViews();
	}
	
	public NoticeGridItemChild(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}
	
	private void initViews() {
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root makes the layout's views children of this
		// RelativeLayout.
		View view = mInflater.inflate(R.layout.notice_grid_item_child, this);
		
		downloadButton = view.findViewById(R.id.NoticeItemChildDownloadBtn);
		featureDescriptionView = view.findViewById(R.id.NoticeItemChildFeatureDescription);
	}
	
	public void setFeatureDescription(String desc){
		featureDescriptionView.setText(desc);
	}
	
	public void setActionName(String str)
	{
		SpannableString content = new SpannableString(str);
		// The span runs from 0 to the full length, so the whole label is underlined, not just part
		// of it.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		downloadButton.setText(content);
	}
	
	public final void setActionVisible(boolean visible)
	{
		// GONE frees the link's space in the layout instead of leaving a gap.
		downloadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setActionOnclickListener(final OnClickListener onClickListener)
	{
		// Wraps the given listener so that each click on the link is forwarded to it with the
		// clicked view.
		downloadButton.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onClickListener.onClick(v);
			}
		});
	}
}
