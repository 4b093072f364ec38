/*
 * Runs the music browser page. It picks background drawables from the browser type and the current
 * content type, and builds and caches a TopBar spec on first request. It owns a music control bar
 * and a volume popup. onAnimStartBegin and postConfigChanged both call initUI and then
 * initListener. initUI creates the control bar on first use and afterwards restores it against the
 * current root view, and initListener then re-binds the click handlers. The public setters take
 * string arguments and post their work to the UI thread. Most of them do nothing to the bar until
 * initUI has created it. The volume button opens a popup under itself, and the page reports the
 * popup's open or closed state to a script function through mActivity.CallJSFunction.
 */
package com.torletro.layout;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.widget.MusicControlBar;
import com.torletro.widget.TopBar;

public class MusicBrowserController extends ContentBrowserController{
   
    /**
     * Stays null until initMusicControlBar first runs, so every setter that touches it checks for
     * null first.
     */
    private MusicControlBar mMusicControlBar;
    /**
     * Set only by setMusicControlBarEnabled. postConfigChanged reapplies the mute icon and reopens
     * the volume popup only while this is true.
     */
    private Boolean mIsMusicControlBarEnabled = false;
    /**
     * True while the volume popup is reported open by onVolumeButtonClick. The seek listener
     * updates the mute icon only while this is true.
     */
    private boolean mIsVolumePanelEnabled = false;
    /**
     * Inflated on the first popup and reused by each later PopupWindow.
     */
    private View mViewPopupVolumeBar = null;
    /**
     * Replaced by a new PopupWindow on every showVolumeBarePopUp call.
     */
    private PopupWindow mPopupVolume = null;
    /**
     * The last mute state given to setVolumeBtnState. It is reapplied after a configuration
     * change.
     */
    private boolean mIsMuted;
    
    public MusicBrowserController(HufHost context) {
        super(context);
        Log.i(TAG, "init");
        TAG = "MusicBrowserController";
    }

    @Override
    public int getRootID() {
        return R.id.RootMusicBrowser;
    }

    @Override
    public View getRootView() {
        return mActivity.findViewById(R.id.RootMusicBrowser);
    }

    /**
     * Chooses the drawable in three cases. In grid mode, the content types dms, dms_folder and
     * music_dms_file give bg, and any other content type gives music_bg. Any non-grid browser
     * gives musiclist_body_bg. For example, Grid with "music_dms_file" returns R.drawable.bg. In
     * grid mode mCurrContentType must be non-null, because compareTo is called on it.
     */
    @Override
    public int getBGDrawable() {
        int res;
        if (mBrowserType == BrowserType.Grid) {
            if (mCurrContentType.compareTo("dms") == 0 ||
                mCurrContentType.compareTo("dms_folder") == 0 ||
                mCurrContentType.compareTo("music_dms_file") == 0) {
                Log.i(TAG, "getBGDrawable: isHome");
                res = R.drawable.bg;
            } else {
                Log.i(TAG, "getBGDrawable: isGridBrowser");
                res = R.drawable.music_bg;
            }
        } else {
            Log.i(TAG, "getBGDrawable: isListBrowser");
            res = R.drawable.musiclist_body_bg;
        }
        return res;
    }

    /**
     * Grid mode always returns -1 whatever the content type, since those branches only log. Only
     * the list browser gets musiclist_top_bg.
     */
    @Override
    public int getHeadBGDrawable() {
        int res = -1;
        if (mBrowserType == BrowserType.Grid) {
            if (mCurrContentType.compareTo("dms") == 0 ||
                mCurrContentType.compareTo("dms_folder") == 0 ||
                mCurrContentType.compareTo("music_dms_file") == 0) {
                Log.i(TAG, "getBGDrawable: isHome");
            } else {
                Log.i(TAG, "getBGDrawable: isGridBrowser");
            }
        } else {
            Log.i(TAG, "getBGDrawable: isListBrowser");
            res = R.drawable.musiclist_top_bg;
        }
        return res;
    }
    
