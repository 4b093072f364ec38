/*
 * Runs the home page: the constructor builds one HomeThumbnail each for photo, music, video and
 * webcam, and these objects are reused for the controller's lifetime. The page's buttons pass each
 * tap to a named JavaScript function through CallJSFunction. Entering the page resets the
 * thumbnails to default images and attaches listeners. Leaving it recycles the thumbnails and
 * resets the defaults. Across a configuration change, preConfigChanged detaches the thumbnails and
 * postConfigChanged reattaches them into the new layout's containers, and setIcon routes an image
 * path to one thumbnail by type name.
 */
package com.torletro.layout;

import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * Home page for the application.
 *
 * */

public class HomeController implements PageController {

    protected static final String TAG = "HomeController";
    
    /**
     * Host activity used for view lookup, resources and JavaScript calls.
     */
    private HufHost mActivity = null;
    /**
     * The four thumbnails are created in initLayout from the constructor, and every later callback
     * dereferences them.
     */
    private HomeThumbnail mPhoto = null;
    private HomeThumbnail mVideo = null;
    private HomeThumbnail mMusic = null;
    private HomeThumbnail mWebcam = null;

    public HomeController(HufHost activity) {
        Log.i(TAG, "init");
        mActivity = activity;
        initLayout();
    }

    @Override
    public int getRootID() {
        return R.id.RootHome;
    }

    @Override
    public View getRootView() {
        return mActivity.findViewById(R.id.RootHome);
    }

    @Override
    public int getBGDrawable() {
        return R.drawable.home_bg;
    }
    
    @Override
    public int getHeadBGDrawable() { 
        return -1;
    }

    @Override
    public void onAnimStartBegin() {
        Log.i(TAG, "onAnimStartBegin");
        // Each thumbnail starts from its default image before the listeners are wired.
        mPhoto.setNewDrawableRes(R.drawable.home_img_default_photo);
        mMusic.setNewDrawableRes(R.drawable.home_img_default_music);
        mVideo.setNewDrawableRes(R.drawable.home_img_default_video);
        mWebcam.setNewDrawableRes(R.drawable.home_img_webcam);
        
        initButton();
    }

    @Override
    public void onAnimStartEnd() {

	}

    @Override
    public void onAnimLeaveBegin() {

	}

    @Override
    public void onAnimLeaveEnd() {
        Log.i(TAG, "onAnimLeaveEnd");
        if (mPhoto != null) {
            // After recycling, the defaults are set again, so the thumbnails hold default images
            // while the page is away.
            mPhoto.recycle();
        }
        if (mVideo != null) {
            mVideo.recycle();
        }
        if (mMusic != null) {
            mMusic.recycle();
        }
        if (mWebcam != null) {
            mWebcam.recycle();
        }

        mPhoto.setNewDrawableRes(R.drawable.home_img_default_photo);
        mMusic.setNewDrawableRes(R.drawable.home_img_default_music);
        mVideo.setNewDrawableRes(R.drawable.home_img_default_video);
        mWebcam.setNewDrawableRes(R.drawable.home_img_webcam);
	}

    @Override
    public void onChangedBackground(boolean isRotating) {


	}

    @Override
    public void preConfigChanged() {
        Log.i(TAG, "preConfigChanged");
        // Thumbnails leave their old parents here; postConfigChanged adds them into the containers
        // of the new layout.
        mPhoto.removeFromParent();
        mVideo.removeFromParent();
        mMusic.removeFromParent();
        mWebcam.removeFromParent();
	}

    @Override
    public void postConfigChanged() {
        Log.i(TAG, "postConfigChanged");
        ((ViewGroup) mActivity.findViewById(R.id.layoutPhoto)).removeAllViews();
        ((ViewGroup) mActivity.findViewById(R.id.layoutMusic)).removeAllViews();
        ((ViewGroup) mActivity.findViewById(R.id.layoutVideo)).removeAllViews();
        ((ViewGroup) mActivity.findViewById(R.id.layoutWebcam)).removeAllViews();

        // The containers were emptied just above, so after this each one holds only its thumbnail.
        mPhoto.addToParent((ViewGroup) mActivity.findViewById(R.id.layoutPhoto));
        mMusic.addToParent((ViewGroup) mActivity.findViewById(R.id.layoutMusic));
        mVideo.addToParent((ViewGroup) mActivity.findViewById(R.id.layoutVideo));
        mWebcam.addToParent((ViewGroup) mActivity.findViewById(R.id.layoutWebcam));

        // The new layout has new button views, so listeners must be attached again.
        initButton();
	}

