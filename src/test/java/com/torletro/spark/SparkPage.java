package com.torletro.spark;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.MainPage;
import com.torletro.huf4android.VideoPipeController;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.cache.MVPContentObserver;
import com.torletro.spark.powercinema.kernel.DeviceBrowsePlugin;
import com.torletro.wonton.PipeManager;

import org.json.JSONArray;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MainPage started as the launcher does, over a fake MediaStore on mounted storage; the test calls
 * the plug-ins through the host's bridge as the page does, and reads the calls the page received.
 */
public class SparkPage extends ExternalResource {
	public FakeMediaProvider media;
	public ActivityController<MainPage> controller;
	public MainPage page;
	private HufHost.HufBridge bridge;
	private final java.util.Set<Integer> taken = new java.util.HashSet<Integer>();

	@Override
	protected void before() {
		newProcess();
		System.setProperty("torletro.host.address", "127.0.0.1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		controller = Robolectric.buildActivity(MainPage.class).setup();
		page = controller.get();
		WebView view = (WebView) ((ViewGroup) page.findViewById(R.id.webViewContainer)).getChildAt(0);
		bridge = (HufHost.HufBridge) shadowOf(view).getJavascriptInterface(HufHost.BRIDGE_NAME);
		RecordingWebView.scripts.clear();
	}

	/**
	 * Robolectric keeps the program's static fields from test to test in one JVM, where a device
	 * starts each run in a new process: the library started by earlier tests is forgotten.
	 */
	public static void newProcess() {
		try {
			Field count = DeviceBrowsePlugin.class.getDeclaredField("mReferenceCount");
			count.setAccessible(true);
			((AtomicInteger) count.get(null)).set(0);
			Field observer = MVPContentObserver.class.getDeclaredField("sInstance");
			observer.setAccessible(true);
			observer.set(null, null);
			new VideoPipeController().setVideoPipeId("-1");
			Field pipes = PipeManager.class.getDeclaredField("sPipes");
			pipes.setAccessible(true);
			((Map<?, ?>) pipes.get(null)).clear();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** name.method(args...) through HUFBRIDGE.callNative, as the page calls it. */
	public String call(String name, String method, Object... args) {
		return bridge.callNative(name, method, new JSONArray(Arrays.asList(args)).toString());
	}

	/** Adds a row to content://media/external/<table> and returns its id. */
	public long add(String table, Object... columnsAndValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2)
			v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		Uri uri = page.getContentResolver().insert(Uri.parse("content://media/external/" + table), v);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/**
	 * Runs the main looper until the page has received a call of func not taken before (within
	 * 10 s), and returns its arguments.
	 */
	public JSONArray await(String func) throws Exception {
		String head = "try { " + func + "(";
		List<String> scripts = RecordingWebView.scripts;
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			for (int i = 0; i < scripts.size(); i++) {
				if (scripts.get(i).startsWith(head) && taken.add(i)) {
					String js = scripts.get(i);
					return new JSONArray("[" + js.substring(head.length(), js.lastIndexOf("); } catch")) + "]");
				}
			}
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			if (looper.isIdle())
				Thread.sleep(5);
			else
				looper.runOneTask();
		}
		throw new AssertionError("no call of " + func + " in " + scripts);
	}

	/** The first argument of the next call of func, as JSON. */
	public org.json.JSONObject awaitJSON(String func) throws Exception {
		return new org.json.JSONObject(await(func).getString(0));
	}

	@Override
	protected void after() {
		controller.pause().stop().destroy();
		System.clearProperty("robolectric.validateReceiverExportFlags");
	}

	/** The app closed and launched again. */
	public void restart() {
		after();
		before();
	}
}
