package com.torletro.huf4android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torletro.huf.IHufJS;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.util.permission.Permission;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.widget.KeyboardManager;
import com.torletro.widget.PlaybackController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Hosts the page: holds the web view, the table of native objects the page's script calls by
 * name, and the calls from Java into the page.
 */
public class HufHost extends Activity implements IHufJS
{
	private static final String TAG = "HufHost";
	/** The name under which the page's script reaches the bridge. */
	public static final String BRIDGE_NAME = "HUFBRIDGE";

	protected WebRuntime mWebRuntime = null;
	protected String mPageParam = "";
	/** The UI thread's handler; the page's runnables post to it. */
	public final Handler mHandler = new Handler();
	protected AudioManager mAudioManager = null;
	protected KeyboardManager mKeyboardManager = null;
	/** Posted when the settings screen a permission dialog opened (request 109) returns. */
	protected Runnable mActivityResultHandler = null;
	private BroadcastReceiver mRingerModeReceiver = null;
	/** Tells the host that the headphones were pulled out. */
	private final BroadcastReceiver mNoisyAudioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onHeadsetChanged();
		}
	};
	private HufPalCore mHufPalCore = null;
	private final HashMap<String, Object> mObjTable = new HashMap<String, Object>();
	private final LinkedList<String> mJSCalls = new LinkedList<String>();
	/** The files checked on the browser pages, so that their views check them again when they come back. */
	private final ArrayList<String> mCheckedFilePaths = new ArrayList<String>();

	/**
	 * Creates the web view (the concrete activity places it), registers the native objects and
	 * loads the page.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mWebRuntime = new WebRuntime(this);
		mWebRuntime.getSettings().setJavaScriptEnabled(true);
		mWebRuntime.addJavascriptInterface(new HufBridge(), BRIDGE_NAME);
		// A host that names its layout gets it with the web view in its webViewContainer.
		if (getContentViewId() != 0) {
			setContentView(getContentViewId());
			((ViewGroup) findViewById(R.id.webViewContainer)).addView(mWebRuntime,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		mHufPalCore = new HufPalCore(this);
		RegisterNativeObjects(this);
		registerExtraJavascriptInterface();
		LoadPage(mWebRuntime);
	}

	@Override
	protected void onDestroy()
	{
		release();
		super.onDestroy();
	}

	/** The activity's layout, holding a webViewContainer; 0 when the activity places the web view itself. */
	protected int getContentViewId()
	{
		return 0;
	}

	/** The page LoadPage loads; null for none. */
	protected String getWebPageUrl()
	{
		return null;
	}

	/** Registers the objects of this host's own page, after RegisterNativeObjects. */
	protected void registerExtraJavascriptInterface()
	{
	}

	/** Frees the host's own objects when the activity ends. */
	public void release()
	{
	}

	/** Called after a volume key. */
	protected void onVolumeChanged()
	{
	}

	/** Called when the audio becomes noisy: the headphones were pulled out. */
	protected void onHeadsetChanged()
	{
	}

	/** The player that the media keys steer; null for none. */
	public PlaybackController getCurrentController()
	{
		return null;
	}

	/** Whether the host shows its debugging information. */
	protected boolean isDebugMode()
	{
		return App.isDebugMode();
	}

	/** The receiver that calls onHeadsetChanged; the host registers it while it is shown. */
	protected BroadcastReceiver getNoisyAudioReceiver()
	{
		return mNoisyAudioReceiver;
	}

	/** Keeps receiver registered for ringer mode changes until unregRingerModeChangedReceiver. */
	public void regRingerModeChangedReceiver(BroadcastReceiver receiver)
	{
		unregRingerModeChangedReceiver();
		mRingerModeReceiver = receiver;
		registerReceiver(receiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
	}

	public void unregRingerModeChangedReceiver()
	{
		if (mRingerModeReceiver != null) {
			unregisterReceiver(mRingerModeReceiver);
			mRingerModeReceiver = null;
		}
	}

	public void setOnActivityResultListener(Runnable handler)
	{
		mActivityResultHandler = handler;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 109 && mActivityResultHandler != null)
			mHandler.post(mActivityResultHandler);
	}

	/**
	 * Asks the user to grant permission in the app's settings (request 109, whose result posts
	 * mActivityResultHandler); onCancel runs when the user declines.
	 */
	public void showGoToSettingsDialog(Permission permission, final Runnable onCancel)
	{
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.permission_go_to_settings))
				.setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", getPackageName(), null)), 109);
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onCancel.run();
					}
				})
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	/** Volume keys tell the host after the system has handled them; media keys go to the player. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		PlaybackController controller = getCurrentController();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			boolean handled = super.onKeyDown(keyCode, event);
			onVolumeChanged();
			return handled;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			if (controller == null)
				break;
			controller.onMediaKeyPrevious();
			return true;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			if (controller == null)
				break;
			controller.onMediaKeyNext();
			return true;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			if (controller == null)
				break;
			controller.onMediaKeyPlayPause();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Registers the page's native objects through hufJS.addJavascriptInterface. */
	protected void RegisterNativeObjects(IHufJS hufJS)
	{
		hufJS.addJavascriptInterface(new PipeController(), "HUFPIPECONTROLLER");
		hufJS.addJavascriptInterface(mHufPalCore, "HUFPALCORE");
	}

	public HufPalCore getHufPalCore()
	{
		return mHufPalCore;
	}

	/** The index of the file among the checked ones; -1 when it is not checked. */
	public int getIndexOfCheckedFilePath(String path)
	{
		synchronized (mCheckedFilePaths) {
			return mCheckedFilePaths.indexOf(path);
		}
	}

	public void setCheckedFilePath(String path, boolean checked)
	{
		synchronized (mCheckedFilePaths) {
			mCheckedFilePaths.remove(path);
			if (checked && path != null)
				mCheckedFilePaths.add(path);
		}
	}

	protected void LoadPage(WebView webview)
	{
		if (getWebPageUrl() != null)
			webview.loadUrl(getWebPageUrl());
	}

	/** A parameter for the page, which it reads through the bridge's getPageParam. */
	public void setPageParam(String param)
	{
		mPageParam = param;
	}

	public Object getJavaScriptInterface(String name)
	{
		synchronized (mObjTable) {
			return mObjTable.get(name);
		}
	}

	@Override
	public void addJavascriptInterface(Object obj, String name)
	{
		synchronized (mObjTable) {
			mObjTable.put(name, obj);
		}
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

	@Override
	public void CallJSFunction(String func, String[] params)
	{
		final String code = buildJSCall(func, params);
		if (code == null)
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				evaluate(code);
			}
		});
	}

	public static void callJSFunction(HufHost host, String func, String[] params)
	{
		host.CallJSFunction(func, params);
	}

	public static void runOnUiThread(HufHost host, Runnable r)
	{
		host.runOnUiThread(r);
	}

	@Override
	public void AddJSFunction(String func, String[] params)
	{
		queueJSCall(buildJSCall(func, params), false);
	}

	@Override
	public void InsertJSFunction(String func, String[] params)
	{
		queueJSCall(buildJSCall(func, params), true);
	}

	private void queueJSCall(String code, boolean atFront)
	{
		if (code == null)
			return;
		synchronized (mJSCalls) {
			if (atFront)
				mJSCalls.addFirst(code);
			else
				mJSCalls.addLast(code);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				String next;
				while (true) {
					synchronized (mJSCalls) {
						next = mJSCalls.poll();
					}
					if (next == null)
						break;
					evaluate(next);
				}
			}
		});
	}

	private void evaluate(String code)
	{
		if (mWebRuntime != null)
			mWebRuntime.evaluateJavascript(code, null);
	}

	/** func(p1, p2, ...) guarded as the page's other calls are; null when there is no function. */
	static String buildJSCall(String func, String[] params)
	{
		if (func == null) {
			Log.w(TAG, "CallJSFunction without a function name");
			return null;
		}
		StringBuilder sb = new StringBuilder("try { ").append(func).append("(");
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				if (i > 0)
					sb.append(",");
				sb.append(params[i] == null ? "null" : JSONObject.quote(params[i]));
			}
		}
		return sb.append("); } catch(e) { console.log(e); }").toString();
	}

	/**
	 * Calls a registered object's public method by name. argsJSON is a JSON array whose values
	 * are converted to the method's parameter types. Returns the result as a string ("" for none),
	 * or null when the object, the method or a fitting set of arguments is not found, or the
	 * method throws.
	 */
	public String invokeNative(String objName, String funcName, String argsJSON)
	{
		Object obj = getJavaScriptInterface(objName);
		if (obj == null || funcName == null) {
			Log.e(TAG, "callNative: no object " + objName);
			return null;
		}
		JSONArray args;
		try {
			args = new JSONArray(argsJSON == null || argsJSON.length() == 0 ? "[]" : argsJSON);
		} catch (Exception e) {
			Log.e(TAG, "callNative: bad arguments " + argsJSON);
			return null;
		}
		for (Method m : obj.getClass().getMethods()) {
			if (!m.getName().equals(funcName) || m.getParameterTypes().length != args.length())
				continue;
			Object[] values = convertArgs(m.getParameterTypes(), args);
			if (values == null)
				continue;
			try {
				Object ret = m.invoke(obj, values);
				return ret == null ? "" : String.valueOf(ret);
			} catch (InvocationTargetException e) {
				Log.e(TAG, "callNative: " + objName + "." + funcName + " threw", e.getCause());
				return null;
			} catch (IllegalAccessException e) {
				return null;
			}
		}
		Log.e(TAG, "callNative: no method " + objName + "." + funcName + " for " + argsJSON);
		return null;
	}

	private static Object[] convertArgs(Class<?>[] types, JSONArray args)
	{
		Object[] values = new Object[types.length];
		try {
			for (int i = 0; i < types.length; i++) {
				Object v = args.get(i);
				Class<?> t = types[i];
				if (v == JSONObject.NULL) {
					if (t.isPrimitive())
						return null;
					values[i] = null;
				} else if (t == String.class) {
					values[i] = String.valueOf(v);
				} else if (t == int.class || t == Integer.class) {
					// A fraction never goes to an integer parameter: an overload for it is chosen.
					values[i] = Integer.parseInt(v.toString());
				} else if (t == long.class || t == Long.class) {
					values[i] = Long.parseLong(v.toString());
				} else if (t == float.class || t == Float.class) {
					values[i] = v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(v.toString());
				} else if (t == double.class || t == Double.class) {
					values[i] = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
				} else if (t == boolean.class || t == Boolean.class) {
					if (v instanceof Boolean)
						values[i] = v;
					else if ("true".equals(v.toString()) || "false".equals(v.toString()))
						values[i] = Boolean.valueOf(v.toString());
					else
						return null;
				} else if (t == String[].class && v instanceof JSONArray) {
					JSONArray a = (JSONArray) v;
					String[] s = new String[a.length()];
					for (int j = 0; j < s.length; j++)
						s[j] = a.isNull(j) ? null : String.valueOf(a.get(j));
					values[i] = s;
				} else if (t.isInstance(v)) {
					values[i] = v;
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return values;
	}

	/** The one object the web view exposes: the page reaches every native object through it. */
	public class HufBridge
	{
		@JavascriptInterface
		public String callNative(String objName, String funcName, String argsJSON)
		{
			return invokeNative(objName, funcName, argsJSON);
		}

		/** The registered names with their public methods, from which the page makes its proxies. */
		@JavascriptInterface
		public String loadPlugins()
		{
			JSONObject plugins = new JSONObject();
			synchronized (mObjTable) {
				try {
					for (String name : mObjTable.keySet()) {
						JSONArray methods = new JSONArray();
						for (Method m : mObjTable.get(name).getClass().getMethods())
							if (m.getDeclaringClass() != Object.class)
								methods.put(m.getName());
						plugins.put(name, methods);
					}
				} catch (Exception e) {
					Log.e(TAG, "loadPlugins", e);
				}
			}
			return plugins.toString();
		}

		@JavascriptInterface
		public String getPageParam()
		{
			return mPageParam;
		}
	}
}
