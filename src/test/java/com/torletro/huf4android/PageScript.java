package com.torletro.huf4android;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.FakeMediaProvider;
import com.torletro.spark.SparkPage;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowWebView;

import java.util.LinkedList;
import java.util.List;

/**
 * The page's own script (MainPage.html and its js/*.js) run in Rhino (HostScript) as the web view
 * would run it, against the real MainPage. A test class that uses it declares
 * {@code @Config(shadows = PageScript.Web.class)}.
 */
class PageScript extends PageHost {
	/** Hands the scripts the host evaluates to the running page. */
	@Implements(WebView.class)
	public static class Web extends ShadowWebView {
		@RealObject
		private WebView real;

		@Override
		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			super.evaluateJavascript(script, callback);
			HostScript page = HostScript.pages.get(real);
			if (page != null)
				page.evaluate(script);
		}
	}

	/** Starts MainPage and loads its page: the scripts in order, then the load event. */
	private final HostScript script = new HostScript(page, bridge, "MainPage.html");
	/** What the page's console.log printed. */
	final List<String> log = script.log;
	/** Answers for the page's window.prompt, in turn; null (cancel) when none is left. */
	final LinkedList<String> prompts = script.prompts;

	PageScript() throws Exception {
	}

	/**
	 * Before the page starts: this device's videos, each {title, bucket id, bucket name} with its
	 * file in dir, on mounted storage, their thumbnails solid green; earlier tests' library is forgotten.
	 */
	static void videos(TemporaryFolder dir, String[]... videos) throws Exception {
		SparkPage.newProcess();
		System.setProperty("torletro.host.address", "127.0.0.1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(0xFF00FF00);
		ShadowMediaStore.setStubBitmapForThumbnails(thumb);
		FakeMediaProvider media = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		for (String[] v : videos) {
			ContentValues c = new ContentValues();
			c.put("title", v[0]);
			c.put("_data", dir.newFile(v[0] + ".mp4").getAbsolutePath());
			c.put("mime_type", "video/mp4");
			c.put("bucket_id", v[1]);
			c.put("bucket_display_name", v[2]);
			c.put("duration", "1000");
			media.insert(Uri.parse("content://media/external/video/media"), c);
		}
	}

	/** Waits until the video page shows its items (its message gone); returns its root. */
	View awaitVideoPage() throws Exception {
		assertTrue(await(() -> {
			settle();
			View r = page.findViewById(R.id.RootVideoBrowser);
			return r.isShown() && r.findViewById(R.id.browserTextViewRoot).getVisibility() == View.GONE;
		}));
		return page.findViewById(R.id.RootVideoBrowser);
	}

	/** Runs js in the page as the test's own step and settles the page; returns its value as text. */
	String run(String js) {
		return script.run(js);
	}

	/** Calls the page's function (e.g. "huf.HomeController.photoBtnClicked") with JSON-able arguments. */
	String callJS(String func, Object... args) {
		return script.callJS(func, args);
	}

	/** Moves the page's clock on, firing the timers due, and settles the page. */
	void advance(long ms) {
		script.advance(ms);
	}

	/** Runs the main thread's queued work and the scripts it hands the page until both are done. */
	void settle() {
		script.settle();
	}

	@Override
	void close() {
		super.close();
		script.close();
	}
}
