/*
 * A WebView subclass that passes touch input to a GestureDetector and reports gesture progress and
 * view size changes to page script through the host's CallJSFunction under "HUFPALNATIVECALLBACK".
 * On construction it reaches into WebView internals by reflection and nulls the scroll and zoom
 * filter fields, choosing the field path by SDK level. Script URLs given to loadUrl are sent as a
 * message straight to the internal WebViewCore. The reflective handles for that are looked up once
 * and cached in fields, and any reflective failure falls back to the normal loadUrl.
 */
package com.torletro.huf4android;

import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

class WebRuntime extends WebView implements IGestureCallback
{
    public final static String DEBUG_TAG = "WebRuntime";
    protected final static String JAVASCRIPT_STRING = "javascript:";

    private HufHost mHufHost;
    /**
     * Set when a gesture starts and cleared when it ends. While it is true, onTouchEvent gives
     * events only to the detector and not to the WebView.
     */
    private boolean isGestureDetected = false;

    /**
     * Reflective handles cached by loadUrl_hack on first use; the constructor also fills
     * mProvider4Core on Jelly Bean and later. If any of the four handles checked in loadUrl_hack
     * is null, the whole lookup runs again.
     */
    protected Object mProvider4Core = null;
    protected Object mCore4loadUrl = null;
    protected Constructor<?> mGetUrlDataCtor = null;
    protected Field mFieldUrl4loadUrl = null;
    protected Class<?> mClazzWebViewCore4loadUrl = null;
    protected Method mMtdSendMessage = null;

    private GestureDetector mGestureDetector;

