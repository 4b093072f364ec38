package com.torletro.huf4android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torletro.huf.IHufJS;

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
		mWebRuntime = new WebRuntime(this);
		mWebRuntime.getSettings().setJavaScriptEnabled(true);
		mWebRuntime.addJavascriptInterface(new HufBridge(), BRIDGE_NAME);
		mHufPalCore = new HufPalCore(this);
		RegisterNativeObjects(this);
		LoadPage(mWebRuntime);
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

	private android.content.BroadcastReceiver mRingerModeReceiver = null;

	/** Tells the receiver when the ringer mode changes (the browser pages' player volume); one at a time. */
	public void regRingerModeChangedReceiver(android.content.BroadcastReceiver receiver)
	{
		unregRingerModeChangedReceiver();
		mRingerModeReceiver = receiver;
		registerReceiver(receiver, new android.content.IntentFilter(android.media.AudioManager.RINGER_MODE_CHANGED_ACTION));
	}

	public void unregRingerModeChangedReceiver()
	{
		if (mRingerModeReceiver != null)
			unregisterReceiver(mRingerModeReceiver);
		mRingerModeReceiver = null;
	}
}
