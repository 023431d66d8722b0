/*
 * Static helpers that convert between drawables and bitmaps, decode image files at full or reduced
 * size, grey out an avatar, and draw an avatar into a map-marker bitmap. None of them keeps state.
 * Except for a BitmapDrawable's own bitmap, every result is a newly created bitmap.
 */
package cn.com.galvevio.uc.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图片处理工具
 */
public class ImageUtils {

	/**
	 * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Intrinsic size is -1 for drawables that have none, such as plain colours, and
		// createBitmap rejects sizes below 1, so each side is held at 1 or more.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	/**
	 * Null when the file is missing or can't be decoded.
	 */
	public static Bitmap decodeFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Decodes sampled down by a power of 2 as long as the result stays at least width x height.
	 */
	public static Bitmap decodeFile(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated. A file that can't be read leaves them at -1, so the loop never runs and the
		// final decode returns null.
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Example: a 1000x800 file asked for at 200x200 passes at 2 (500x400) and at 4 (250x200)
		// but stops at 8 (125x100). It is therefore decoded with inSampleSize 4, at about 250x200.
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 离线头像：灰度图
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// A saturation of 0 maps each colour to its luminance and leaves alpha as it was.
		cm.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * 地图标记：头像放进一个白色的框里，框下有一个指向位置的尖角。Null on failure.
	 */
	public static Bitmap getBitmapOfMarker(Context context, Bitmap avatar) {
		if (avatar == null) {
			return null;
		}
		try {
			float density = context.getResources().getDisplayMetrics().density;
			// With density 2 this gives side 80, pad 6 and tail 16, so the bitmap is 92 wide and
			// 108 tall.
			int side = (int) (40 * density);
			int pad = (int) (3 * density);
			int tail = (int) (8 * density);
			int w = side + pad * 2;
			int h = w + tail;
			Bitmap marker = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(marker);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			paint.setColor(Color.WHITE);
			canvas.drawRoundRect(new RectF(0, 0, w, w), pad, pad, paint);
			Path path = new Path();
			// The tail is a triangle that runs from x 30 to x 62 along the frame's bottom edge (w
			// / 2 is 46) down to its tip at (46, 108), the point on the map.
			path.moveTo(w / 2 - tail, w);
			path.lineTo(w / 2 + tail, w);
			path.lineTo(w / 2, h);
			path.close();
			canvas.drawPath(path, paint);
			canvas.drawBitmap(avatar, null, new Rect(pad, pad, pad + side, pad + side), paint);
			return marker;
		} catch (Exception e) {
			UiUtils.log(ImageUtils.class.getSimpleName(), "getBitmapOfMarker: " + e);
		} catch (OutOfMemoryError e) {
			UiUtils.log(ImageUtils.class.getSimpleName(), "getBitmapOfMarker: " + e);
		}
		return null;
	}
}
