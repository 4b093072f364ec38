package com.torletro.layout;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.widget.TopBar;

/**
 * Page controller for the video browser, which LayoutManager builds beside the photo and music
 * browsers. Its only page-specific UI is the camera button, which records a video.
 */
public class VideoBrowserController extends ContentBrowserController {

    private TopBar.TopBarSpec mTopBarSpec = null;

    public VideoBrowserController(HufHost context) {
        super(context);
        TAG = "VideoBrowserController";
    }

    @Override
    public int getRootID() {
        return R.id.RootVideoBrowser;
    }

    @Override
    public View getRootView() {
        return mActivity.findViewById(R.id.RootVideoBrowser);
    }

    @Override
    public int getBGDrawable() {
        return R.drawable.bg;
    }

    @Override
    public int getHeadBGDrawable() {
        return -1;
    }

    @Override
    public int getBGSamplingSize() {
        return 2;
    }

    @Override
    public void onAnimStartBegin() {
        super.onAnimStartBegin();
        initUI();
    }

    @Override
    public void postConfigChanged() {
        super.postConfigChanged();
        initUI();
    }

    private void initUI() {
        setCamera(R.drawable.state_btn_camera_photo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "clicked imageButtonCamera");
                mActivity.CallJSFunction("huf.VideoBrowserController.cameraBtnClicked", null);
            }
        });
    }

    @Override
    public TopBar.TopBarSpec getTopBarSpec() {
        if (mTopBarSpec == null) {
            mTopBarSpec = new TopBar.TopBarSpec();
            mTopBarSpec.viewBy = new SparseArray<TopBar.TopBarViewBy>();
            mTopBarSpec.viewBy.put(R.id.TopViewByAll, new TopBar.TopBarViewBy("All", TopBar.ViewByType.All));
            mTopBarSpec.viewBy.put(R.id.TopViewByFolder, new TopBar.TopBarViewBy("Folder", TopBar.ViewByType.Folder));
            mTopBarSpec.viewByDMS = new SparseArray<TopBar.TopBarViewBy>();
            mTopBarSpec.viewByDMS.put(R.id.TopViewByAll, new TopBar.TopBarViewBy("remoteAll", TopBar.ViewByType.All));
            mTopBarSpec.viewByDMS.put(R.id.TopViewByFolder, new TopBar.TopBarViewBy("remoteFolder", TopBar.ViewByType.Folder));
            mTopBarSpec.jsController = "huf.VideoBrowserController";
            mTopBarSpec.moduleNameResId = R.string.Video;
            mTopBarSpec.moduleDrawableResId = R.drawable.top_module_switch_video;
            mTopBarSpec.moduleButtonId = R.id.TopButtonModuleVideo;
            mTopBarSpec.viewByRootId = R.id.TopViewByPhotoVideoRoot;
            mTopBarSpec.viewByPopupLayoutId = R.layout.top_viewby_popup;
            mTopBarSpec.viewByPopupSizeHeight = (int) mActivity.getResources().getDimension(R.dimen.top_viewby_popupsize_height);
            mTopBarSpec.viewByPopupSizeWidth = (int) mActivity.getResources().getDimension(R.dimen.top_viewby_popupsize_width);
        }
        return mTopBarSpec;
    }
}
