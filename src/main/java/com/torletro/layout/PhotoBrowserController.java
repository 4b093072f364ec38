/*
 * Runs the photo browser page. It always uses the bg background, has no head background (-1) and
 * returns a sampling size of 2. It installs a camera button whose click is forwarded to a script
 * function through mActivity.CallJSFunction. initUI registers that button when the start animation
 * begins and again after each configuration change. The TopBar spec is built on first request and
 * cached.
 */
package com.torletro.layout;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.widget.TopBar;

public class PhotoBrowserController extends ContentBrowserController {

    @Override
    public int getRootID() {
        return R.id.RootPhotoBrowser;
    }

    @Override
    public View getRootView() {
        return mActivity.findViewById(R.id.RootPhotoBrowser);
    }

    @Override
    public int getBGDrawable() {
        return R.drawable.bg;
    }
    
    @Override
    public int getHeadBGDrawable() {
        // -1 means this page never has a head background, whatever the browser type.
        return -1;
    }
    
    @Override
    public void onAnimStartBegin() {
        super.onAnimStartBegin();
        initUI();
    }

    @Override
    public void onAnimStartEnd() {
        super.onAnimStartEnd();
    }
    
    @Override
    public void onAnimLeaveBegin() {
        super.onAnimLeaveBegin();
    }

    @Override
    public void onAnimLeaveEnd() {
        super.onAnimLeaveEnd();
    }
    
    @Override
    public void preConfigChanged() {
        super.preConfigChanged();;
    }
    @Override
    public void postConfigChanged() {
        super.postConfigChanged();
        // The camera button is registered again after a configuration change.
        initUI();
    }
    
    @Override
    public void setDomVisibility(String id, boolean isVisible) {
        Log.i(TAG ,"setDomVisibility: "+id+" "+isVisible);
        super.setDomVisibility(id, isVisible);
    }

    public PhotoBrowserController(HufHost context) {
        super(context);
        Log.i(TAG, "init");
        TAG = "PhotoBrowserController";
    }

    /**
     * Passes setCamera the photo camera drawable and a listener that forwards the click to the
     * script function with no arguments.
     */
    private void initUI() {
        Log.i(TAG, "initButton");
        setCamera(R.drawable.state_btn_camera_photo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "clicked imageButtonCamera");
                mActivity.CallJSFunction("huf.PhotoBrowserController.cameraBtnClicked", null);
            }
        });
    }
    
    /**
     * Built on the first getTopBarSpec call and reused afterwards.
     */
    private TopBar.TopBarSpec mTopBarSpec = null;

    @Override
    public TopBar.TopBarSpec getTopBarSpec() {
        // Local entries are All and Date, and remote entries are remoteAll and remoteFolder.
        // R.id.TopViewByAll keys an entry in both maps. Unlike the music spec, this one leaves
        // viewByDefaultLocal unset.
        if (mTopBarSpec == null) {
            mTopBarSpec = new TopBar.TopBarSpec();
            mTopBarSpec.viewBy = new SparseArray<TopBar.TopBarViewBy>();
            mTopBarSpec.viewBy.put(R.id.TopViewByAll, new TopBar.TopBarViewBy("All", TopBar.ViewByType.All));
            mTopBarSpec.viewBy.put(R.id.TopViewByDate, new TopBar.TopBarViewBy("Date", TopBar.ViewByType.Date));
            mTopBarSpec.viewByDMS = new SparseArray<TopBar.TopBarViewBy>();
            mTopBarSpec.viewByDMS.put(R.id.TopViewByAll, new TopBar.TopBarViewBy("remoteAll", TopBar.ViewByType.All));
            mTopBarSpec.viewByDMS.put(R.id.TopViewByFolder, new TopBar.TopBarViewBy("remoteFolder", TopBar.ViewByType.Folder));
            mTopBarSpec.jsController = "huf.PhotoBrowserController";
            mTopBarSpec.moduleNameResId = R.string.Photo;
            mTopBarSpec.moduleDrawableResId = R.drawable.top_module_switch_photo;
            mTopBarSpec.moduleButtonId = R.id.TopButtonModulePhoto;
            mTopBarSpec.viewByRootId = R.id.TopViewByPhotoVideoRoot;
            mTopBarSpec.viewByPopupLayoutId = R.layout.top_viewby_popup;
            // The dimension values are cast to int, which drops the fractional part.
            mTopBarSpec.viewByPopupSizeHeight = (int) mActivity.getResources().getDimension(R.dimen.top_viewby_popupsize_height);
            mTopBarSpec.viewByPopupSizeWidth = (int) mActivity.getResources().getDimension(R.dimen.top_viewby_popupsize_width);
        }
        return mTopBarSpec;
    }

    @Override
    public int getBGSamplingSize() {
        return 2;
    }
}