    public WebRuntime(HufHost host)
    {
        super(host);

        /* Initialize */
        mHufHost = host;
        // The detector gets this view as its callback, so the gesture methods below are driven by
        // updateMotion calls from onTouchEvent.
        mGestureDetector = new GestureDetector(this);

        /* Disable ScrollFilter */
        Log.w(DEBUG_TAG, "Applying \"Disable ScrollFilter Hack\"");
        // The filter field sits in a different place on each level: on Jelly Bean and later in the
        // provider object behind mProvider, on Honeycomb directly on WebView, and before that on
        // the WebViewCore object. Setting it to null is the whole change.
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                Field pf = WebView.class.getDeclaredField("mProvider");
                pf.setAccessible(true);
                mProvider4Core = pf.get(this);
                Field scrollFilterField = mProvider4Core.getClass().getDeclaredField("mScrollFilter");
                scrollFilterField.setAccessible(true);
                scrollFilterField.set(mProvider4Core, null);
            }
            else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                Field scrollFilterField = WebView.class.getDeclaredField("mScrollFilter");
                scrollFilterField.setAccessible(true);
                scrollFilterField.set(this, null);
            }
            else
            {
                Field webViewCoreField = WebView.class.getDeclaredField("mWebViewCore");
                webViewCoreField.setAccessible(true);
                Object webViewCore = webViewCoreField.get(this);
                Field scrollFilterField = webViewCore.getClass().getDeclaredField("mScrollFilter");
                scrollFilterField.setAccessible(true);
                scrollFilterField.set(webViewCore, null);
            }
        }
        catch (Exception e)
        {
            // A failure only prints the stack trace; the view is still built, with the filter left
            // as it was.
            e.printStackTrace();
        }

        /* Disable ZoomFilter */
        Log.w(DEBUG_TAG, "Applying \"Disable ZoomFilter Hack\"");
        // The zoom filter uses one layout for Honeycomb and later and the WebViewCore otherwise.
        // It has its own try block, so a failure here does not affect the scroll filter change
        // above.
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                Field zoomFilterField = WebView.class.getDeclaredField("mZoomFilter");
                zoomFilterField.setAccessible(true);
                zoomFilterField.set(this, null);
            }
            else
            {
                Field webViewCoreField = WebView.class.getDeclaredField("mWebViewCore");
                webViewCoreField.setAccessible(true);
                Object webViewCore = webViewCoreField.get(this);
                Field zoomFilterField = webViewCore.getClass().getDeclaredField("mZoomFilter");
                zoomFilterField.setAccessible(true);
                zoomFilterField.set(webViewCore, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /* Gesture Callbacks */

    @Override
    public void fingerTrace(float x1, float y1, float x2, float y2)
    {

    }

    @Override
    public void detectMove(float x, float y)
    {

    }

    @Override
    public void detectZoom(int type, float scaleFactor)
    {

    }

    @Override
    public void detectRotate(int type, float direction)
    {

    }

    @Override
    public void detectFingerDown(float x, float y)
    {

    }

    @Override
    public void detectFingerUp(float x, float y)
    {

    }

    @Override
    public void detectGesture(int status, float scaleDiff, float degreeDiff, float oriMidX, float oriMidY) {

        String gestureStatus = "";

        // Maps the detector status to the event name sent to script. Any status other than start
        // and change is reported as "gestureend" and clears the flag.
        switch (status) {
            case GestureDetector.GESTURE_START:
                gestureStatus = "gesturestart";
                isGestureDetected = true;
                break;

            case GestureDetector.GESTURE_CHANGE:
                gestureStatus = "gesturechange";
                break;

            case GestureDetector.GESTURE_END:
                isGestureDetected = false;
            default:
                gestureStatus = "gestureend";
                isGestureDetected = false;
                break;
        }

        // The values go in this order: callback name, status, scale change, rotation change, then
        // the original midpoint x and y, each turned into text with Float.toString.
        String params[]= new String[6];
        params[0] = "_onGesture";
        params[1] = gestureStatus;
        params[2] = Float.toString(scaleDiff);
        params[3] = Float.toString(degreeDiff);
        params[4] = Float.toString(oriMidX);
        params[5] = Float.toString(oriMidY);

        mHufHost.CallJSFunction("HUFPALNATIVECALLBACK", params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        mGestureDetector.updateMotion(ev);
        // While a gesture runs, the event still reaches the detector above but is kept from
        // WebView's own handling by returning false.
        if (isGestureDetected == true)
            return false;

        return super.onTouchEvent(ev);
    }

    /* WebView Event Callback */

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh)
    {
        super.onSizeChanged(w, h, ow, oh);
        // Sends the new width and height in pixels after the superclass has handled the change,
        // for example "_onSizeChanged", "720", "1280".
        String params[] = new String[3];
        params[0] = "_onSizeChanged";
        params[1] = String.valueOf(w);
        params[2] = String.valueOf(h);

        mHufHost.CallJSFunction("HUFPALNATIVECALLBACK", params);
    }

    public void loadUrl_hack(String url)
    {
        try
        {
            // Runs the lookup when any cached handle is missing, so normally only on the first
            // script URL.
            if (mCore4loadUrl == null ||
                mClazzWebViewCore4loadUrl == null ||
                mGetUrlDataCtor == null ||
                mFieldUrl4loadUrl == null)
            {
                Log.w(DEBUG_TAG, "Applying \"loadUrl Hack\"");

                // Finds the WebViewCore instance. On Jelly Bean and later it hangs off the
                // mProvider object; before that it is a field of WebView.
                Class<?> clazzWebView = this.getClass().getSuperclass();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    Field pf = clazzWebView.getDeclaredField("mProvider");
                    pf.setAccessible(true);
                    mProvider4Core = pf.get(this);
                    Field f = mProvider4Core.getClass().getDeclaredField("mWebViewCore");
                    f.setAccessible(true);
                    mCore4loadUrl = f.get(mProvider4Core);
                }
                else
                {
                    Field f = clazzWebView.getDeclaredField("mWebViewCore");
                    f.setAccessible(true);
                    mCore4loadUrl = f.get(this);
                }
                mClazzWebViewCore4loadUrl = mCore4loadUrl.getClass();

                // Searches the core's nested classes for one whose simple name is GetUrlData. If
                // none matches, clazzGetUrlData stays null, the next line throws, and the catch
                // falls back to the plain loadUrl.
                Class<?>[] clazz = mClazzWebViewCore4loadUrl.getDeclaredClasses();
                Class<?> clazzGetUrlData = null;
                for (int i = 0; i < clazz.length; ++i)
                {
                    if ("GetUrlData".equals(clazz[i].getSimpleName()))
                    {
                        clazzGetUrlData = clazz[i];
                        break;
                    }
                }

                // The first declared constructor is used with no arguments below. If it needs
                // arguments, newInstance throws and the catch takes the fallback path.
                Constructor<?> ctors[] =
                    clazzGetUrlData.getDeclaredConstructors();
                ctors[0].setAccessible(true);
                mGetUrlDataCtor = ctors[0];
                mFieldUrl4loadUrl = clazzGetUrlData.getDeclaredField("mUrl");
                mFieldUrl4loadUrl.setAccessible(true);
            }

            Object arg = mGetUrlDataCtor.newInstance();
            mFieldUrl4loadUrl.set(arg, url);

            // sendMessage is cached on its own, after the GetUrlData handles are in place.
            if (mMtdSendMessage == null)
            {
                mMtdSendMessage = mClazzWebViewCore4loadUrl.getDeclaredMethod(
                    "sendMessage", int.class, Object.class);
                mMtdSendMessage.setAccessible(true);
            }

            // Posts the GetUrlData object, with its url set, to the core under message code 100.
            mMtdSendMessage.invoke(mCore4loadUrl, 100, arg);
        }
        catch (Exception e)
        {
            // Any exception, including a NullPointerException from a missing field, ends here and
            // loads the same url through WebView's own loadUrl.
            e.printStackTrace();
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url)
    {
        // Only URLs starting with "javascript:" take the message path; all others go straight to
        // WebView.loadUrl.
        if (url.startsWith(JAVASCRIPT_STRING))
        {
            /* Run scripts through the WebViewCore message */
            loadUrl_hack(url);
        }
        else
            super.loadUrl(url);
    };

}
