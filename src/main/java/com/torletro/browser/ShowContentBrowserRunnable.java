/*
 * Shows the browser's current view and hides the text-message root, but only when no message is
 * shown and a current view exists. It reaches the browser through its owning task.
 */
package com.torletro.browser;

import android.util.Log;
import android.view.View;

import com.torletro.powerdvd.PDA111031_02.R;

final class ShowContentBrowserRunnable implements Runnable {
    
    final ShowContentBrowserTask owner;
    
    ShowContentBrowserRunnable(ShowContentBrowserTask owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        if (!this.owner.browser.textViewShown && this.owner.browser.currentView != null) {
            Log.v(ContentBrowser.TAG, "showContentBrowserView");
            this.owner.browser.currentView.setVisible(true);
            final View v = this.owner.browser.getRootView();
            if (v != null) {
                v.findViewById(R.id.browserTextViewRoot).setVisibility(View.GONE);
            }
        }
    }
}
