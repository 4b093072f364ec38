/*
 * Runs the About page: activate() wires every button and fills the labels from the app version,
 * the activation state and the core's feature flags, and pageCallback re-runs it once the
 * activation dialog completes. Buttons open dialogs through the HUFPALWIDGET bridge, start
 * web-view activities, or switch pages through the layout manager. The cloud button checks the
 * session first and signs in when needed. The controller listens for badge changes from
 * construction until release(), swapping the notice icon on the UI thread, and a tap counter on
 * the version label opens a hidden version dialog.
 */
package com.torletro.layout;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.async.CallbackAdapter;
import com.torletro.badge.BadgeItem;
import com.torletro.badge.BadgeListener;
import com.torletro.badge.BadgeNotifier;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.huf4android.PureWebView;
import com.torletro.mediacloud.CloudClient;
import com.torletro.mediacloud.CloudError;
import com.torletro.mediacloud.CloudException;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.ads.AppUtils;
import com.torletro.ads.BadgeUtils;
import com.torletro.widget.WebDialogBridge;
import com.torletro.wonton.AdConfigManager;
import com.torletro.wonton.DtsManager;
import com.torletro.wonton.ProductActivation;

public class AboutController
    extends BasePage
    implements BadgeListener
{

    static final String TAG = AboutController.class.getSimpleName();
    /**
     * Cloud client for this host, used for the session check, sign-in and sign-out; release()
     * releases it and sets it to null.
     */
    CloudClient cloudManager;
    /**
     * Taps on the version label since the last activate() or the last shown hidden dialog; it only
     * counts while the product is not both verified and activated.
     */
    int activationTapCount;
    /**
     * Build number from App, appended after the version name in the five-tap dialog.
     */
    int buildNumber;
    /**
     * Passed to ActivationDialog; its onComplete re-runs activate(), so the listeners, the
     * activation button and the version label follow the new activation state.
     */
    PageListener pageCallback;
    /**
     * Version name from App, shown in the version number label and in both version dialogs.
     */
    String versionName;

    /**
     * Reads the version and build from App, gets the cloud client for this host, and subscribes to
     * badge changes when a notifier exists; release() undoes that subscription.
     */
    public AboutController(HufHost hufhost)
    {
        super(hufhost, PageId.About);
        versionName = "5.0.1";
        buildNumber = 0;
        activationTapCount = 0;
        pageCallback = new PageListener() {
            @Override
            public final void onComplete()
            {
                activate();
            }
        };
        versionName = App.getVersionName();
        buildNumber = App.getBuildNumber();
        cloudManager = CloudClient.getInstance(hufhost);
        BadgeNotifier badgenotifier = App.getBadgeNotifier();
        if(badgenotifier != null)
            badgenotifier.addListener(this);
    }

    // Tells the user that the cloud API used by this version is no longer supported.
    private void showCloudApiDeprecatedWarning()
    {
        HufHost hufhost = mHufHost;
        if(hufhost != null)
        {
            // The dialog bridge is looked up by its interface name on the host; when none is
            // registered, no warning is shown.
            WebDialogBridge webdialogbridge = (WebDialogBridge)hufhost.getJavaScriptInterface("HUFPALWIDGET");
            if(webdialogbridge != null)
                webdialogbridge.showBlockDialog(R.string.Warning_cloud_api_deprecated);
        }
    }

    @Override
    public void activate()
    {
        super.activate();
        // Reset on each activation so taps from an earlier visit don't count toward the five.
        activationTapCount = 0;
        getRootView().findViewById(R.id.TopBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view)
            {
                exitPage();
            }
        });
        getRootView().findViewById(R.id.aboutPageAPVersion).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view)
            {
                // Both checks must pass to reach the deactivation dialog; any other state feeds
                // the tap counter instead.
                if(ProductActivation.isVerified() && ProductActivation.isActivated())
                {
                    activationTapCount = 0;
                    Resources resources = mHufHost.getResources();
                    // The dialog's first line copies the page's version label when that view
                    // exists and falls back to the version string resource when it doesn't.
                    String s = resources.getString(R.string.PowerDVD_Version);
                    TextView textview = (TextView)getRootView().findViewById(R.id.AboutPagePDVDVersion);
                    if(textview != null)
                        s = textview.getText().toString();
                    final WebDialogBridge webdialogbridge = (WebDialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                    if(webdialogbridge != null)
                        webdialogbridge.showBlockDialog(resources.getString(R.string.Version_Information), s + "\n" + versionName,
                                resources.getString(R.string.Deactivate), new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view1)
                                    {
                                        // Deactivation clears the flag first, then closes the
                                        // dialog, returns to Home and signs out of the cloud; the
                                        // sign-out outcome is only logged.
                                        ProductActivation.setActivated(false);
                                        webdialogbridge.hideDialog();
                                        LayoutManager layoutmanager = getLayoutManager();
                                        if(layoutmanager != null)
                                        {
                                            layoutmanager.setNewView(PageId.Home.id);
                                            layoutmanager.showHideViewWithAnim();
                                        }
                                        cloudManager.signOut(new CallbackAdapter() {
                                            @Override
                                            public final void onError(Object obj)
                                            {
                                                Log.v(TAG, "Sign out failed");
                                            }

                                            @Override
                                            public final void onSuccess(Object obj)
                                            {
                                                Log.v(TAG, "Sign out successfully");
                                            }
                                        });
                                    }
                                },
                                resources.getString(R.string.Close), new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view1)
                                    {
                                        webdialogbridge.hideDialog();
                                    }
                                });
                } else
                {
                    // Taps one to four only increment the counter; the fifth builds the body from
                    // the product version type, a newline, then version and build joined by a dot,
                    // so a version of 4.2 with build 17 reads 4.2.17.
                    activationTapCount = activationTapCount + 1;
                    if(activationTapCount == 5)
                    {
                        Resources resources = mHufHost.getResources();
                        String s = App.getString(R.string.CONFIG_PRODUCT_VERSION_TYPE);
                        final WebDialogBridge webdialogbridge = (WebDialogBridge)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                        if(webdialogbridge != null)
                        {
                            webdialogbridge.showBlockDialog(resources.getString(R.string.Version_Information),
                                    s + "\n" + versionName + "." + String.valueOf(buildNumber), resources.getString(R.string.Close),
                                    new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View view1)
                                        {
                                            webdialogbridge.hideDialog();
                                        }
                                    });
                            // Resets so another five taps are needed to reopen the dialog.
                            activationTapCount = 0;
                        }
                    }
                }
            }
        });
        getRootView().findViewById(R.id.AboutPageActivationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view)
            {
                ActivationDialog.show(mHufHost, pageCallback, App.getString(R.string.Please_enter_your_serial_number), false);
            }
        });
        getRootView().findViewById(R.id.AboutPageUserGuideButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view)
            {
                Intent intent = new Intent(mHufHost, PureWebView.class);
                // The same value serves as the openwebpage extra and as the request code; the
                // open-source button below uses 105 the same way.
                intent.putExtra("openwebpage", 103);
                mHufHost.startActivityForResult(intent, 103);
            }
        });
        getRootView().findViewById(R.id.AboutPageDMSSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view)
            {
                // Page switches here and below take two steps, setting the target page id and then
                // running the show/hide animation; nothing happens without a layout manager.
                LayoutManager layoutmanager = getLayoutManager();
                if(layoutmanager != null)
                {
                    layoutmanager.setNewView(PageId.DMSSetting.id);
                    layoutmanager.showHideViewWithAnim();
                }
            }
        });
        getRootView().findViewById(R.id.AboutPageVideoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view)
            {
                LayoutManager layoutmanager = getLayoutManager();
                if(layoutmanager != null)
                {
                    layoutmanager.setNewView(PageId.VideoSetting.id);
                    layoutmanager.showHideViewWithAnim();
                }
            }
        });
        getRootView().findViewById(R.id.AboutPageCloudSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view)
            {
                // Navigation waits on verifySession: a valid session goes straight to cloud
                // settings, an unsupported API shows the deprecation warning, and any other error
                // goes through sign-in first.
                final LayoutManager layoutmanager = getLayoutManager();
                if(layoutmanager != null)
                    cloudManager.verifySession(true, new CallbackAdapter() {
                        @Override
                        public final void onError(Object obj)
                        {
                            CloudException clouderror = (CloudException)obj;
                            if(clouderror != null && clouderror.error == CloudError.API_UNSUPPORTED)
                            {
                                showCloudApiDeprecatedWarning();
                            } else
                            {
                                // Registered before signIn is called; the worker opens cloud
                                // settings with the same two steps as the success path.
                                layoutmanager.setPostSignInWorker(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        layoutmanager.setNewView(PageId.CloudSetting.id);
                                        layoutmanager.showHideViewWithAnim();
                                    }
                                });
                                cloudManager.signIn(mHufHost);
                            }
                        }

                        @Override
                        public final void onSuccess(Object obj)
                        {
                            layoutmanager.setNewView(PageId.CloudSetting.id);
                            layoutmanager.showHideViewWithAnim();
                        }
                    });
            }
        });
        getRootView().findViewById(R.id.AboutPageOpenSourceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view)
            {
                Intent intent = new Intent(mHufHost, PureWebView.class);
                intent.putExtra("openwebpage", 105);
                mHufHost.startActivityForResult(intent, 105);
            }
        });
        getRootView().findViewById(R.id.AboutPageRateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view)
            {
                AppUtils.openRatePage();
            }
        });
        getRootView().findViewById(R.id.AboutPageNoticeButton).setOnClickListener(new NoticeButtonListener(this));
        View view = getRootView();
        // Labels and visibility are only updated when the root view, the host and the core all
        // exist; otherwise activate() only binds the listeners.
        if(view != null)
        {
            HufHost hufhost = mHufHost;
            if(hufhost != null)
            {
                HufPalCore hufpalcore = hufhost.getHufPalCore();
                if(hufpalcore != null)
                {
                    Object obj = (TextView)view.findViewById(R.id.AboutPageVersionNum);
                    if(obj != null)
                        ((TextView) (obj)).setText(versionName);
                    obj = view.findViewById(R.id.AboutPageActivationButton);
                    if(obj != null)
                    {
                        // The activation button hides as soon as the product is activated,
                        // whatever the verification state.
                        if(ProductActivation.isActivated())
                            ((View) (obj)).setVisibility(8);
                        else
                            ((View) (obj)).setVisibility(0);
                    }
                    AdConfigManager adconfigmanager = AdConfigManager.getInstance(hufhost.getApplicationContext());
                    DtsManager dtsmanager = DtsManager.getInstance(hufhost);
                    obj = view.findViewById(R.id.AboutPageRateButton);
                    // The rate button hides when the build is neither free nor bundle, or when DTS
                    // in-app purchase and DTS are both enabled, and shows in every other case.
                    if(obj != null)
                        if(!App.isConfigEnabled(R.integer.CONFIG_IS_FREE_VER) && !App.isConfigEnabled(R.integer.CONFIG_IS_BUNDLE_VER) || adconfigmanager.isEnableDTSIAP() && dtsmanager.isDTSEnable())
                            ((View) (obj)).setVisibility(8);
                        else
                            ((View) (obj)).setVisibility(0);
                    obj = (TextView)view.findViewById(R.id.AboutPagePDVDVersion);
                    if(obj != null)
                        if(ProductActivation.isActivated() && ProductActivation.isVerified())
                            ((TextView) (obj)).setText(R.string.PowerDVD_Activated_Version);
                        else
                            ((TextView) (obj)).setText(R.string.PowerDVD_Mobile_Version);
                    View settingButton = view.findViewById(R.id.AboutPageCloudSettingButton);
                    // The cloud settings entry follows the core's cloud flag, and the DMS entry
                    // below shows when either DMS or DMR is enabled.
                    if(hufpalcore.isEnableCLCloud())
                        settingButton.setVisibility(View.VISIBLE);
                    else
                        settingButton.setVisibility(View.GONE);
                    settingButton = view.findViewById(R.id.AboutPageDMSSettingButton);
                    if(hufpalcore.isEnabledDMS() || hufpalcore.isEnabledDMR())
                        settingButton.setVisibility(View.VISIBLE);
                    else
                        settingButton.setVisibility(View.GONE);
                    // The notice icon is refreshed first, then the MoreItem badge kind is marked
                    // seen for this visit.
                    updateNewBadge();
                    BadgeNotifier badgenotifier = App.getBadgeNotifier();
                    if(badgenotifier != null)
                        badgenotifier.tracker.markSeen(BadgeItem.Kind.MoreItem);
                }
            }
        }
    }

    @Override
    public int getBGDrawable()
    {
        return R.drawable.medialocation_bg;
    }

    @Override
    public void onNewBadgeAdded()
    {
        // The icon change is posted to the UI thread because it touches the view; this path only
        // sets the new-notice icon, while updateNewBadge() chooses between both icons.
        mHufHost.runOnUiThread(new Runnable() {
            @Override
            public final void run()
            {
                View view = getRootView();
                if(view != null)
                {
                    ImageView imageview = (ImageView)view.findViewById(R.id.AboutPageNoticeButtonIcon);
                    if(imageview != null)
                    {
                        Log.i(TAG, "AboutController onNewBadgeAdded");
                        imageview.setImageResource(R.drawable.ico_notice_new);
                    }
                }
            }
        });
    }

    @Override
    public void release()
    {
        super.release();
        // Releases and drops the cloud client, then unsubscribes from badges to match the
        // subscription made in the constructor.
        if(cloudManager != null)
        {
            cloudManager.release();
            cloudManager = null;
        }
        BadgeNotifier badgenotifier = App.getBadgeNotifier();
        if(badgenotifier != null)
            badgenotifier.removeListener(this);
    }

    @Override
    public void updateNewBadge()
    {
        // Picks the new-notice icon while BadgeUtils reports a new NoticeItem and the plain icon
        // otherwise; does nothing without a root view.
        View view = getRootView();
        if(view != null)
            if(BadgeUtils.hasNew(BadgeItem.Kind.NoticeItem))
                ((ImageView)view.findViewById(R.id.AboutPageNoticeButtonIcon)).setImageResource(R.drawable.ico_notice_new);
            else
                ((ImageView)view.findViewById(R.id.AboutPageNoticeButtonIcon)).setImageResource(R.drawable.ico_notice);
    }

}
