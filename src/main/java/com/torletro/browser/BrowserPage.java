/*
 * Base for pages that pair a native top bar and bottom bar with a script-driven page; subclasses
 * supply the top bar layout through getTopBarSpec. activate creates both bars on first use, binds
 * the top bar buttons whenever the root view changes, rebuilds the bottom bar, and then replays
 * recorded top bar visibility; deactivate hides the bottom bar and drops it. Methods marked
 * @JavascriptInterface are called from script, and most of them post their work to the UI thread
 * through HufHost.runOnUiThread. setDomVisibility records top bar view visibility in two sparse
 * arrays so that applyVisibility can restore it later, and the bottom bar listener fades a
 * blocking view in and out with two alpha animations built in the constructor.
 */
package com.torletro.browser;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.layout.BasePage;
import com.torletro.layout.PageId;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.widget.BarVisibilityListener;
import com.torletro.widget.BottomBar;
import com.torletro.widget.BottomBarStyle;
import com.torletro.widget.ListDataAdapter;
import com.torletro.widget.TopBar;
import com.torletro.widget.TopBarSpec;

public abstract class BrowserPage extends BasePage
{
    static final String									TAG							= BrowserPage.class
																								.getSimpleName();
    /**
     * Fade length in milliseconds, shared by the show and hide animations of the blocking view; it
     * is static, so it is the same for every page.
     */
    private static long									animationDuration			= 100;
    /**
     * Maps a top bar view id to its last visibility set through setDomVisibility, where true means
     * VISIBLE; applyVisibility replays it on each activate, so entries outlive root view changes.
     */
    protected SparseBooleanArray						viewVisibility				= new SparseBooleanArray();
    /**
     * Maps view id to true when a hidden flag for it is restored as INVISIBLE instead of GONE.
     */
    private final SparseBooleanArray					hideAsInvisible				= new SparseBooleanArray();
    /**
     * Created in activate and never cleared, and several script callbacks use it without a null
     * check, so they depend on activate having run first.
     */
    public TopBar										mTopBar						= null;
    /**
     * Created in activate and set back to null in deactivate; the bottom bar callbacks check for
     * null before using it.
     */
    public BottomBar									mBottomBar					= null;
    /**
     * Fade-in and fade-out for the blocking view, built once in initAnimation and reused by every
     * showBlock and hideBlock.
     */
    Animation											showAnimation				= null;
    Animation											hideAnimation				= null;
    /**
     * Last bottom bar visibility requested from script for the tab div; activate replays it, and
     * deactivate resets it to false.
     */
    boolean												bottomBarVisible			= false;

    public BrowserPage(HufHost hufHost, PageId id)
    {
        super(hufHost, id);

        // The animations must exist before barListener can run, because showBlock and hideBlock
        // start them.
        initAnimation();
    }

    @Override
    public int getBGDrawable()
    {
        return R.drawable.bg;
    }

    /**
     * Hook for subclasses; barListener calls it after each bottom bar rebuild in
     * showHideBottomBar, passing the bar's visibility and its current style name as top.
     */
    protected void onVisibilityChanged(boolean isVisible, String top)
    {
    }

    /**
     * Listener given to each BottomBar created in activate; it fades the viewBlockRootBrowser view
     * and forwards visibility changes to onVisibilityChanged. The fades run only on
     * ICE_CREAM_SANDWICH and later, and on older versions the block view is left as it is.
     */
    private BarVisibilityListener	barListener	= new BarVisibilityListener() {
													@Override
													public void hideBlock()
													{
														if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
														{
															View block = getRootView().findViewById(
																	R.id.viewBlockRootBrowser);
															if (block != null)
															{
																// Cancels any fade still running on the block before
																// starting the new one, so two fades never overlap.
																block.clearAnimation();
																block.startAnimation(hideAnimation);
															}
														}
													}

													@Override
													public void showBlock()
													{
														if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
														{
															View block = getRootView().findViewById(
																	R.id.viewBlockRootBrowser);
															if (block != null)
															{
																block.clearAnimation();
																block.startAnimation(showAnimation);
																// Made visible at once so the fade-in can be drawn;
																// the show animation's end handler sets VISIBLE
																// again.
																block.setVisibility(View.VISIBLE);
															}
														}
													}

													@Override
													public void onVisibilityChanged(boolean isVisible, String top)
													{
														BrowserPage.this.onVisibilityChanged(isVisible, top);
													}
												};