    @Override
    public void onAnimStartBegin() {
        TAG="MusicBrowserController";
        super.onAnimStartBegin();
        // Passes -1 and no listener to setCamera, while the photo browser passes a drawable and a
        // click handler.
        setCamera(-1, null);
        // initUI must come before initListener, because initListener wires the control bar only
        // once it exists.
        initUI();
        initListener();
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
        // Hides the control bar through a task posted to the UI thread once the leave animation
        // ends.
        setMusicControlBarVisible("false");
    }
    
    @Override
    public void preConfigChanged() {
        super.preConfigChanged();;
    }
    /**
     * Runs in this order: restore the mute icon, then rebuild an open popup, then re-create the
     * control bar and listeners.
     */
    @Override
    public void postConfigChanged() {
        super.postConfigChanged();
        if (mIsMusicControlBarEnabled) {
            setVolumeBtnState(mIsMuted);
            if (mPopupVolume != null && mPopupVolume.isShowing()) {
                // Dismissing fires the popup's onDismiss, which reports false. The
                // onVolumeButtonClick(true) after the reopen reports the panel as active again.
                dismissVolumePanel();
                // The anchor is looked up again from the current getRootView().
                showVolumeBarePopUp(getRootView().findViewById(R.id.btnMusicVolume));
                onVolumeButtonClick(true);
            }
        }
        initUI();
        initListener();
        setCamera(-1, null);
    }
    
    @Override
    public void setDomVisibility(String id, boolean isVisible) {
        super.setDomVisibility(id, isVisible);
    }
    
