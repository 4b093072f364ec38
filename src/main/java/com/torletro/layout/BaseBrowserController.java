/*
 * Builds and runs the top and bottom toolbars that frame a browser page, with the page's layout
 * supplied through getRootView and its top bar setup through the abstract getTopBarSpec. The
 * constructor builds the fade animations first, then both bars. Each bar's popup listener fades a
 * blocking view in over the page while a popup is open and fades it out when the popup is
 * dismissed. Requests to show or hide named DOM elements go through setDomVisibility on the UI
 * thread and are remembered in mViewVisibility, so doViewVisibility can apply them again after a
 * page animation or a configuration change.
 */
package com.torletro.layout;

import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.widget.BottomBar;
import com.torletro.widget.TopBar;

/**
 * Controller to decorate the top tool bar, and bottom bar.
 *
 */
abstract public class BaseBrowserController implements PageController 
{
    protected String TAG = "BaseBrowserController";
    //properties
    private static long ANIM_TIME = 100;
    
    //references
    protected HufHost mActivity = null;
    
    /**
     * Maps a view id to its last requested visibility, true for VISIBLE and false for GONE; only
     * the two synchronized methods below read or write it.
     */
    protected SparseArray<Boolean> mViewVisibility = new SparseArray<Boolean>();
    
	protected TopBar mTopBar = null; 
	protected BottomBar mBottomBar = null;
	
	private Animation mAnimFadeIn = null;	// used for block the original control's events.
	private Animation mAnimFadeOut = null;
	