    /**
     * Asks the host to rebuild the options menu, passing null, only when a bottom bar exists, is
     * visible and has a style name containing "ContextMenu"; in every other case it does nothing.
     */
    protected final void refreshBottomBarMenu()
    {
        if (this.mBottomBar != null)
        {
            BottomBar bottomBar = this.mBottomBar;
            if (bottomBar.getBottomBarStyle().contains("ContextMenu") && bottomBar.visible)
            {
                bottomBar.hufHost.onCreateOptionsMenu(null);
            }
        }
    }

    /**
     * Runs before a configuration change. It dismisses the top bar popup window and detaches each
     * of the three popup views from its parent, nulling each reference, then refreshes the context
     * menu.
     */
    @Override
    public void preConfigChanged()
    {
        if (this.mTopBar != null)
        {
            TopBar topBar = this.mTopBar;
            Log.i(TopBar.TAG, "closeAllPopup");
            if (topBar.popupWindow != null && topBar.popupWindow.isShowing())
            {
                topBar.popupWindow.dismiss();
                topBar.popupWindow = null;
            }
            if (topBar.firstPopupView != null)
            {
                if (topBar.firstPopupView.getParent() != null)
                {
                    ((ViewGroup) topBar.firstPopupView.getParent()).removeView(topBar.firstPopupView);
                }
                topBar.firstPopupView = null;
            }
            if (topBar.secondPopupView != null)
            {
                if (topBar.secondPopupView.getParent() != null)
                {
                    ((ViewGroup) topBar.secondPopupView.getParent()).removeView(topBar.secondPopupView);
                }
                topBar.secondPopupView = null;
            }
            if (topBar.thirdPopupView != null)
            {
                if (topBar.thirdPopupView.getParent() != null)
                {
                    ((ViewGroup) topBar.thirdPopupView.getParent()).removeView(topBar.thirdPopupView);
                }
                topBar.thirdPopupView = null;
            }
        }

        refreshBottomBarMenu();
    }

    /**
     * Sets up the top and bottom bars of this page and restores the saved
     * view visibility.
     */
    @Override
    public void activate()
    {
        // Each bar is created once and reused across activations; a new BottomBar gets barListener
        // so that the fades and onVisibilityChanged follow its visibility.
        if (mBottomBar == null)
        {
            mBottomBar = new BottomBar(mHufHost);
            mBottomBar.listener = barListener;
        }
        if (mTopBar == null)
        {
            mTopBar = new TopBar(mHufHost);
            mTopBar.spec = getTopBarSpec();
        }
        View rootView = getRootView();
        // Binding happens only when the root view differs from the one the top bar was last bound
        // to, so a repeated activate on the same root skips all listener setup.
        if (mTopBar.rootView != rootView)
        {
            // Bind the top bar buttons to the new root view
            Log.i(TopBar.TAG, "setRootView");
            mTopBar.rootView = rootView;
            View root = mTopBar.rootView;
            root.findViewById(R.id.TopBackButton).setOnClickListener(mTopBar.navigationClickListener);
            root.findViewById(R.id.TopImageButtonHomePage).setOnClickListener(mTopBar.navigationClickListener);
            root.findViewById(R.id.TopButtonSelectCheck).setOnClickListener(mTopBar.new SelectCheckClickListener());
            root.findViewById(R.id.TopDoneButton).setOnClickListener(mTopBar.new DoneClickListener());
            root.findViewById(R.id.TopCancelButton).setOnClickListener(mTopBar.new CancelClickListener());
            HufPalCore hufPalCore = mTopBar.hufHost.getHufPalCore();
            View arrowButton = root.findViewById(R.id.TopButtonArrow);
            // The arrow button is shown only when isEnableCLCloud or isEnabledDMC is true; with
            // both false it is GONE and gets no listener.
            if (!hufPalCore.isEnableCLCloud() && !hufPalCore.isEnabledDMC())
            {
                arrowButton.setVisibility(View.GONE);
            }
            else
            {
                arrowButton.setVisibility(View.VISIBLE);
                arrowButton.setOnClickListener(mTopBar.new ArrowClickListener());
            }
            // Spec, title and state are applied again after binding so the new root view shows the
            // top bar's current state.
            mTopBar.applySpec();
            mTopBar.setTitle(mTopBar.title);
            mTopBar.applyState(mTopBar.state);
        }

        // Replays the last visibility requested from script, which is false before any request and
        // after deactivate.
        showHideBottomBar(bottomBarVisible);

        // Runs after applySpec and applyState, so recorded visibilities override what those calls
        // set on the same views.
        applyVisibility();
    }

