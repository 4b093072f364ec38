/*
 * Feeds progress reports into a ContentPage: the first report while the page isn't loading starts
 * loading and shows the loading view, then every report stores the value, posts the page's update
 * runnable to the UI thread, and sets the progress wheel with its percent shown.
 */
package com.torletro.layout;

import com.torletro.huf4android.ProgressCallback;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.widget.ProgressWheel;

final class ProgressListener
    implements ProgressCallback
{

    final ContentPage owner;

    ProgressListener(ContentPage page)
    {
        owner = page;
    }

    @Override
    public final void onProgress(Integer progress)
    {
        if(!owner.loading)
        {
            owner.startLoading();
            owner.showHideLoading(owner.loading);
        }
        owner.progress = progress;
        owner.mHufHost.runOnUiThread(owner.updateRunnable);
        ProgressWheel progressWheel = (ProgressWheel)owner.loadingView.findViewById(R.id.progressWheel);
        progressWheel.setShowPercent(true);
        progressWheel.setProgress(owner.progress.intValue());
    }
}
