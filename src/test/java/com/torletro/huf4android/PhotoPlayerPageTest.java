package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpServer;
import com.torletro.layout.PageController;
import com.torletro.powerdvd.PDA111031_02.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PhotoPlayerPageTest {
	private final PageHost host = new PageHost();
	private final PhotoPlayer player = (PhotoPlayer) host.page.getJavaScriptInterface("HUFPHOTOPLAYER");
	/** The surface's canvas (Robolectric's surface gives none): it keeps the last photo drawn. */
	private static class Screen extends Canvas {
		volatile Bitmap photo;
		volatile RectF where;
		volatile float degrees;
		Screen() {
			super(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		}
		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
			photo = bitmap;
			where = new RectF(dst);
		}
		@Override
		public void rotate(float degrees) {
			this.degrees = degrees;
		}
	}
	private final Screen screen = new Screen();
	private HttpServer server;

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
		host.close();
	}

	private File jpeg(int color, int w, int h) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		File f = File.createTempFile("photo", ".jpg");
		try (FileOutputStream os = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
		}
		return f;
	}

	/** Waits (bounded) for the JS call that the player's worker threads send. */
	private void await(String call) throws Exception {
		for (int i = 0; i < 200 && !call.equals(host.lastJS()); i++)
			Thread.sleep(25);
		assertEquals(call, host.lastJS());
	}

	/** The surface comes up: the system's callbacks, and a canvas that draws into screen. */
	private void surfaceReady() {
		SurfaceView view = (SurfaceView) player.mSurfaceView;
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(view.getHolder());
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 480);
		player.mSurfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> m.getName().equals("lockCanvas") ? screen : null);
	}


	@Test
	public void playerLoadsLocalAndRemotePhotosDrawsEnhancesAndSaves() throws Exception {
		File photo = jpeg(Color.rgb(40, 40, 40), 40, 30);
		host.call("HUFPHOTOPLAYER", "setupThreadPool", "[]");
		host.call("HUFPHOTOPLAYER", "loadThumbImage", "[\"" + photo + "\", \"0\"]");
		host.call("HUFPHOTOPLAYER", "loadImage", "[\"" + photo + "\", \"0\", false]");
		await("huf.pal.PhotoPlayer.onImgLoadComplete(\"0\",\"0\",\"false\")");
		assertEquals("true", host.call("HUFPHOTOPLAYER", "isImageComplete", "[\"0\"]"));

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final byte[] remote = Files.readAllBytes(jpeg(Color.WHITE, 30, 40).toPath());
		server.createContext("/remote.jpg", ex -> {
			ex.getResponseHeaders().add("Content-Type", "image/jpeg");
			ex.sendResponseHeaders(200, remote.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(remote);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.jpg";
		host.call("HUFPHOTOPLAYER", "loadImage", "[\"" + url + "\", \"1\", true]");
		await("huf.pal.PhotoPlayer.onImgLoadComplete(\"1\",\"0\",\"true\")");
		assertTrue(Integer.parseInt(host.call("HUFPHOTOPLAYER", "getImageHeight", "[\"1\"]"))
				> Integer.parseInt(host.call("HUFPHOTOPLAYER", "getImageWidth", "[\"1\"]")));

		surfaceReady();
		assertEquals("huf.pal.PhotoPlayer.onSurfaceChanged(\"320\",\"480\")", host.lastJS());
		String draw = "[\"0\", 1, 1, 0, 0, 0, false, false]";
		host.call("HUFPHOTOPLAYER", "beginRender", "[]");
		host.call("HUFPHOTOPLAYER", "clearCanvas", "[]");
		host.call("HUFPHOTOPLAYER", "drawImage", draw);
		host.call("HUFPHOTOPLAYER", "endRender", "[]");
		Bitmap loaded = screen.photo;
		assertEquals(new RectF(-160, -120, 160, 120), screen.where);

		host.call("HUFPHOTOPLAYER", "enhanceImage", "[\"0\", \"Brightness\"]");
		host.call("HUFPHOTOPLAYER", "beginRender", "[]");
		host.call("HUFPHOTOPLAYER", "drawImage", draw);
		host.call("HUFPHOTOPLAYER", "endRender", "[]");
		assertNotSame(loaded, screen.photo);
		assertEquals(loaded.getWidth(), screen.photo.getWidth());

		// A copy whose file can't be written is neither named nor reported; the change stays.
		File blocked = new File(photo.getPath() + ".tmp");
		assertTrue(blocked.mkdir());
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		host.call("HUFPHOTOPLAYER", "saveImage", "[\"0\", \"NEW_JPEG\"]");
		assertTrue(host.await(() -> Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> !before.contains(t) && "PhotoPlayer saveImage: Idle".equals(t.getName()))));
		assertTrue(blocked.delete());

		String copy = photo.getPath().replace(".jpg", "(1).jpg");
		host.call("HUFPHOTOPLAYER", "saveImage", "[\"0\", \"NEW_JPEG\"]");
		await("huf.pal.PhotoPlayer.onImgSaveComplete(" + JSONObject.quote(copy) + ")");
		assertTrue(new File(copy).length() > 0);

		host.call("HUFPHOTOPLAYER", "enhanceImage", "[\"0\", \"Contrast\"]");
		host.call("HUFPHOTOPLAYER", "enhanceImage", "[\"0\", \"Lighting\"]");
		host.call("HUFPHOTOPLAYER", "saveImage", "[\"0\", \"REPLACE\"]");
		await("huf.pal.PhotoPlayer.onImgSaveComplete(" + JSONObject.quote(photo.getPath()) + ")");
		assertTrue(Color.green(android.graphics.BitmapFactory.decodeFile(photo.getPath()).getPixel(20, 15)) > 60);
		assertNull(host.call("HUFPHOTOPLAYER", "enhanceImage", "[\"9\", \"FixAll\"]"));
	}

	private View ui;

	private PageController page;

	/** Whether the draw timer still draws frames; touches that begin meanwhile are ignored. */
	private boolean drawing() throws Exception {
		java.lang.reflect.Field f = page.getClass().getDeclaredField("mIsIntervalDraw");
		f.setAccessible(true);
		return (Boolean) f.get(page);
	}

	/** Waits (bounded) for the draw timer's frame, then for its last tick. */
	private void waitFor(java.util.function.BooleanSupplier drawn) throws Exception {
		for (int i = 0; i < 200 && !(drawn.getAsBoolean() && !drawing()); i++)
			Thread.sleep(25);
		assertTrue(screen.where + " " + screen.degrees + " " + host.lastJS(), drawn.getAsBoolean() && !drawing());
	}

	private String touch(int action, float x, float y) {
		ui.findViewById(R.id.photoPlayerUI).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		return host.lastJS();
	}

	/** Two fingers from x0 +- d0 to x0 +- d1 (the hidden FloatMath measures them). */
	private void pinch(float d0, float d1) {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[0].id = 0;
		ids[1].id = 1;
		View v = ui.findViewById(R.id.photoPlayerUI);
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			float d = i < 2 ? d0 : d1;
			MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			at[0].x = 160 - d;
			at[1].x = 160 + d;
			at[0].y = at[1].y = 240;
			int n = i == 0 || i == 4 ? 1 : 2;
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	/** One finger drags, then a second comes down and both hold still: no zoom. */
	@Test
	public void aPinchAfterADragMeasuresFromWhereTheFingersThenWere() {
		final float[] scale = {0};
		GestureDetector detector = new GestureDetector((IGestureCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IGestureCallback.class}, (p, m, a) -> {
					if (m.getName().equals("detectGesture") && (Integer) a[0] == GestureDetector.GESTURE_END)
						scale[0] = (Float) a[1];
					return null;
				}));
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[0].id = 0;
		ids[1].id = 1;
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN | second,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second};
		float[] first = {60, 160, 160, 160, 160};
		for (int i = 0; i < actions.length; i++) {
			MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			at[0].x = first[i];
			at[1].x = 260;
			at[0].y = at[1].y = 240;
			detector.updateMotion(MotionEvent.obtain(0, 0, actions[i], i < 2 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		assertEquals(1, scale[0], 0.01);
	}

	private String tap(int id) {
		ui.findViewById(id).performClick();
		return host.lastJS();
	}

	@Test
	public void pageSendsClicksAndTurnsRotatesZoomsThePhoto() throws Exception {
		File photo = jpeg(Color.GRAY, 40, 30);
		host.call("HUFPHOTOPLAYER", "setupThreadPool", "[]");
		host.call("HUFPHOTOPLAYER", "loadImage", "[\"" + photo + "\", \"0\", true]");
		await("huf.pal.PhotoPlayer.onImgLoadComplete(\"0\",\"0\",\"true\")");
		surfaceReady();
		page = host.show("HUFPHOTOPLAYERCONTROLLER", "PhotoPlayerController", R.id.viewPhotoPlayer);
		View root = host.page.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 480);
		ui = shadowOf(host.page.getApplication()).getLatestPopupWindow().getContentView();

		String js = "huf.PhotoPlayerController.";
		assertEquals(js + "onBackButtonClick()", tap(R.id.TopBackButton));
		assertEquals(js + "onPreviousButtonClick()", tap(R.id.btnPrevious));
		assertEquals(js + "onNextButtonClick()", tap(R.id.btnNext));
		assertEquals(js + "onPlayPauseButtonClick()", tap(R.id.btnPlayPause));
		assertEquals(js + "onMagicButtonClick()", tap(R.id.btnMagic));
		host.call("HUFPHOTOPLAYERCONTROLLER", "setPlayPauseButton", "[\"Play\"]");
		assertEquals(R.drawable.state_controller_pause, shadowOf(((ImageButton) ui.findViewById(R.id.btnPlayPause)).getDrawable()).getCreatedFromResId());

		host.call("HUFPHOTOPLAYERCONTROLLER", "enablePhotoEnhanceSaveButton", "[true]");
		host.call("HUFPHOTOPLAYERCONTROLLER", "showHidePhotoEnhancePopup", "[true]");
		assertEquals("true", host.call("HUFPHOTOPLAYERCONTROLLER", "isPhotoEhancePopupShowed", "[]"));
		View enhance = shadowOf(host.page.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(enhance.findViewById(R.id.btnSave).isEnabled());
		assertFalse(enhance.findViewById(R.id.btnSaveAs).isEnabled());
		int[] buttons = {R.id.btnAutoFix, R.id.btnAutoLighting, R.id.btnAutoContrast, R.id.btnAutoBalance, R.id.btnReset, R.id.btnSave, R.id.btnSaveAs};
		String[] calls = {"AutoFix", "AutoLighting", "AutoContrast", "AutoBalance", "Reset", "Save", "SaveAs"};
		for (int i = 0; i < buttons.length; i++) {
			enhance.findViewById(buttons[i]).performClick();
			assertEquals(js + "on" + calls[i] + "ButtonClick()", host.lastJS());
		}
		host.call("HUFPHOTOPLAYERCONTROLLER", "showHidePhotoEnhancePopup", "[false]");
		assertEquals(js + "onPhotoEhancePopupDismissListener()", host.lastJS());

		// The page puts photo 0 on show; it is fitted to the 320 x 480 display.
		String key = host.call("HUFPHOTOPLAYERCONTROLLER", "createImageEffect", "[0]");
		host.call("HUFPHOTOPLAYERCONTROLLER", "setCurrImageEffect", "[" + key + ", -1, -1, -1]");
		host.call("HUFPHOTOPLAYERCONTROLLER", "procImageEffectCommand", "[" + key + ", \"alpha\", \"Assign\", 0, \"1\"]");
		host.call("HUFPHOTOPLAYERCONTROLLER", "startDrawPhotoCanvas", "[true]");
		waitFor(() -> new RectF(-160, -120, 160, 120).equals(screen.where));
		// The last tick of a drawing reloads the page's image cache.
		await(js + "onReloadImageCache()");

		// A swipe to the left past the photo's edge asks for the next photo.
		assertEquals(js + "onStop()", touch(MotionEvent.ACTION_DOWN, 250, 240));
		touch(MotionEvent.ACTION_MOVE, 150, 240);
		// The move is drawn (its last tick's call) before the finger lifts.
		await(js + "onReloadImageCache()");
		assertEquals(-100, screen.where.centerX(), 0.01);
		assertEquals(js + "onScrollToNextPhoto(\"1\")", touch(MotionEvent.ACTION_UP, 150, 240));

		// A quarter turn fits the photo to the turned display.
		host.call("HUFPHOTOPLAYERCONTROLLER", "rotatePhoto", "[1]");
		waitFor(() -> screen.degrees == 450 && Math.abs(screen.where.width() - 426.7) < 1);

		// A double tap zooms in two times, and so does spreading two fingers; a single tap hides the bar, which then takes no clicks.
		touch(MotionEvent.ACTION_DOWN, 160, 240);
		touch(MotionEvent.ACTION_UP, 160, 240);
		touch(MotionEvent.ACTION_DOWN, 160, 240);
		touch(MotionEvent.ACTION_UP, 160, 240);
		waitFor(() -> Math.abs(screen.where.width() - 853.3) < 2);
		pinch(50, 100);
		waitFor(() -> Math.abs(screen.where.width() - 1706.7) < 4);
		touch(MotionEvent.ACTION_DOWN, 160, 240);
		touch(MotionEvent.ACTION_UP, 160, 240);
		ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNotEquals(js + "onBackButtonClick()", tap(R.id.TopBackButton));
		page.onAnimLeaveBegin();
	}
}
