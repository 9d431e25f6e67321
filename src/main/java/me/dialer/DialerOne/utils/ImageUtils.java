/*
 * Makes a soft, blurred picture from a bitmap. blurryBitmap crops the middle of the source to the
 * target's shape and shrinks it by SCALE_DOWN. It then runs a box blur on the small pixel array,
 * first along rows and then along columns, and scales the result up to the target size. Blurring
 * at low resolution keeps the work small, and the smooth upscale softens the picture further.
 */
package me.dialer.DialerOne.utils;

import android.graphics.Bitmap;

public final class ImageUtils {

	/** The picture is blurred at this fraction of the target size, then scaled back up. */
	private static final int SCALE_DOWN = 8;
	private static final int BLUR_RADIUS = 2;

	/**
	 * Returns a new blurred bitmap of width x height cut from the middle of original, which is
	 * scaled to cover that size and is neither changed nor recycled. A width or height of 0 or
	 * less takes the original's size.
	 */
	public static Bitmap blurryBitmap(Bitmap original, int width, int height) {
		if (width <= 0 || height <= 0) {
			width = original.getWidth();
			height = original.getHeight();
		}
		// Centre crop of original with the target's aspect ratio
		int srcWidth = original.getWidth();
		int srcHeight = original.getHeight();
		// The products are compared as long so large sizes cannot overflow. Example: a 1000x500
		// source with a 300x300 target is wider than the target, so srcWidth becomes 500*300/300 =
		// 500 and a 500x500 square is cut out starting at x = 250.
		if ((long) srcWidth * height > (long) srcHeight * width) {
			srcWidth = (int) ((long) srcHeight * width / height);
		} else {
			srcHeight = (int) ((long) srcWidth * height / width);
		}
		Bitmap cropped = Bitmap.createBitmap(original, (original.getWidth() - srcWidth) / 2,
				(original.getHeight() - srcHeight) / 2, Math.max(srcWidth, 1), Math.max(srcHeight, 1));

		// For a 300x300 target the small bitmap is 37x37. A very small target still gets at least
		// one pixel in each direction.
		int smallWidth = Math.max(width / SCALE_DOWN, 1);
		int smallHeight = Math.max(height / SCALE_DOWN, 1);
		Bitmap small = Bitmap.createScaledBitmap(cropped, smallWidth, smallHeight, true)
				.copy(Bitmap.Config.ARGB_8888, true);
		if (cropped != original) {
			cropped.recycle();
		}

		int[] pixels = new int[smallWidth * smallHeight];
		small.getPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);
		boxBlur(pixels, smallWidth, smallHeight, true);
		// A pass along rows followed by a pass along columns averages each pixel over a 5x5 box.
		// At the edges the box is cut short, so the first pixel of a line averages only 3 values.
		boxBlur(pixels, smallWidth, smallHeight, false);
		small.setPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);

		Bitmap result = Bitmap.createScaledBitmap(small, width, height, true);
		if (result != small) {
			small.recycle();
		}
		return result;
	}

	/** Averages each pixel with its BLUR_RADIUS neighbours on each side along rows or columns. */
	private static void boxBlur(int[] pixels, int width, int height, boolean horizontal) {
		int lines = horizontal ? height : width;
		int length = horizontal ? width : height;
		int[] line = new int[length];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < length; i++) {
				line[i] = pixels[horizontal ? l * width + i : i * width + l];
			}
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(i - BLUR_RADIUS, 0); k <= Math.min(i + BLUR_RADIUS, length - 1); k++) {
					int p = line[k];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				pixels[horizontal ? l * width + i : i * width + l] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