    @Override
    public void postConfigChanged()
    {
    }

    /**
     * Hides and releases the bottom bar of this page.
     */
    @Override
    public void deactivate()
    {
        // Does nothing when there is no bottom bar, so a second deactivate has no effect. The
        // popup list is closed and the block faded out before the bar itself is hidden.
        if (mBottomBar != null)
        {
            mBottomBar.showHideBottomListPopup(getRootView(), false);
            barListener.hideBlock();
            showHideBottomBar(false);
            // Reset so the next activate starts with the bottom bar hidden.
            bottomBarVisible = false;
            BottomBar bottomBar = mBottomBar;
            bottomBar.hufHost = null;
            bottomBar.showHideBottomListPopup(getRootView(), false);
            mBottomBar = null;
        }
    }

    /**
     * Picks an action from the element name in top, on the UI thread: "this.doms.bottomDevice"
     * toggles the bottom list popup, "this.doms.bottomTabDiv" shows or hides the bottom bar and
     * reshapes the top bar title area, and any other name is mapped to a top bar view id. top must
     * not be null, since the posted code calls methods on it.
     */
    @Override
    public void setDomVisibility(final String top, final boolean visible, final boolean refreshBottom)
    {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run()
            {
                Log.v(TAG, "[setDomVisibility]: " + top.toString());
                if (top.compareTo("this.doms.bottomDevice") == 0)
                {
                    if (mBottomBar != null)
                    {
                        mBottomBar.showHideBottomListPopup(getRootView(), visible);
                    }
                }
                else if (top.compareTo("this.doms.bottomTabDiv") == 0)
                {
                    showHideBottomBar(visible);

                    // refreshBottom takes precedence and shows the done layout whatever the style
                    // or visibility. Otherwise a visible context menu style swaps the title for
                    // the Select items text with only the cancel layout, a visible AddNew style
                    // shows the done layout, and anything else restores the normal title; for
                    // example, hiding a BottomBarContextMenu bar with refreshBottom false takes
                    // the last branch.
                    if (refreshBottom)
                    {
                        mTopBar.showDoneLayout();
                    }
                    else if (mBottomBar != null
                            && mBottomBar.getBottomBarStyle().contains("BottomBarContextMenu") && visible)
                    {
                        // Context menu mode: show the "select items" title with a cancel button
                        TopBar topBar = mTopBar;
                        TextView titleView = topBar.rootView.findViewById(R.id.TopTextViewTitle);
                        if (titleView != null)
                        {
                            titleView.setText(topBar.hufHost.getResources().getString(R.string.Select_items));
                            topBar.rootView.findViewById(R.id.TopBarCombinedLayout).setVisibility(View.GONE);
                            topBar.rootView.findViewById(R.id.TopButtonLeftGroup).setVisibility(View.INVISIBLE);
                            topBar.rootView.findViewById(R.id.TopBarShowDoneLayout).setVisibility(View.GONE);
                            topBar.rootView.findViewById(R.id.TopBarShowCancelLayout).setVisibility(View.VISIBLE);
                        }
                    }
                    else if (mBottomBar != null && mBottomBar.getBottomBarStyle().contains("AddNew") && visible)
                    {
                        mTopBar.showDoneLayout();
                    }
                    else
                    {
                        // Restore the normal title layout
                        TopBar topBar = mTopBar;
                        TextView titleView = topBar.rootView.findViewById(R.id.TopTextViewTitle);
                        if (titleView != null)
                        {
                            // The stored title is HTML markup, so it is rendered through
                            // Html.fromHtml rather than set as plain text.
                            titleView.setText(Html.fromHtml(topBar.title));
                            topBar.rootView.findViewById(R.id.TopBarCombinedLayout).setVisibility(View.VISIBLE);
                            topBar.rootView.findViewById(R.id.TopButtonLeftGroup).setVisibility(View.VISIBLE);
                            topBar.rootView.findViewById(R.id.TopBarShowDoneLayout).setVisibility(View.GONE);
                            topBar.rootView.findViewById(R.id.TopBarShowCancelLayout).setVisibility(View.GONE);
                        }
                    }

                    // Stored so that the next activate replays this visibility.
                    bottomBarVisible = visible;
                }
                else if (mTopBar != null)
                {
                    View rootView = getRootView();
                    // An unmapped name gives -1; such names, and ids with no view in the current
                    // layout, change nothing and are not recorded.
                    final int topBarTopButtonResId = mTopBar.getViewIdByString(top);
                    if (topBarTopButtonResId != -1 && rootView.findViewById(topBarTopButtonResId) != null)
                    {
                        if (top.compareTo("this.doms.invisibleTopArrowButton") == 0)
                        {
                            // INVISIBLE
                            rootView.findViewById(topBarTopButtonResId).setVisibility(
                                    visible ? View.VISIBLE : View.INVISIBLE);
                        }
                        else
                        {
                            // GONE
                            rootView.findViewById(topBarTopButtonResId).setVisibility(
                                    visible ? View.VISIBLE : View.GONE);
                        }

                        // Recorded for applyVisibility, which restores the same hidden state,
                        // INVISIBLE for this arrow and GONE otherwise.
                        putVisibility(topBarTopButtonResId, Boolean.valueOf(visible));
                        // Only the invisibleTopArrowButton name records true here, so every other
                        // hidden view is restored as GONE.
                        putHideAsInvisible(topBarTopButtonResId,
                                top.compareTo("this.doms.invisibleTopArrowButton") == 0);
                    }
                }
            }
        });
    }

    /**
     * Synchronized on the page, like putHideAsInvisible and applyVisibility, so a write never
     * interleaves with the replay loop.
     */
    protected final synchronized void putVisibility(int id, Boolean visibility)
    {
        viewVisibility.put(id, visibility);
    }

    private synchronized void putHideAsInvisible(int id, boolean invisible)
    {
        hideAsInvisible.put(id, invisible);
    }

    /**
     * For each recorded id, sets VISIBLE when the flag is true; otherwise INVISIBLE if
     * hideAsInvisible marks the id, else GONE. An id missing from hideAsInvisible reads as false
     * and so hides as GONE. For example, an arrow hidden through
     * "this.doms.invisibleTopArrowButton" comes back INVISIBLE and keeps its space in the layout.
     */
    private synchronized void applyVisibility()
    {
        final View root = getRootView();

        for (int i = 0; i < viewVisibility.size(); i++)
        {
            // A failure on one id, such as no matching view in this root, is swallowed so that the
            // remaining ids are still applied.
            try
            {
                int key = viewVisibility.keyAt(i);
                boolean value = viewVisibility.valueAt(i);

                int visibility = value ? View.VISIBLE : (hideAsInvisible.get(key) ? View.INVISIBLE : View.GONE);
                View view = root.findViewById(key);
                view.setVisibility(visibility);
            }
            catch (Throwable e)
            {
                // Ignore views that cannot be updated in the current layout
            }
        }
    }

    /**
     * Applies spec, then state, then title again on the UI thread; it relies on activate having
     * already created the top bar.
     */
    @JavascriptInterface
    public void resetTopBar()
    {
        HufHost.runOnUiThread(this.mHufHost, new Runnable() {
            @Override
            public void run()
            {
                TopBar topBar = mTopBar;
                Log.i(TopBar.TAG, "reset");
                Log.i(TopBar.TAG, "initData");
                topBar.applySpec();
                topBar.applyState(topBar.state);
                topBar.setTitle(topBar.title);
                Log.i(TopBar.TAG, "initData END");
            }
        });
    }

    /**
     * Script calls arrive off the UI thread, so the title change is posted to it.
     */
    @JavascriptInterface
    public void setTitle(final String title)
    {
        HufHost.runOnUiThread(this.mHufHost, new Runnable() {
            @Override
            public void run()
            {
                mTopBar.setTitle(title);
            }
        });
    }

    /**
     * Reapplies the browser top bar spec to the top bar.
     */
    public void initModule()
    {
        // Replaces the spec with a new getTopBarSpec result before applying it; it is skipped when
        // activate has not yet created the top bar.
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            @Override
            public void run()
            {
                if (mTopBar != null)
                {
                    mTopBar.spec = getTopBarSpec();
                    mTopBar.applySpec();
                }
            }
        });
    }

    /**
     * Unlike most script calls here, it runs on the calling thread; with no bottom bar the style
     * is dropped.
     */
    @JavascriptInterface
    public void setBottomBarStyle(String style)
    {
        BottomBar bottomBar = mBottomBar;
        if (bottomBar != null)
        {
            bottomBar.setBottomBarStyle(style);
        }
    }

    /**
     * The highlight command is static on BottomBar, so this reset is shared by every bottom bar.
     */
    @JavascriptInterface
    public void resetHighlightCommand()
    {
        BottomBar.resetHighlightCommand();
    }

    /*
     * Return current BottomBar style of current page, or an empty string when
     * there is no bottom bar.
     */
    @JavascriptInterface
    public String getBottomBarStyle()
    {
        BottomBar bottomBar = mBottomBar;
        if (bottomBar == null)
        {
            return "";
        }
        return bottomBar.getBottomBarStyle();
    }

    /**
     * Rebuilds the bottom bar on the UI thread. It stores the root view, visibility and spec name
     * on the bar, empties the layout_bottombar container and, when visible, inflates the current
     * style's layout into it; the listener then learns the new visibility. Nothing happens without
     * a bar or without the container.
     */
    public void showHideBottomBar(final boolean visible)
    {
        HufHost.runOnUiThread(this.mHufHost, new Runnable() {
            @Override
            public void run()
            {
                if (mBottomBar != null)
                {
                    Log.i(TAG, "showHideBottomBar(): " + visible);
                    BottomBar bottomBar = mBottomBar;
                    View rootView = getRootView();
                    String specName = getTopBarSpec().name;
                    Log.i(BottomBar.TAG, "showHideBottomBar(): " + visible);
                    bottomBar.rootView = rootView;
                    bottomBar.visible = visible;
                    bottomBar.specName = specName;
                    ViewGroup group = bottomBar.rootView.findViewById(R.id.layout_bottombar);
                    if (group != null)
                    {
                        group.removeAllViews();
                        if (bottomBar.visible)
                        {
                            // Closes the popup list before the content is rebuilt.
                            bottomBar.showHideBottomListPopup(getRootView(), false);
                            Log.i(BottomBar.TAG, "getView: " + bottomBar.getBottomBarStyle());
                            View view;
                            // An unregistered style name logs an error and leaves the container
                            // empty, but the listener is still notified.
                            if (bottomBar.styles.get(bottomBar.getBottomBarStyle()) == null)
                            {
                                Log.e(BottomBar.TAG, "It can not find specific style, check codes");
                                view = null;
                            }
                            else
                            {
                                // Inflate the layout of the current style and mark its highlighted command
                                BottomBarStyle style = (BottomBarStyle) bottomBar.styles.get(bottomBar.getBottomBarStyle());
                                // Inflated without a parent; the layout params come from addView
                                // below.
                                View styleView = ((LayoutInflater) App.getContext().getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE)).inflate(style.layoutResId, null, false);
                                // A stored command id that exists in this layout is selected. A
                                // stored id missing from it is replaced by the style's default,
                                // which is then selected. With no stored id (-1), the default is
                                // selected without being stored; for example, an id kept from
                                // another style's layout falls back to defaultSelectedId.
                                if (style.highlight.isEnabled())
                                {
                                    if (BottomBar.getHighlightCommandId() != -1)
                                    {
                                        View highlighted = styleView.findViewById(BottomBar.getHighlightCommandId());
                                        if (highlighted != null)
                                        {
                                            highlighted.setSelected(true);
                                        }
                                        else
                                        {
                                            BottomBar.setHighlightCommandId(style.defaultSelectedId);
                                            styleView.findViewById(style.defaultSelectedId).setSelected(true);
                                        }
                                    }
                                    else
                                    {
                                        styleView.findViewById(style.defaultSelectedId).setSelected(true);
                                    }
                                }
                                // initView and updateContentView run before the view is added to
                                // the container.
                                style.initView(styleView);
                                bottomBar.contentView = styleView;
                                bottomBar.updateContentView();
                                view = bottomBar.contentView;
                            }
                            if (view != null)
                            {
                                group.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                        }
                        // The listener is notified for both showing and hiding, so the block fades
                        // and onVisibilityChanged track every rebuild.
                        if (bottomBar.listener != null)
                        {
                            bottomBar.listener.onVisibilityChanged(bottomBar.visible, bottomBar.getBottomBarStyle());
                        }
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void appendBottomListDataProvider(final String listData)
    {
        // Appends to the existing list; ignored when there is no bottom bar.
        HufHost.runOnUiThread(this.mHufHost, new Runnable() {
            @Override
            public void run()
            {
                if (mBottomBar != null)
                {
                    Log.i(TAG, "appendBottomListDataProvider(): " + listData);
                    mBottomBar.appendBottomListDataProvider(listData);
                }
            }
        });
    }

    @JavascriptInterface
    public void setBottomListDataProvider(final String listData)
    {
        HufHost.runOnUiThread(this.mHufHost, new Runnable() {
            @Override
            public void run()
            {
                if (mBottomBar != null)
                {
                    Log.i(TAG, "appendBottomListDataProvider(): " + listData);
                    BottomBar bottomBar = mBottomBar;
                    Log.i(BottomBar.TAG, "setBottomListDataProvider(): " + listData);
                    // Clearing the list and resetting selectedIndex to -1 before appending turns
                    // this into a full replacement with nothing selected.
                    bottomBar.listData.clear();
                    bottomBar.selectedIndex = -1;
                    bottomBar.appendBottomListDataProvider(listData);
                }
            }
        });
    }

    @JavascriptInterface
    public void setBottomListDataProviderTopItem(final String itemName)
    {
        HufHost.runOnUiThread(this.mHufHost, new Runnable() {
            @Override
            public void run()
            {
                if (mBottomBar != null)
                {
                    Log.i(TAG, "setBottomListDataProviderTopItem(): " + itemName);
                    BottomBar bottomBar = mBottomBar;
                    Log.i(BottomBar.TAG, "setBottomListDataProviderTopItem(): " + itemName);
                    // The top item is stored on the bar for later use; if an adapter already
                    // exists, it gets the item at position 0 at once and is redrawn.
                    bottomBar.topItem = new String(itemName);
                    if (bottomBar.adapter != null)
                    {
                        ListDataAdapter adapter = bottomBar.adapter;
                        String topItem = bottomBar.topItem;
                        adapter.topItemPosition = 0;
                        adapter.topItem = topItem;
                        bottomBar.adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Supplies the top bar layout. activate calls it when it creates the top bar, initModule calls
     * it, and showHideBottomBar reads its name on every run.
     */
    public abstract TopBarSpec getTopBarSpec();

    /**
     * Builds the fade pair used by barListener. Each end handler sets the final visibility of
     * viewBlockRootBrowser, GONE after hiding and VISIBLE after showing, because an alpha
     * animation alone does not change a view's visibility.
     */
    private void initAnimation()
    {
        Log.v(TAG, "initAnimation");

        hideAnimation = new AlphaAnimation(1, 0); // Change alpha from fully
                                                  // visible to invisible
        hideAnimation.setDuration(animationDuration);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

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
                // Needs the block view to be present in the current root view when the fade ends.
                getRootView().findViewById(R.id.viewBlockRootBrowser).setVisibility(
                        View.GONE);
            }
        });
        showAnimation = new AlphaAnimation(0, 1); // Change alpha from
                                                  // invisible to visible
        showAnimation.setDuration(animationDuration);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {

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

                getRootView().findViewById(R.id.viewBlockRootBrowser)
                        .setVisibility(View.VISIBLE);
            }
        });
    }
}
