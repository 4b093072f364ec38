package com.torletro.mdcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Automatic photo enhancement on a bitmap's pixels. A handle holds the image being enhanced;
 * autoAdjust returns a new bitmap with one correction applied to it, and saveAdjustedImage writes
 * a source file with the handle's last correction applied, as a JPEG.
 */
public class PhotoFx {
	private static final String TAG = "PhotoFx";
	private static final HashMap<Integer, Handle> sHandles = new HashMap<Integer, Handle>();
	private static int sLastHandle = 0;

	private static class Handle {
		Bitmap source;
		PhotoEx.AdjustType lastAdjust;
	}

	/** Returns a handle above 0; 0 stands for "no handle" in the callers. */
	public static synchronized int createHandle(Bitmap bitmap) {
		Handle h = new Handle();
		h.source = bitmap;
		sHandles.put(++sLastHandle, h);
		return sLastHandle;
	}

	public static synchronized void closeHandle(int handle) {
		sHandles.remove(handle);
	}

	private static synchronized Handle get(int handle) {
		return sHandles.get(handle);
	}

	/** A new ARGB_8888 bitmap: the handle's image with the correction; null for an unknown handle. */
	public static Bitmap autoAdjust(int handle, PhotoEx.AdjustType type) {
		Handle h = get(handle);
		if (h == null || h.source == null || h.source.isRecycled())
			return null;
		h.lastAdjust = type;
		return adjust(h.source, type);
	}

	/** Decodes srcPath at full size and writes it to dstPath with the handle's last correction. */
	public static void saveAdjustedImage(int handle, String srcPath, String dstPath) {
		Handle h = get(handle);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap source = BitmapFactory.decodeFile(srcPath, options);
		if (source == null) {
			Log.e(TAG, "saveAdjustedImage: cannot decode " + srcPath);
			return;
		}
		Bitmap result = (h == null || h.lastAdjust == null) ? source : adjust(source, h.lastAdjust);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dstPath);
			result.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			out = null;
		} catch (Exception e) {
			Log.e(TAG, "saveAdjustedImage: cannot write " + dstPath, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
		}
		if (result != source)
			result.recycle();
		source.recycle();
	}

	static Bitmap adjust(Bitmap source, PhotoEx.AdjustType type) {
		int w = source.getWidth(), h = source.getHeight();
		int[] px = new int[w * h];
		source.getPixels(px, 0, w, 0, 0, w, h);
		switch (type) {
		case eWhiteBalance: whiteBalance(px); break;
		case eContrast: contrast(px); break;
		case eBrightness: brightness(px); break;
		case eFixLighting: lighting(px); break;
		case eFixAll:
			whiteBalance(px);
			contrast(px);
			brightness(px);
			break;
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(px, 0, w, 0, 0, w, h);
		return result;
	}

	private static int luma(int c) {
		return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
	}

	private static double meanLuma(int[] px) {
		long sum = 0;
		for (int c : px)
			sum += luma(c);
		return px.length == 0 ? 128 : (double) sum / px.length;
	}

	private static int clamp(double v) {
		return v < 0 ? 0 : v > 255 ? 255 : (int) Math.round(v);
	}

	/** Applies one lookup table per channel, keeping alpha. */
	private static void apply(int[] px, int[] r, int[] g, int[] b) {
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			px[i] = Color.argb(Color.alpha(c), r[Color.red(c)], g[Color.green(c)], b[Color.blue(c)]);
		}
	}

	/** Grey world: each channel is scaled so its mean meets the mean of the three. */
	private static void whiteBalance(int[] px) {
		double[] sum = new double[3];
		for (int c : px) {
			sum[0] += Color.red(c);
			sum[1] += Color.green(c);
			sum[2] += Color.blue(c);
		}
		double grey = (sum[0] + sum[1] + sum[2]) / 3;
		int[][] lut = new int[3][256];
		for (int ch = 0; ch < 3; ch++) {
			double gain = sum[ch] == 0 ? 1 : grey / sum[ch];
			for (int v = 0; v < 256; v++)
				lut[ch][v] = clamp(v * gain);
		}
		apply(px, lut[0], lut[1], lut[2]);
	}

	/** Auto levels: the luminance range between the 0.5% and 99.5% points is stretched to 0..255. */
	private static void contrast(int[] px) {
		int[] hist = new int[256];
		for (int c : px)
			hist[luma(c)]++;
		int cut = px.length / 200, lo = 0, hi = 255, below = 0, above = 0;
		while (lo < 255 && below + hist[lo] <= cut)
			below += hist[lo++];
		while (hi > 0 && above + hist[hi] <= cut)
			above += hist[hi--];
		if (hi <= lo)
			return;
		int[] lut = new int[256];
		for (int v = 0; v < 256; v++)
			lut[v] = clamp((v - lo) * 255.0 / (hi - lo));
		apply(px, lut, lut, lut);
	}

	/** A gamma curve that takes the mean luminance to the middle grey. */
	private static void brightness(int[] px) {
		double mean = meanLuma(px) / 255;
		if (mean <= 0 || mean >= 1)
			return;
		double gamma = Math.max(0.4, Math.min(2.5, Math.log(0.5) / Math.log(mean)));
		int[] lut = new int[256];
		for (int v = 0; v < 256; v++)
			lut[v] = clamp(255 * Math.pow(v / 255.0, gamma));
		apply(px, lut, lut, lut);
	}

	/** Fill light: the darker the image, the more its shadows are lifted; highlights stay. */
	private static void lighting(int[] px) {
		double strength = Math.max(0, Math.min(1, (128 - meanLuma(px)) / 128)) * 0.8;
		int[] lut = new int[256];
		for (int v = 0; v < 256; v++) {
			double dark = 1 - v / 255.0;
			lut[v] = clamp(v + (255 - v) * strength * dark * dark);
		}
		apply(px, lut, lut, lut);
	}
}