	public BaseBrowserController(HufHost context)
	{
		mActivity = context;
		
		// Builds both fade animations once; every popup show and dismiss from either bar reuses
		// the same two objects.
		initAnimation();
		
		mBottomBar = new BottomBar(mActivity);
		mBottomBar.setListener(new BottomBar.OnBottomBarListener() 
		{
			
			@Override
			public void OnPreShowPopUp() 
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)	{
					// The view is made VISIBLE at once rather than after the fade, so it already
					// covers the page during the 100 ms fade-in; below Ice Cream Sandwich no
					// blocking view is shown.
					getRootView().findViewById(R.id.viewBlockRootBrowser).startAnimation(mAnimFadeIn);
					getRootView().findViewById(R.id.viewBlockRootBrowser).setVisibility(View.VISIBLE);					
				}
			}
			
			@Override
			public void OnDismissPopUp() 
			{	
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)	{
					// Only starts the fade; the view becomes GONE in mAnimFadeOut's end listener.
					getRootView().findViewById(R.id.viewBlockRootBrowser).startAnimation(mAnimFadeOut);									
				}
			}
		});
		
		mTopBar = new TopBar(mActivity);
		// getTopBarSpec is called from this constructor, so a subclass's version runs before that
		// subclass's own field initializers.
		mTopBar.setSpec(getTopBarSpec());
		mTopBar.setRootView(getRootView());
		mTopBar.setListener(new TopBar.OnTopBarListener() 
		{
			@Override
			public void OnPreShowPopUp() 
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)	{
					getRootView().findViewById(R.id.viewBlockRootBrowser).startAnimation(mAnimFadeIn);		
					getRootView().findViewById(R.id.viewBlockRootBrowser).setVisibility(View.VISIBLE);			
				}
			}
			
			@Override
			public void OnDismissPopUp()
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)	{
					getRootView().findViewById(R.id.viewBlockRootBrowser).startAnimation(mAnimFadeOut);									
				}
			}
		});
	}
	
	
	private void initAnimation()
	{
	    Log.i(TAG ,  "initAnimation");
		// Fades from fully opaque (1) to fully transparent (0) over ANIM_TIME, 100 ms.
		mAnimFadeOut = new AlphaAnimation(1, 0);
		mAnimFadeOut.setDuration(ANIM_TIME);
		mAnimFadeOut.setAnimationListener(new Animation.AnimationListener() 
		{

			@Override
			public void onAnimationStart(Animation animation) 
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Hides the view once the fade ends so it stops covering the page, because without
				// a fill-after setting the view's alpha returns to opaque when the animation
				// finishes.
				getRootView().findViewById(R.id.viewBlockRootBrowser).setVisibility(View.GONE);
			}
		});
		
		mAnimFadeIn = new AlphaAnimation(0, 1);
		mAnimFadeIn.setDuration(ANIM_TIME);
		mAnimFadeIn.setAnimationListener(new Animation.AnimationListener() 
		{

			@Override
			public void onAnimationStart(Animation animation) 
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				getRootView().findViewById(R.id.viewBlockRootBrowser).setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onAnimStartBegin()
	{
		// Applies the remembered DOM visibilities again as the page begins to enter.
		doViewVisibility();
	}

	@Override
	public void onAnimStartEnd() 
	{
	}

	@Override
	public void onAnimLeaveBegin() 
	{
		// Closes the bottom list popup before hiding the bar, so no popup is left open for a bar
		// that is gone.
		mBottomBar.showHideBottomListPopup(getRootView(), false);
		showHideBottomBar(false);
	}

	@Override
	public void onAnimLeaveEnd() 
	{
	}

	@Override
	public void preConfigChanged() 
	{
		if (mTopBar != null)
		{
			mTopBar.closeAllPopup();
		}
	}

	@Override
	public void postConfigChanged() 
	{
		doViewVisibility();
		
		if (mTopBar != null)
		{
			// The root view can change across a configuration change, so the top bar is given the
			// current one.
			mTopBar.setRootView(getRootView());
		}
	}
	
	@Override
	public void setDomVisibility(final String dom, final boolean visibility) 
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Two fixed DOM names go to the bottom bar; any other name is treated as a top bar
				// element.
				if (dom.compareTo("this.doms.bottomDevice") == 0)
				{
					if (mBottomBar != null)
					{
						mBottomBar.showHideBottomListPopup(getRootView(), visibility);
					}
				}
				else if (dom.compareTo("this.doms.bottomTabDiv") == 0)
				{
					// bottom tab
					showHideBottomBar(visibility);
				}
				else
				{
					if (mTopBar != null)
					{
						View rootView = getRootView();
						int id = mTopBar.getViewIdByString(dom);
						// An id of -1 means the top bar does not know the name. Such requests, and
						// ids that are absent from the current root, are dropped and not
						// remembered.
						if (id != -1 && rootView.findViewById(id) != null)
						{
							rootView.findViewById(id).setVisibility(visibility ? View.VISIBLE : View.GONE);
							addToViewVibility(id, visibility);
						}
					}
				}
			}
		});
	}

	/**
	 * Keeps only the latest value for each id. For example, hiding id 5 and then showing it leaves
	 * a single entry, 5 -> true.
	 */
	protected synchronized void addToViewVibility(int id, Boolean visibility)
	{
		this.mViewVisibility.put(id, visibility);
	}
	
	protected synchronized void doViewVisibility()
	{
		View rootView = getRootView();
		for (int i = 0; i < mViewVisibility.size(); i++)
		{
			try
			{
				int id = mViewVisibility.keyAt(i);
				int v = mViewVisibility.valueAt(i) ? View.VISIBLE : View.GONE;

				// If a remembered id is not found in the current root view, findViewById gives
				// null and this call throws; the catch skips that entry so the remaining ids are
				// still applied.
				rootView.findViewById(id).setVisibility(v);
			}
			catch (Throwable t)
			{
			}
		}
	}


	public abstract TopBar.TopBarSpec getTopBarSpec();
	
	/**
	 * To handle camera button.
	 * 
	 * @param resId		-1: gone the camera button. Else, set the camera icon.
	 * @param listener	on click listener.
	 */
	protected void setCamera(int resId, View.OnClickListener listener)
	{
		// If the current layout has no camera button, this method does nothing.
		ImageButton btn = (ImageButton) getRootView().findViewById(R.id.imageButtonCamera);
		if (btn != null)
		{
			if (resId == -1) 
			{
				btn.setVisibility(View.GONE);
			}
			else
			{
				btn.setBackgroundResource(resId);
				btn.setOnClickListener(listener);
				btn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void resetTopBar() 
	{
		mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				mTopBar.reset();
			}
		});
	}
	
	/**
	 * Reset the "view by" in the top bar.
	 */
	public void resetViewBy()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			    mTopBar.resetViewBy();
			}});
	}
	
	public void setTitle(final String str) 
	{
		mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
			    mTopBar.setTitle(str);
			}
		});
	}
	
	public void showHideSave(final String show)
	{
		mActivity.runOnUiThread(new Runnable() 
		{			
			@Override
			public void run() 
			{
				// Only "true", in any letter case, shows the button; null or any other text hides
				// it.
				boolean bshow = Boolean.parseBoolean(show);
				if (bshow)
				{
					mTopBar.showSavingButton();
				}
				else
				{
					mTopBar.hideSavingButton();
				}
			}
		});
	}

	public void setBottomBarStyle(final String style)
	{
		Log.v(TAG, "setBottomBarStyle(): " + style);
		mActivity.runOnUiThread(new Runnable() 
		{			
			@Override
			public void run() 
			{
				if (mBottomBar != null)
				{
					mBottomBar.setBottomBarStyle(style);
				}
			}
		});
	}
	
	public String getBottomBarStyle()
	{
		// Returns an empty string rather than null when there is no bottom bar.
		if (mBottomBar == null) return "";
		return mBottomBar.getBottomBarStyle();
	}
	
	public void showHideBottomBar(final boolean show)
	{
		mActivity.runOnUiThread(new Runnable() 
		{			
			@Override
			public void run() 
			{
				if (mBottomBar != null)
				{
					Log.i(TAG, "showHideBottomBar(): " + show);
					// Uses a fresh top bar spec on every call to pass its jsController to the
					// bottom bar.
					mBottomBar.showHideBottomBar(show, getRootView(), getTopBarSpec().jsController);
				}
			}
		});
	}
	
	public void appendBottomListDataProvider(final String jstr_datalist)
	{
		mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (mBottomBar != null)
				{
					Log.i(TAG, "appendBottomListDataProvider(): " + jstr_datalist);
					mBottomBar.appendBottomListDataProvider(jstr_datalist);
				}
			}
		});
	}
	
	public void setBottomListDataProvider(final String jstr_datalist)
	{
		mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (mBottomBar != null)
				{
					Log.i(TAG, "appendBottomListDataProvider(): " + jstr_datalist);
					mBottomBar.setBottomListDataProvider(jstr_datalist);
				}
			}
		});
	}
	
	public void initModule()
	{
		mActivity.runOnUiThread(new Runnable() 
		{			
			@Override
			public void run() 
			{
				if (mTopBar != null)
				{
					// Gives the top bar a freshly fetched spec before setModule runs.
					mTopBar.setSpec(getTopBarSpec());
					mTopBar.setModule();
				}
			}
		});
	}

}
