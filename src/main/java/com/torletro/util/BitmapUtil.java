/*
 * Builds display bitmaps from a source image and the app's own drawables. Images can be placed in
 * a region of a background drawable, framed by a border drawable, given a faded mirrored
 * reflection, or given a side shadow. Other helpers center-crop an image to a square, rotate it,
 * or decode it from a content URI, file path or resource with downsampling. The two compositing
 * methods decode the drawable, draw into a new ARGB_8888 bitmap of the drawable's size, recycle
 * the intermediates and finish in createBitmapWithReflect. The decoders read bounds first, then
 * choose inSampleSize through calculateInSampleSize when the value passed in is negative.
 */
package com.torletro.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtil {
    /**
     * A 4:3 size, 512 by 384, exposed for callers.
     */
    public static final int MINI_KIND_WIDTH = 512;
    public static final int MINI_KIND_HEIGHT = 384;
    private static final String TAG = "BitmapUtil";

    /**
     * Works in the background's decoded pixels: regionRect is not divided by optSize here and is
     * clamped in place, so the caller's Rect can change. With isCenterOnly the source is cropped
     * to fill the region; otherwise the whole image is shrunk into it and the leftover bands stay
     * black. Callers own the returned bitmap.
     */
    public static Bitmap createBitmapWithBackground(Activity activity,
            Bitmap originalImage, boolean releaseOriImage, Rect regionRect,
            int drawableBackground, boolean isCenterOnly, boolean isReflection,
            int optSize) {
        if (originalImage == null) {
            return null;
        }
        Log.i(TAG, "createThumbBitmap");
        int oriwidth = originalImage.getWidth();
        int oriheight = originalImage.getHeight();
        // Width over height; only its comparison with the region's ratio picks the crop or inset
        // axis below, so a zero height gives Infinity or NaN rather than an exception.
        float oriaspectratio = (float) oriwidth / (float) oriheight;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = optSize;
        // Without density scaling the background keeps its stored pixel size divided only by
        // optSize, so region coordinates map straight onto its pixels.
        opts.inScaled = false;
        Bitmap backgroundBmp = BitmapFactory.decodeResource(
                activity.getResources(), drawableBackground, opts);
        int bitmapDensity = backgroundBmp.getDensity();
        Bitmap blendBmp = Bitmap.createBitmap(backgroundBmp.getWidth(),
                backgroundBmp.getHeight(), Bitmap.Config.ARGB_8888);
        // Negative top or left clamps to 0. A negative right or bottom means the region reaches
        // that edge of the background.
        if (regionRect.top < 0) {
            regionRect.top = 0;
        }
        if (regionRect.left < 0) {
            regionRect.left = 0;
        }
        if (regionRect.right < 0) {
            regionRect.right = blendBmp.getWidth();
        }
        if (regionRect.bottom < 0) {
            regionRect.bottom = blendBmp.getHeight();
        }
        Rect src = new Rect(0, 0, oriwidth, oriheight);
        Rect imgdest = new Rect(regionRect);

        // adjust region
        if (isCenterOnly) {
            // by centering
            if (oriaspectratio < (float) regionRect.width() / (float) regionRect.height()) {
                // consider image height
                int offset = Math.abs((int) ((float) oriwidth
                        * regionRect.height() / regionRect.width()) - oriheight);
                // Image 400x300 (ratio 1.33) in region 200x100 (ratio 2.0): offset = |400*100/200
                // - 300| = 100, so rows 50 to 250 are kept, giving 400x200. An odd offset loses
                // its last pixel to integer halving.
                src.top += (offset / 2);
                src.bottom -= (offset / 2);
            } else {
                // consider image width
                int offset = Math.abs((int) ((float) oriheight
                        * regionRect.width() / regionRect.height())
                        - oriwidth);
                // Image 400x200 (ratio 2.0) in region 100x100: offset = |200*100/100 - 400| = 200,
                // so columns 100 to 300 are kept, giving 200x200. Equal ratios land here with an
                // offset near 0.
                src.left += (offset / 2);
                src.right -= (offset / 2);
            }
        } else {
            // by shrinking
            if (oriaspectratio > (float) regionRect.width() / (float) regionRect.height()) {
                // Image 400x200 (ratio 2.0) in region 200x200: newDestHeight = 200/2 = 100, offset
                // 100, so the destination becomes rows +50 to -50, a 200x100 band centered
                // vertically.
                int newDestHeight = (int) (regionRect.width() / oriaspectratio);
                int offset = Math.abs(newDestHeight - regionRect.height());
                imgdest.top += (offset / 2);
                imgdest.bottom -= (offset / 2);
            } else {
                // Image 200x400 (ratio 0.5) in region 200x200: newDestWidth = 100, offset 100, so
                // the destination narrows by 50 on each side.
                int newDestWidth = (int) (regionRect.height() * oriaspectratio);
                int offset = Math.abs(newDestWidth - regionRect.width());
                imgdest.left += (offset / 2);
                imgdest.right -= (offset / 2);
            }
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        // setFlags replaces the whole flag set, so the two setters above are subsumed here and
        // dithering is added.
        p.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        Paint bgp = new Paint();
        bgp.setColor(Color.BLACK);
        Canvas canvas = new Canvas(blendBmp);
        // Matching the canvas density to the background's density makes the unscaled drawBitmap at
        // (0,0) copy it pixel for pixel; the canvas density is restored after drawing.
        int targetDensity = canvas.getDensity();
        canvas.setDensity(bitmapDensity);
        canvas.drawBitmap(backgroundBmp, 0, 0, null);
        // Drawing order matters: background, then a black fill of the region, then the image over
        // that fill, so letterbox bands show black rather than background.
        canvas.drawRect(regionRect, bgp);
        canvas.drawBitmap(originalImage, src, imgdest, p);
        canvas.setDensity(targetDensity);
        backgroundBmp.recycle();
        if (isReflection) {
            // The reflected copy replaces blendBmp, so the unreflected composite is recycled to
            // free its pixels.
            Bitmap reflectBmp = createBitmapWithReflect(blendBmp, isReflection, 0.5f);
            blendBmp.recycle();
            blendBmp = reflectBmp;
        }
        // The source is recycled only on request; callers that keep using it must pass false.
        if (releaseOriImage) {
            originalImage.recycle();
        }
        return blendBmp;
    }

    /**
     * Unlike the background variant, the drawable is drawn last, so the frame overlaps the image's
     * edges. The image always fills the region by minimal center crop.
     */
    public static Bitmap createBitmapWithBorder(Activity activity,
            Bitmap originalImage, boolean releaseOriImage, Rect regionRect,
            int drawableBorder, boolean isReflection, int optSize) {
        if (originalImage == null) {
            return null;
        }
        Log.i(TAG, "createThumbBitmap");
        // A border id of -1 skips all framing and returns only the reflect step applied to the
        // source. The source is not recycled on this path even when releaseOriImage is set.
        if (drawableBorder == -1) {
            return createBitmapWithReflect(originalImage, isReflection, 0.5f);
        }
        int oriwidth = originalImage.getWidth();
        int oriheight = originalImage.getHeight();
        float oriaspectratio = (float) oriwidth / (float) oriheight;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = optSize;
        opts.inScaled = false;
        Bitmap borderBmp = BitmapFactory.decodeResource(
                activity.getResources(), drawableBorder, opts);
        Bitmap blendBmp = Bitmap.createBitmap(borderBmp.getWidth(),
                borderBmp.getHeight(), Bitmap.Config.ARGB_8888);

        int bitmapDensity = borderBmp.getDensity();

        // scale regionRect to blendBmp size
        Rect staticRegion = new Rect();
        // The region is given in full-size drawable coordinates and is divided down to the sampled
        // border, for example (20,30,420,330) with optSize 2 becomes (10,15,210,165). optSize must
        // be nonzero for this division.
        staticRegion.top = regionRect.top / opts.inSampleSize;
        staticRegion.bottom = regionRect.bottom / opts.inSampleSize;
        staticRegion.right = regionRect.right / opts.inSampleSize;
        staticRegion.left = regionRect.left / opts.inSampleSize;

        if (staticRegion.top < 0) {
            staticRegion.top = 0;
        }
        if (staticRegion.left < 0) {
            staticRegion.left = 0;
        }
        // The sign of the undivided regionRect is tested; dividing by a positive sample size keeps
        // the same sign.
        if (regionRect.right < 0) {
            staticRegion.right = blendBmp.getWidth();
        }
        if (regionRect.bottom < 0) {
            staticRegion.bottom = blendBmp.getHeight();
        }
        Rect src = new Rect(0, 0, oriwidth, oriheight);
        Rect imgdest = new Rect(staticRegion);
        float newaspectratio = (float) staticRegion.width()
                / (float) staticRegion.height();

        // centercrop, but minimal to cover staticRegion
        if (oriaspectratio < newaspectratio) {
            // consider image height
            int offset_y = Math.abs((int) ((float) (staticRegion.height() * oriwidth) / (float) (staticRegion
                    .width())) - oriheight);
            // Same crop as the centering path: image 400x300 in a 200x100 region gives offset_y
            // 100 and rows 50 to 250. Equal ratios leave src as the full image.
            src.set(0, offset_y / 2, oriwidth, oriheight - offset_y / 2);
        } else if (oriaspectratio > newaspectratio) {
            // consider image width
            int offset_x = Math.abs((int) ((float) (staticRegion.width() * oriheight) / (float) (staticRegion
                    .height())) - oriwidth);
            src.set(offset_x / 2, 0, oriwidth - offset_x / 2, oriheight);
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        Paint bgp = new Paint();
        bgp.setColor(Color.BLACK);

        Canvas canvas = new Canvas(blendBmp);
        int targetDensity = canvas.getDensity();
        canvas.setDensity(bitmapDensity);
        canvas.drawRect(staticRegion, bgp);
        canvas.drawBitmap(originalImage, src, imgdest, p);
        // Drawn last and unscaled, so the border's opaque pixels cover the image and its
        // transparent window shows it.
        canvas.drawBitmap(borderBmp, 0, 0, null);
        canvas.setDensity(targetDensity);
        borderBmp.recycle();
        // Always passes through the reflect step; with isReflection false it returns a same-size
        // copy, and the composite is then recycled.
        Bitmap reflectBmp = createBitmapWithReflect(blendBmp, isReflection, 0.5f);
        blendBmp.recycle();
        blendBmp = reflectBmp;

        if (releaseOriImage) {
            originalImage.recycle();
        }
        return blendBmp;
    }

    /**
     * Output height is height + (int)(height * reflectionRate) when reflecting, otherwise the
     * source height. For example 200 tall at 0.5 gives 300. The reflection is the bottom
     * reflectionHeight rows flipped vertically. The source is not recycled.
     */
    public static Bitmap createBitmapWithReflect(Bitmap originalImage,
            boolean isReflection, float reflectionRate) {
        if (originalImage == null) {
            return null;
        }
        Log.i(TAG, "createReflectBitmap");
        // The gap we want between the reflection and the original image
        final int reflectionGap = 0;

        int width = originalImage.getWidth();
        int height = originalImage.getHeight();

        // createBitmap rejects a zero-height region, so height * reflectionRate must be at least 1
        // even when isReflection is false, because the flipped copy is always built.
        int reflectionHeight = (int) (height * reflectionRate);

        Bitmap targetBitmap = null;

        if (isReflection) {
            targetBitmap = Bitmap.createBitmap(width, height + reflectionHeight,
                    Bitmap.Config.ARGB_8888);
        } else {
            targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        // Create a Bitmap with the flip matrix applied to it.
        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height
                - reflectionHeight, width, reflectionHeight, matrix, false);

        // Create a new Canvas with the bitmap that's big enough for
        // the image plus gap plus reflection
        Canvas canvas = new Canvas(targetBitmap);
        canvas.drawBitmap(originalImage, 0, 0, null);

        // Draw the reflection below the gap
        if (isReflection) {
            canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
        }

        // Create a Shader that goes from partial alpha to fully transparent
        Paint paint = new Paint();
        // The gradient runs from alpha 0x70 at the source's bottom edge to alpha 0 at the output's
        // bottom edge. With DST_IN only that alpha is kept, so the reflection fades out downward.
        // Without reflection the rectangle below has zero height and nothing changes.
        LinearGradient shader = new LinearGradient(0,
                originalImage.getHeight(), 0, targetBitmap.getHeight()
                        + reflectionGap, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);

        paint.setShader(shader);
        // Set the Transfer mode to be porter duff and destination in
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Draw a rectangle using the paint with our linear gradient
        canvas.drawRect(0, height, width,
                targetBitmap.getHeight() + reflectionGap, paint);
        reflectionImage.recycle();
        return targetBitmap;
    }

    /**
     * Expects options filled by a bounds-only decode. It divides the shorter source side by its
     * requested counterpart and rounds. For 4000x3000 against 512x384 that is round(3000/384) = 8.
     * For portrait 3000x4000 it is round(3000/512) = 6. It returns 1 when the image already fits;
     * a result of 0 is treated by the decoder as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            int heightRatio;
            int widthRatio;
            if (width > height) {
                heightRatio = Math
                        .round((float) height / (float) reqHeight);
                inSampleSize = heightRatio;
            } else {
                widthRatio = Math.round((float) width / (float) reqWidth);
                inSampleSize = widthRatio;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromUri(Activity activity,
            String uri, int reqWidth, int reqHeight) {
        // A sample size of -1 means compute it from the requested size.
        return decodeSampledBitmapFromUri(activity, uri, reqWidth, reqHeight,
                -1);
    }

    public static Bitmap decodeSampledBitmapFromUri(Activity activity,
            String uri, int reqWidth, int reqHeight, int inSampleSize) {
        Log.d(TAG, "decodeSampledBitmapFromUri: uri = " + uri.toString());
        Bitmap bitmap = null;

        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            if (uri.indexOf("content://") >= 0) {
                in = new BufferedInputStream(
                        activity.getContentResolver().openInputStream(
                                Uri.parse(uri)), 1024 * 1024);
            } else {
                in = new BufferedInputStream(new FileInputStream(new File(
                        uri)), 1024 * 1024);
            }

            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            // create a stream we'll write our final result to

            out = new BufferedOutputStream(dataStream, 1024 * 1024);
            // copy data from in to out...
            final byte[] buf = new byte[1024];
            int cntBytes;
            while ((cntBytes = in.read(buf)) != -1) {
                out.write(buf, 0, cntBytes);
            }
            out.flush();

            // retrieve the data as byte[]
            byte[] data = dataStream.toByteArray();

            // Decode
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // Calculate inSampleSize
            if (inSampleSize < 0) {
                // A negative inSampleSize argument asks for the computed value; zero or more is
                // used as given.
                options.inSampleSize = calculateInSampleSize(options, reqWidth,
                        reqHeight);
            } else {
                options.inSampleSize = inSampleSize;
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                    options);
        } catch (IOException e) {
            Log.e(TAG, "Could not load Bitmap from: " + uri.toString() + ", "
                    + e.getMessage());
        } finally {
            // Both streams are closed whether or not the copy succeeded; a failure while closing
            // is only logged, so the decoded bitmap is still returned.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Throwable t) {
                Log.e(TAG,
                        "decodeSampledBitmapFromUri: Error: "
                                + t.getLocalizedMessage());
            }
        }

        return bitmap;
    }

    /**
     * The resource can be opened again, so it is decoded twice directly with no byte copy. A
     * negative inSampleSize picks the computed value, as in the URI decoder.
     */
    public static Bitmap decodeSampledBitmapFromResource(Activity activity,
            int resourceId, int reqWidth, int reqHeight, int inSampleSize) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(activity.getResources(), resourceId,
                options);

        // Calculate inSampleSize
        if (inSampleSize < 0) {
            options.inSampleSize = calculateInSampleSize(options, reqWidth,
                    reqHeight);
        } else {
            options.inSampleSize = inSampleSize;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(activity.getResources(),
                resourceId, options);
    }

    /**
     * The output is the source widened by shadowWidth on each side, with the height unchanged. A
     * stroked, transparent rectangle casts a shadow of radius 5 around the image's footprint, from
     * shadowStartPositionY for shadowHeight pixels. The image is drawn afterwards at x =
     * shadowWidth, so only the shadow in the side margins and beyond the band stays visible.
     */
    public static Bitmap createBitmapWithVerticalShadow(Bitmap originalImage, int shadowWidth,
            int shadowHeight, float shadowStartPositionY) {
        if (originalImage == null) {
            return null;
        }
        int oriwidth = originalImage.getWidth();
        int oriheight = originalImage.getHeight();

        Bitmap bmpWithBorder = Bitmap.createBitmap(oriwidth + shadowWidth * 2,
                oriheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpWithBorder);
        Paint innerPaint = new Paint();
        innerPaint.setColor(Color.TRANSPARENT);
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setShadowLayer(5, 0, 0, 0x99000000);
        canvas.drawRect(shadowWidth, shadowStartPositionY, shadowWidth+oriwidth, shadowStartPositionY + shadowHeight, innerPaint);
        canvas.drawBitmap(originalImage, shadowWidth, 0, null);
        return bmpWithBorder;
    }

    // Final size(squareSize*squareSize) Square logo by center crop
    public static Bitmap createSquareBitmap(Bitmap bitmap, int squareSize) {
        final int imageWidth = bitmap.getWidth();
        final int imageHeight = bitmap.getHeight();

        // Calculate regionRect
        final Rect regionRect;
        // For 400x300 the crop is (50,0,350,300), the centered 300x300 square. With an odd
        // difference such as 401x300, the bounds 50 and 350 still span 300 pixels.
        if (imageWidth >= imageHeight) {
            int sqaureWidthstart = (imageWidth - imageHeight) / 2;
            int sqaureWidthend = (imageWidth + imageHeight) / 2;
            regionRect = new Rect(sqaureWidthstart, 0, sqaureWidthend,
                    imageHeight);
        } else {
            int sqaureHeightstart = (imageHeight - imageWidth) / 2;
            int sqaureHeightend = (imageHeight + imageWidth) / 2;
            regionRect = new Rect(0, sqaureHeightstart, imageWidth, sqaureHeightend);
        }

        // Create final bitmap
        final RectF destRectF = new RectF(0, 0, squareSize, squareSize);
        Bitmap sample = Bitmap.createBitmap(squareSize, squareSize,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sample);

        // Paint for bitmap
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // Draw bitmap on canvas
        canvas.drawBitmap(bitmap, regionRect, destRectF, paint);

        return sample;

    }

    /**
     * A copy of the bitmap turned by degrees clockwise (a photo's orientation); the original is
     * left to the caller.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // postRotate turns about the origin, and createBitmap shifts the result so no pixels fall
        // at negative coordinates. At 90 or 270 degrees a 400x300 image comes back 300x400.
        // Filtering smooths angles that are not multiples of 90.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
