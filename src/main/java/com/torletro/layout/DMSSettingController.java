/*
 * Runs a settings page rooted at RootDMSSetting. Its buttons and checkboxes pass each tap to a
 * named JavaScript function through HufHost.CallJSFunction. Public toggle and setter methods let
 * the host push back checked states, Enable/Disable labels, visibility and text. Each of these is
 * posted with runOnUiThread, and all of them except clearCheckBox record the value in one of three
 * SparseArrays keyed by view id. After a configuration change, postConfigChanged rewires the
 * listeners and replays the recorded values onto the newly found views, so the page shows the
 * state last pushed to it. Listeners exist only after initUI, which onAnimStartBegin and
 * postConfigChanged call.
 */
package com.torletro.layout;

import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;

public class DMSSettingController implements PageController {

    /**
     * Log tag used by each toggle method when it reports the state it applies.
     */
    protected static final String TAG = "DMSSettingController";
	
	/**
	 * Host activity, used for view lookup, string resources, posting to the UI thread and calling
	 * into JavaScript.
	 */
	private HufHost mActivity = null;
	/**
	 * Text last written to each TextView, keyed by its view id. put overwrites, so only the latest
	 * value per id is kept and replayed.
	 */
	private SparseArray<String> mTextViewConfigMap = new SparseArray<String>();
	/**
	 * Checked state last forced on each checkbox, keyed by id and replayed by
	 * restoreAllCheckBoxConfig.
	 */
	private SparseArray<Boolean> mCheckBoxConfigMap = new SparseArray<Boolean>();
	/**
	 * Visibility constant last applied to each view, keyed by id and replayed by
	 * restoreAllVisibilityConfig.
	 */
	private SparseArray<Integer> mVisibilityConfigMap = new SparseArray<Integer>();

	public DMSSettingController(HufHost activity) {
		mActivity = activity;
	}

	@Override
	public int getRootID() {
		return R.id.RootDMSSetting;
	}

	@Override
	public View getRootView() {
		// Not cached: each call finds the root in the activity's current layout, so after a
		// configuration change it returns the new view.
		return mActivity.findViewById(R.id.RootDMSSetting);
	}

	@Override
	public int getBGDrawable() {
		return R.drawable.about_body_bg;
	}

    @Override
    public int getHeadBGDrawable() {
        return R.drawable.about_top_bg;
    }

	@Override
	public void onAnimStartBegin() {
		// setOnClickListener replaces any earlier listener, so running initUI on every entry does
		// not stack handlers.
		initUI();
	}

	@Override
	public void onAnimStartEnd() {

	}

	@Override
	public void onAnimLeaveBegin() {

	}

	@Override
	public void onAnimLeaveEnd() {
		
	}

	@Override
	public void preConfigChanged() {

	}

	@Override
	public void postConfigChanged() {
		// Listeners go on the new views first, then text, checked state and visibility are
		// replayed. setChecked does not fire an OnClickListener, so the replay sends nothing to
		// JavaScript.
		initUI();

        restoreAllTextViewConfig();
        restoreAllCheckBoxConfig();
        restoreAllVisibilityConfig();
	}

	@Override
	public void setDomVisibility(String id, boolean isVisibled) {

	}