    /**
     * Binds the volume and album-art buttons found under the current root view. Neither lookup is
     * null-checked, so the root view must contain both buttons.
     */
    protected void initListener(){
        View parent = getRootView();
        if (mMusicControlBar != null) {
            mMusicControlBar.initListener();
        }
        parent.findViewById(R.id.btnMusicVolume).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the popup first, then marks the panel enabled so that seek changes
                        // start updating the mute icon.
                        showVolumeBarePopUp(view);
                        onVolumeButtonClick(true);
                    }
                }
                );
        
        parent.findViewById(R.id.btnAlbumArt).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Forwards the album-art click to the script function with no arguments.
                        mActivity.CallJSFunction("huf.MusicPlayerController.onPlayingAlbumartButtonClick", null);
                    }
                }
                );

    }
    /**
     * On the first call it builds the bar, setting the thumb drawables, the seek listener and the
     * volume thumb offset from an integer resource. Later calls only call restore with the current
     * root view, so the listener and settings set here are not set again.
     */
    private void initMusicControlBar() {
        if (mMusicControlBar == null) {
            mMusicControlBar = new MusicControlBar(mActivity, getRootView());
            mMusicControlBar.setThumb(R.drawable.state_btn_radio_volbar, R.drawable.state_btn_radio_volbar);
            mMusicControlBar.setOnSeekBarChangeListener(new MusicControlBar.OnSeekBarChangeListener() {
                
                @Override
                public void onVolumeBarRateChanged(double rate) {
                    if (mIsVolumePanelEnabled) {
                        // A rate at or below zero shows the mute icon. For example, 0.0 gives the
                        // mute icon and 0.3 gives the normal icon.
                        setVolumeBtnState(rate <= 0);
                    }
                }
            });
            mMusicControlBar.setVolumeThumbOffset(
                mActivity.getResources().getInteger(R.integer.music_control_bar_volume_bar_offset));
        } else {        
            mMusicControlBar.restore(getRootView());
        }
    }
    
    /**
     * Stores the panel state, then passes it as one string argument, "true" or "false".
     */
    private void onVolumeButtonClick(boolean active) {
        mIsVolumePanelEnabled = active;
        String para[] = {Boolean.toString(active)};
        mActivity.CallJSFunction("huf.MusicPlayerController.onVolumeButtonClick", para);
    }

    /**
     * Builds a new focusable PopupWindow on each call. Its width and height come from elements 0
     * and 1 of an integer array resource.
     */
    private void showVolumeBarePopUp(View anchor) {
        if (mViewPopupVolumeBar == null) {            
            LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mViewPopupVolumeBar = inflater.inflate(R.layout.popup_volumebar, null, false);
        }
        // Binds the popup's volume bar to the control bar when the bar exists.
        if (mMusicControlBar != null)
            mMusicControlBar.initVolumeBar(mViewPopupVolumeBar);
        int popupsize[] = mActivity.getResources().getIntArray(R.array.videoPlayerDMR_volume_popup_size);
        mPopupVolume = new PopupWindow(mViewPopupVolumeBar, popupsize[0], popupsize[1], true);
        mPopupVolume.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.shape_transparent));
        // With a background drawable set and outside touch enabled, a touch outside the popup
        // closes it, and that fires the dismiss listener below.
        mPopupVolume.setOutsideTouchable(true);
        mPopupVolume.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                                @Override
                                                public void onDismiss() {
                                                    onVolumeButtonClick(false);
                                                }
                                            });
        View volumeBar = mViewPopupVolumeBar.findViewById(R.id.seekBarVolume);
        // The seek bar needs focus in touch mode to receive key events.
        volumeBar.setFocusableInTouchMode(true);
        volumeBar.setOnKeyListener(new View.OnKeyListener() {
                                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                                            // Forwards keys to the activity's onKeyDown. Returning
                                            // false lets the seek bar still handle the key itself.
                                            mActivity.onKeyDown(keyCode, event);
                                            return false;
                                        }
                                    });
        // Shown directly below the anchor with no offset.
        mPopupVolume.showAsDropDown(anchor, 0, 0);
    }

    /**
     * Posted to the UI thread. It does nothing when no popup exists or the popup is already
     * closed.
     */
    private void dismissVolumePanel() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPopupVolume != null && mPopupVolume.isShowing()) {
                    mPopupVolume.dismiss();
                }
            }
        });
    }
    
    public void setMusicControlBarEnabled(String enabled) {
        // Boolean.parseBoolean gives true only for "true" in any case. The field is written on the
        // calling thread and applied on the UI thread.
        mIsMusicControlBarEnabled = Boolean.parseBoolean(enabled);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMusicControlBar != null) {
                    mMusicControlBar.setEnabled(mIsMusicControlBarEnabled);
                }
            }
        });
        
    }
    
    /**
     * The parsed flag goes to toggleControlBar. Any value that does not parse as true also closes
     * the volume popup.
     */
    public void toggleMusicControlBar(final String isMaximized) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMusicControlBar != null) {
                    mMusicControlBar.toggleControlBar(Boolean.parseBoolean(isMaximized));
                }
                if (!Boolean.parseBoolean(isMaximized)) {
                    dismissVolumePanel();
                }
            }
        });
    }
    
    public void setPlaybackStatus(final String curState) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMusicControlBar!= null) {
                    // The state string is passed through unparsed.
                    mMusicControlBar.setPlaybackStatus(curState);
                }
            }
        });
    }
    
    public void setRepeatState(final String isRepeat) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMusicControlBar!= null) {
                    mMusicControlBar.setRepeatState(Boolean.parseBoolean(isRepeat));
                }
            }
        });
    }
    
    public void setShuffleState(final String isShuffle) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMusicControlBar!= null) {
                    mMusicControlBar.setShuffleState(Boolean.parseBoolean(isShuffle));
                }
            }
        });
    }
    
    public void setVolume(final String position) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Requires position to parse as a double. Skipped if the control bar has not been
                // created yet.
                if (mMusicControlBar != null) {
                    mMusicControlBar.setVolumeBar(Double.parseDouble(position));
                }
            }
        });
    }
    
    /**
     * Converts the string with Boolean.parseBoolean, so null or any text other than "true" counts
     * as not muted.
     */
    public void setMuteState(String isMuted) {
        setVolumeBtnState(Boolean.parseBoolean(isMuted));
    }
    
    /**
     * mIsMuted is stored at once, but the icon changes later on the UI thread. That step needs
     * btnMusicVolume under the root view and does not depend on the control bar.
     */
    public void setVolumeBtnState(final Boolean isMuted) {
        mIsMuted = isMuted;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton btnMusicVolume = (ImageButton) getRootView().findViewById(R.id.btnMusicVolume);
                if (isMuted) {
                    btnMusicVolume.setImageResource(R.drawable.state_controller_volume_mute);
                } else {
                    btnMusicVolume.setImageResource(R.drawable.state_controller_volume);
                }
            }
        });
    }
    
    public void setMusicControlBarVisible(final String isVisible) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMusicControlBar != null) {
                    mMusicControlBar.setVisible(Boolean.parseBoolean(isVisible));
                }
            }
        });
    }
    
    /**
     * Only builds or restores the control bar.
     */
    private void initUI() {
        initMusicControlBar();
        
    }
    /**
     * Built on the first getTopBarSpec call and reused afterwards.
     */
    private TopBar.TopBarSpec mTopBarSpec = null;
    @Override
    public TopBar.TopBarSpec getTopBarSpec() {
        // Fills the spec with three local view-by entries and two remote ones, each keyed by a
        // view id, and sets Albums as the default local view. The popup sizes come from dimension
        // resources cast to int, which drops the fractional part.
        if (mTopBarSpec == null) {
            mTopBarSpec = new TopBar.TopBarSpec();
            mTopBarSpec.viewBy = new SparseArray<TopBar.TopBarViewBy>();
            mTopBarSpec.viewBy.put(R.id.TopViewByAlbums, new TopBar.TopBarViewBy("Album", TopBar.ViewByType.Albums));
            mTopBarSpec.viewBy.put(R.id.TopViewByArtists, new TopBar.TopBarViewBy("Artist", TopBar.ViewByType.Artists));
            mTopBarSpec.viewBy.put(R.id.TopViewBySongs, new TopBar.TopBarViewBy("All", TopBar.ViewByType.Songs));
            mTopBarSpec.viewByDMS = new SparseArray<TopBar.TopBarViewBy>();
            mTopBarSpec.viewByDMS.put(R.id.TopViewByAll, new TopBar.TopBarViewBy("remoteAll", TopBar.ViewByType.All));
            mTopBarSpec.viewByDMS.put(R.id.TopViewByFolder, new TopBar.TopBarViewBy("remoteFolder", TopBar.ViewByType.Folder));
            mTopBarSpec.jsController = "huf.MusicBrowserController";
            mTopBarSpec.moduleNameResId = R.string.Music;
            mTopBarSpec.moduleDrawableResId = R.drawable.top_module_switch_music;
            mTopBarSpec.moduleButtonId = R.id.TopButtonModuleMusic;
            mTopBarSpec.viewByDefaultLocal = TopBar.ViewByType.Albums;
            mTopBarSpec.viewByRootId = R.id.TopViewByMusicRoot;
            mTopBarSpec.viewByPopupLayoutId = R.layout.top_viewby_music_popup_;
            mTopBarSpec.viewByPopupSizeHeight = (int) mActivity.getResources().getDimension(R.dimen.top_viewby_music_popupsize_height);
            mTopBarSpec.viewByPopupSizeWidth = (int) mActivity.getResources().getDimension(R.dimen.top_viewby_music_popupsize_width);
        }
        return mTopBarSpec;
    }

    @Override
    public int getBGSamplingSize() {
        // The photo browser returns 2 here.
        return 1;
    }

}