    @Override
    public void setDomVisibility(String id, boolean isVisibled) {


	}

    @Override
    public void onPause() {


	}

    @Override
	public void onResume() {


	}

    @Override
    public int getBGSamplingSize() {
        return 1;
	}
	
    /**
     * Set up all Button click.
     */
    private void initButton() {
        // Runs on each entry and after each configuration change; setOnClickListener replaces
        // earlier listeners rather than adding to them.
        Log.i(TAG, "initButton");
        // Music Button
        mActivity.findViewById(R.id.buttonMusic).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.CallJSFunction("huf.HomeController.musicBtnClicked", null);
                    }
                });

        // Photo Button
        mActivity.findViewById(R.id.buttonPhoto).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.CallJSFunction("huf.HomeController.photoBtnClicked", null);
                    }
                });

        // Video Button
        mActivity.findViewById(R.id.buttonVideo).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.CallJSFunction("huf.HomeController.videoBtnClicked", null);
                    }
                });

        // Webcam Button
        mActivity.findViewById(R.id.buttonWebcam).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.CallJSFunction("huf.HomeController.webcamBtnClicked", null);
                    }
                });

        // About Button
        mActivity.findViewById(R.id.imageButtonAbout).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.CallJSFunction("huf.HomeController.aboutBtnClicked", null);
                    }
                });

        // Logo Button
        if (mActivity.findViewById(R.id.imageButtonLifeStore) != null) {
            // Wired only when the current layout contains this button.
            mActivity.findViewById(R.id.imageButtonLifeStore).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActivity.CallJSFunction("huf.HomeController.logoBtnClicked", null);
                        }
                    });
        }
    }
    
    /**
     * Setup all layout information to HomeThumbnail. 
     */
    private void initLayout() {
        Log.i(TAG, "initLayout");

        // Create HomeThumbnail objects
        mPhoto = new HomeThumbnail(mActivity, R.id.buttonPhoto, R.id.ImageViewPhoto1, R.id.ImageViewPhoto2);
        // Each thumbnail is bound to its button and two ImageViews; the webcam one gets a single
        // ImageView.
        mMusic = new HomeThumbnail(mActivity, R.id.buttonMusic, R.id.ImageViewMusic1, R.id.ImageViewMusic2);
        mVideo = new HomeThumbnail(mActivity, R.id.buttonVideo, R.id.ImageViewVideo1, R.id.ImageViewVideo2);
        mWebcam = new HomeThumbnail(mActivity, R.id.buttonWebcam, R.id.ImageViewWebcam, -1);  // no ImageView2 on Webcam

        // Specify background border
        mPhoto.setBorderDrawable(R.drawable.home_img_border_photo);
        // The webcam thumbnail gets no border drawable here.
        mMusic.setBorderDrawable(R.drawable.home_img_border_music);
        mVideo.setBorderDrawable(R.drawable.home_img_border_video);

        // Set region rect area of thumbnail for HomeThumbnail
        mPhoto.setRegionRect(mActivity.getResources().getIntArray(R.array.home_thumbnail_rect_photo));
        // Region rectangles come from integer-array resources; the webcam thumbnail gets none.
        mMusic.setRegionRect(mActivity.getResources().getIntArray(R.array.home_thumbnail_rect_music));
        mVideo.setRegionRect(mActivity.getResources().getIntArray(R.array.home_thumbnail_rect_video));
	}

    public void setIcon(String type, String uri) {
        Log.i(TAG, "setIcon: " + type + " " + uri);
        // Matches by exact, case-sensitive equality. Types other than Video, Music and Photo,
        // Webcam included, are logged and ignored.
        if (type.compareTo("Video") == 0) {
            mVideo.setNewImagePath(uri);
        } else if (type.compareTo("Music") == 0) {
            mMusic.setNewImagePath(uri);
        } else if (type.compareTo("Photo") == 0) {
            mPhoto.setNewImagePath(uri);
        }
        Log.i(TAG, "setIcon: END " + type + " " + uri);
	}
}