	@Override
	public void onChangedBackground(boolean isRotating) {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public int getBGSamplingSize() {
		// SET x2
		return 2;
	}
	
	private void initUI() {
		initCheckBox();
		initButton();
	}
	
	private void initButton() {
		// Lookups here are scoped to the page root, while initCheckBox and the toggles search the
		// whole activity.
		getRootView().findViewById(R.id.TopBackButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null parameter array means the JavaScript function gets no arguments.
				mActivity.CallJSFunction("huf.DMSSettingController.backBtnClicked", null);
			}
		});			
		getRootView().findViewById(R.id.DMSSettingPageEnableButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The enable and renderer rows only notify JavaScript; their checkbox and label
				// change later, when the host calls toggleDMSSettingEnable or
				// toggleRendererEnable.
				mActivity.CallJSFunction("huf.DMSSettingController.setDMS", null);
			}
		});
		getRootView().findViewById(R.id.DMSSettingPageRendererButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf.DMSSettingController.setDMR", null);

			}
		});
		getRootView().findViewById(R.id.DMSSettingPageMusicButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf.DMSSettingController.setShareAudio", null);
				// directly change UI.
				CheckBox checkBox = (CheckBox) mActivity.findViewById(R.id.checkBoxDMSSettingMusicEnable);
				// Tapping the row leaves the checkbox untouched, so its current state is inverted
				// and applied at once without waiting for JavaScript. For example, checked true
				// gives false: the box is unchecked and the label reads Disable.
				boolean isChecked = !checkBox.isChecked();
				toggleMusicEnable(isChecked);
			}
		});
		getRootView().findViewById(R.id.DMSSettingPagePhotoButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf.DMSSettingController.setShareImage", null);
				// Same invert-and-apply step as the music row.
				CheckBox checkBox = (CheckBox) mActivity.findViewById(R.id.checkBoxDMSSettingPhotoEnable);
				boolean isChecked = !checkBox.isChecked();
				togglePhotoEnable(isChecked);
			}
		});
		getRootView().findViewById(R.id.DMSSettingPageVideoButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf.DMSSettingController.setShareVideo", null);
				// Same invert-and-apply step as the music row.
				CheckBox checkBox = (CheckBox) mActivity.findViewById(R.id.checkBoxDMSSettingVideoEnable);
				boolean isChecked = !checkBox.isChecked();
				toggleVideoEnable(isChecked);

			}
		});
		getRootView().findViewById(R.id.DMSSettingPageClearListButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only notifies JavaScript; no local UI state changes here.
				mActivity.CallJSFunction("huf.DMSSettingController.onCleanAllowListClick", null);
			}
		});
		getRootView().findViewById(R.id.DMSSettingPageClearListButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf.DMSSettingController.onCleanAllowListClick", null);
			}
		});
		getRootView().findViewById(R.id.DMSSettingPageFriendlyNameButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The displayed name is updated later through setFriendlyNameUI.
				mActivity.CallJSFunction("huf.DMSSettingController.setFriendlyName", null);
			}
		});
		getRootView().findViewById(R.id.NetworkInformationButton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Whether this button is shown is decided by toggleNetworkInformationEnable.
                mActivity.CallJSFunction("huf.DMSSettingController.networkInformationClick", null);
            }
        });
		
	}

	private void initCheckBox() {
		CheckBox checkbox;
		
		// Each checkbox is found through the activity, and its listener only forwards the tap or
		// applies local state.
		checkbox = (CheckBox) mActivity.findViewById(R.id.checkBoxDMSSettingEnable);
		checkbox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The only argument is the checkbox's generated resource id written as a decimal
				// string; clearCheckBox accepts such an id back as an int.
				String[] params = {String.valueOf(R.id.checkBoxDMSSettingEnable)};
				mActivity.CallJSFunction("huf.DMSSettingController.setDMS", params);
			}
		});

		checkbox = (CheckBox) mActivity.findViewById(R.id.checkBoxDMSSettingRendererEnable);
		checkbox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String[] params = {String.valueOf(R.id.checkBoxDMSSettingRendererEnable)};
				mActivity.CallJSFunction("huf.DMSSettingController.setDMR", params);
			}
		});

		checkbox = (CheckBox) mActivity.findViewById(R.id.checkBoxDMSSettingMusicEnable);
		checkbox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) mActivity.findViewById(R.id.checkBoxDMSSettingMusicEnable);
				// A CheckBox has already flipped itself when onClick runs, so its state is read as
				// is, not inverted as in the row-button handlers. toggleMusicEnable then reapplies
				// it and updates the label and the saved state.
				boolean isChecked = cb.isChecked();
				mActivity.CallJSFunction("huf.DMSSettingController.setShareAudio", null);
				toggleMusicEnable(isChecked);
			}
		});

		checkbox = (CheckBox) mActivity.findViewById(R.id.checkBoxDMSSettingPhotoEnable);
		checkbox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) mActivity.findViewById(R.id.checkBoxDMSSettingPhotoEnable);
				// Already flipped by the click, so it is read without inverting.
				boolean isChecked = cb.isChecked();
				mActivity.CallJSFunction("huf.DMSSettingController.setShareImage", null);
				togglePhotoEnable(isChecked);
			}
		});
		
		checkbox = (CheckBox) mActivity.findViewById(R.id.checkBoxDMSSettingVideoEnable);
		checkbox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) mActivity.findViewById(R.id.checkBoxDMSSettingVideoEnable);
				// Already flipped by the click, so it is read without inverting.
				boolean isChecked = cb.isChecked();
				mActivity.CallJSFunction("huf.DMSSettingController.setShareVideo", null);
				toggleVideoEnable(isChecked);
			}
		});
		
	}
	
    /**
     * Toggle between Disabled and Enabled for CheckBox
     *
     * @param checkBoxId
     *            Checkbox id, generate by R.id.
     * @param textViewId
     *            TextView id, generate by R.id.
     * @param isChecked
     *            Checkbox checking status.
     */
    private void toggleCheckBoxTextView(int checkBoxId, int textViewId, boolean isChecked) {
        // Sets the label to the Enable or Disable string, forces the checkbox to match and records
        // both for the replay in postConfigChanged. It touches views, so every caller wraps it in
        // runOnUiThread.
        CheckBox cb = (CheckBox) mActivity.findViewById(checkBoxId);
        TextView tv = (TextView) mActivity.findViewById(textViewId);

        String text;
        if (isChecked) {
            text = mActivity.getResources().getString(R.string.Enable);
        } else {
            text = mActivity.getResources().getString(R.string.Disable);
        }
        tv.setText(text);
        cb.setChecked(isChecked);    // force checked state

        // Saved only after the views are updated, so the replay reproduces exactly what was last
        // shown.
        saveTextViewConfig(textViewId, text);
        saveCheckBoxConfig(checkBoxId, isChecked);
    }

	public void toggleVideoEnable(final boolean ischecked) {
		// runOnUiThread runs the block immediately when called on the UI thread, as from the click
		// handlers above, and queues it otherwise.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Log.i(TAG, "toggleVideoEnable: " + ischecked);
                toggleCheckBoxTextView(R.id.checkBoxDMSSettingVideoEnable, R.id.textViewDMSSettingPageVideoResult, ischecked);
			}
		});
	}
	public void toggleRendererEnable(final boolean ischecked) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Log.i(TAG, "toggleRendererEnable: " + ischecked);
                toggleCheckBoxTextView(R.id.checkBoxDMSSettingRendererEnable, R.id.textViewDMSSettingPageMediaRendererResult, ischecked);
			}
		});
	}
	public void togglePhotoEnable(final boolean ischecked) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Log.i(TAG, "togglePhotoEnable: " + ischecked);
                toggleCheckBoxTextView(R.id.checkBoxDMSSettingPhotoEnable, R.id.textViewDMSSettingPagePhotoResult, ischecked);
			}
		});
	}
	public void toggleMusicEnable(final boolean ischecked) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Log.i(TAG, "toggleMusicEnable: " + ischecked);
                toggleCheckBoxTextView(R.id.checkBoxDMSSettingMusicEnable, R.id.textViewDMSSettingPageMusicResult, ischecked);
			}
		});		
	}
	/**
	 * Besides the checkbox and label, shows the details layout and the clear-list button when true
	 * and sets them to GONE when false, which also frees their layout space.
	 */
	public void toggleDMSSettingEnable(final boolean ischecked) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Log.i(TAG, "toggleDMSSettingEnable: " + ischecked);
                toggleCheckBoxTextView(R.id.checkBoxDMSSettingEnable, R.id.textViewDMSSettingPageEnableResult, ischecked);

                int visibility = View.GONE;
                if (ischecked) {
                    visibility = View.VISIBLE;
                }

				// Both visibility changes are recorded, so a configuration change keeps the
				// details hidden or shown.
				toggleViewVisibility(R.id.layoutDMSSettingDetails, visibility);
				// view clear button
				toggleViewVisibility(R.id.DMSSettingPageClearListButton, visibility);
		
			}
		});		
	}
	
    /**
     * Set the visibility of a view and remember it.
     *
     * @param viewId
     *            View id, generate by R.id.
     * @param visibility
     *            constants: View.VISIBLE, View.INVISIBLE, View.GONE.
     */
    private void toggleViewVisibility(int viewId, int visibility) {
        // Applies the visibility and records it, keyed by viewId, for restoreAllVisibilityConfig.
        View v = mActivity.findViewById(viewId);
        v.setVisibility(visibility);
        saveVisibilityConfig(viewId, visibility);
	}

	/**
	 * Shows the given name and records it, so the name survives a configuration change.
	 */
	public void setFriendlyNameUI(final String friendlyName) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView tv = (TextView) mActivity.findViewById(R.id.textViewDMSSettingPageFriendlyName);
				tv.setText(friendlyName);
                saveTextViewConfig(R.id.textViewDMSSettingPageFriendlyName, friendlyName);
			}
		});		
	}

    private void saveTextViewConfig(int textviewId, String string) {
        mTextViewConfigMap.put(textviewId, string);
    }

    private void restoreAllTextViewConfig() {
        // SparseArray keeps its keys in ascending order, so keyAt walks every saved id once, in
        // ascending id order.
        for (int i=0; i<mTextViewConfigMap.size(); i++) {
            int key = mTextViewConfigMap.keyAt(i);
            TextView tv = (TextView) mActivity.findViewById(key);
            String text = mTextViewConfigMap.get(key);
            tv.setText(text);
        }
	}

    private void saveCheckBoxConfig(int checkboxId, boolean isChecked) {
        mCheckBoxConfigMap.put(checkboxId, isChecked);
    }

    private void restoreAllCheckBoxConfig() {
        for (int i=0; i<mCheckBoxConfigMap.size(); i++) {
            int key = mCheckBoxConfigMap.keyAt(i);
            CheckBox cb = (CheckBox) mActivity.findViewById(key);
            // Stored Booleans are unboxed here.
            boolean isChecked = mCheckBoxConfigMap.get(key);
            cb.setChecked(isChecked);
        }
	}

    private void saveVisibilityConfig(int viewId, int visibility) {
        mVisibilityConfigMap.put(viewId, visibility);
    }

    private void restoreAllVisibilityConfig() {
        for (int i=0; i<mVisibilityConfigMap.size(); i++) {
            int key = mVisibilityConfigMap.keyAt(i);
            View v = mActivity.findViewById(key);
            int visibility = mVisibilityConfigMap.get(key);
            v.setVisibility(visibility);
        }
    }

	/**
	 * Only unchecks the box: the label and the saved state stay as they were, so a later
	 * postConfigChanged restores the saved checked state.
	 */
	public void clearCheckBox(final int checkBoxId) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips ids that are not found in the current layout.
				if (mActivity.findViewById(checkBoxId) != null)
					((CheckBox) mActivity.findViewById(checkBoxId)).setChecked(false);
			}
		});
	}

	public void toggleNetworkInformationEnable() {
	    mActivity.runOnUiThread(new Runnable() {
	        public void run() {
	            Resources res = mActivity.getResources();
	            // The string resource CONFIG_NETWORKINFO is looked up by name at run time in the
	            // app's own package. A value of "1" shows the button, and any other value hides
	            // it.
	            String NetworkInformationEnable = (String) res.getText(res.getIdentifier("CONFIG_NETWORKINFO", "string", mActivity.getPackageName()));
                if (NetworkInformationEnable != null) {
                    int visibility = View.GONE;
                    if (NetworkInformationEnable.equals("1")) {
	                    visibility = View.VISIBLE;
	                }
                    toggleViewVisibility(R.id.NetworkInformationButton, visibility);
                }
	        }
	    });	    
	}
	
    /**
     * Shows the given SSID text and records it for replay after a configuration change.
     */
    public void setNetworkInformationTextViewUI(final String ssid) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tv = (TextView) mActivity.findViewById(R.id.textViewNetworkInformationSSID);
                tv.setText(ssid);
                saveTextViewConfig(R.id.textViewNetworkInformationSSID, ssid);
            }
        });      
    }
}
