package com.torletro.mdcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoFxTest {
	/** Left half colour a, right half colour b. */
	private static Bitmap image(int a, int b) {
		int[] px = new int[20 * 10];
		for (int i = 0; i < px.length; i++)
			px[i] = i % 20 < 10 ? a : b;
		Bitmap bmp = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		bmp.setPixels(px, 0, 20, 0, 0, 20, 10);
		return bmp;
	}

	private static int[] adjusted(Bitmap src, PhotoEx.AdjustType type) {
		int handle = PhotoFx.createHandle(src);
		Bitmap out = PhotoFx.autoAdjust(handle, type);
		PhotoFx.closeHandle(handle);
		return new int[] {out.getPixel(0, 0), out.getPixel(19, 0)};
	}

	@Test
	public void eachCorrectionMovesThePixelsItsWay() {
		Bitmap dark = image(Color.rgb(20, 20, 20), Color.rgb(60, 60, 60));
		int[] b = adjusted(dark, PhotoEx.AdjustType.eBrightness);
		assertTrue(Color.red(b[0]) > 20 && Color.red(b[1]) > 100);
		int[] l = adjusted(dark, PhotoEx.AdjustType.eFixLighting);
		assertTrue(Color.red(l[0]) - 20 > Color.red(l[1]) - 60);
		int[] c = adjusted(image(Color.rgb(100, 100, 100), Color.rgb(140, 140, 140)), PhotoEx.AdjustType.eContrast);
		assertEquals(Color.rgb(0, 0, 0), c[0]);
		assertEquals(Color.rgb(255, 255, 255), c[1]);
		int[] w = adjusted(image(Color.rgb(80, 100, 160), Color.rgb(80, 100, 160)), PhotoEx.AdjustType.eWhiteBalance);
		assertEquals(Color.rgb(113, 113, 113), w[0]);
		int[] all = adjusted(image(Color.rgb(20, 30, 60), Color.rgb(40, 50, 90)), PhotoEx.AdjustType.eFixAll);
		assertEquals(255, Color.red(all[1]));
		assertTrue(Color.green(all[0]) < 30);
		// The source is left as it was; a closed handle adjusts nothing.
		assertEquals(Color.rgb(20, 20, 20), dark.getPixel(0, 0));
		int handle = PhotoFx.createHandle(dark);
		PhotoFx.closeHandle(handle);
		assertNull(PhotoFx.autoAdjust(handle, PhotoEx.AdjustType.eContrast));
	}
}
