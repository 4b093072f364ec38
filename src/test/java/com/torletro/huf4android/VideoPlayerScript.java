package com.torletro.huf4android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.torletro.layout.VideoPlayerController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The video player started by its Intent, its page (VideoPlayer.html and its script) run by
 * HostScript. A test class that uses it declares {@code @Config(shadows = PageScript.Web.class)}.
 */
class VideoPlayerScript {
	final ActivityController<VideoPlayerController> activity;
	final VideoPlayerController page;
	final HufHost.HufBridge bridge;
	final HostScript script;

	/** Views the video as the system's ACTION_VIEW Intent does. */
	VideoPlayerScript(File video) throws Exception {
		this(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4"));
	}

	VideoPlayerScript(Intent intent) throws Exception {
		activity = Robolectric.buildActivity(VideoPlayerController.class, intent).setup();
		page = activity.get();
		bridge = (HufHost.HufBridge) shadowOf((WebView) page.mWebRuntime).getJavascriptInterface(HufHost.BRIDGE_NAME);
		script = new HostScript(page, bridge, "VideoPlayer.html");
	}

	/** The page's HUFBRIDGE.callNative(name, method, argsJSON), settled. */
	String bridgeCall(String name, String method, String argsJSON) {
		String ret = bridge.callNative(name, method, argsJSON);
		settle();
		return ret;
	}

	String run(String js) {
		return script.run(js);
	}

	void settle() {
		script.settle();
	}

	/** Moves the main looper's clock and the page's on by ms. */
	void advance(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		script.advance(ms);
	}

	/** Waits (at most 5 s) for the player's threads until the condition holds, settling the page. */
	boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			settle();
			if (condition.call())
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	void click(int id) {
		page.findViewById(id).performClick();
		settle();
	}

	boolean shown(int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void close() {
		if (!page.isDestroyed())
			activity.pause().stop().destroy();
		script.close();
	}
}
