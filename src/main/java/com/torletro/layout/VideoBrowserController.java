/*
 * Video page built on ContentBrowser: activation re-applies the upload handler, the top bar spec
 * is created once and reused, and going to the cloud restyles the top bar. Two JavaScript-callable
 * methods store the last played video and folder indexes in the layout manager, and showing or
 * hiding the bottom bar also queues a refresh on the UI thread.
 */
package com.torletro.layout;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.browser.ContentBrowser;
import com.torletro.huf4android.HufHost;
import com.torletro.widget.TopBarSpec;
import com.torletro.widget.TopBarStyle;

public class VideoBrowserController extends ContentBrowser implements VideoBrowserPage
{

    private static final String TAG = VideoBrowserController.class.getSimpleName();
    private TopBarSpec topBarSpec;

    public VideoBrowserController(HufHost hufhost)
    {
        super(hufhost, PageId.VideoBrowser);
        topBarSpec = null;
    }

    @Override
    public void activate()
    {
        Log.v(TAG, "activate");
        super.activate();
        // Applied after super.activate() so it follows the base class setup.
        setUploadHandler(mUploadHandler);
    }

    @Override
    public TopBarSpec getTopBarSpec()
    {
        // Created lazily on the first call and returned unchanged afterwards, always with the same
        // name.
        if(topBarSpec == null)
        {
            topBarSpec = new TopBarSpec();
            topBarSpec.name = "huf.VideoBrowserController";
        }
        return topBarSpec;
    }

    @Override
    public void gotoCLCloud()
    {
        super.gotoCLCloud();
        // The cloud style is applied after the base switch so it ends up as the bar's style.
        mTopBar.setStyle(TopBarStyle.CLOUD);
    }

    @JavascriptInterface
    public void setLastPlaybackIndex(int index)
    {
        Log.i(TAG, (new StringBuilder("called with video index: ")).append(index).append(" from JS").toString());
        // Called from page JavaScript; the index is only logged and forwarded to the layout
        // manager.
        getLayoutManager().setLastVideoPlaybackIndex(index);
    }

    @JavascriptInterface
    public void setLastVideoFolderIndex(int index)
    {
        Log.i(TAG, (new StringBuilder("called with video folder index: ")).append(index).append(" from JS").toString());
        getLayoutManager().setLastVideoFolderIndex(index);
    }

    @Override
    public void showHideBottomBar(boolean show)
    {
        super.showHideBottomBar(show);
        HufHost.runOnUiThread(mHufHost, new BottomBarRefresher());
    }

    private class BottomBarRefresher
        implements Runnable
    {

        @Override
        public final void run()
        {
            // Refreshes only when a bottom bar exists and the browser is at the playlist root.
            if(mBottomBar != null && mIsPlaylistRoot)
                mBottomBar.refresh();
        }
    }

}
