/*
 * Builds a cover bitmap with a fading mirror image below it, and can wrap the result in an
 * ImageView. createReflectedBitmap flips the bottom half of the source and stacks it under the
 * original after a 4-pixel gap. It then masks the mirror with a vertical alpha gradient.
 */
package com.norvavel.ebook.uxbook.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.widget.ImageView;

/**
 * A cover with its mirror image fading out below it.
 */
public class ImageFilter {
	/** The reflection's height as a share of the image's. */
	private static final float REFLECTION = 0.5f;
	private static final int GAP = 4;

	private Context context;
	private Bitmap bitmap;

	public ImageFilter(Context context, int drawableId) {
		this(context, BitmapFactory.decodeResource(context.getResources(), drawableId));
	}

	public ImageFilter(Context context, Bitmap bitmap) {
		this.context = context;
		this.bitmap = bitmap;
	}

	public Bitmap createReflectedBitmap() {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Example: a 100x135 cover gives a 67-pixel reflection and a 100x206 result.
		int reflectionHeight = (int) (height * REFLECTION);
		Matrix matrix = new Matrix();
		// A vertical flip: the cut strip's bottom row becomes the reflection's top row, next to
		// the cover.
		matrix.preScale(1, -1);
		Bitmap mirror = Bitmap.createBitmap(bitmap, 0, height - reflectionHeight, width,
				reflectionHeight, matrix, false);
		Bitmap result = Bitmap.createBitmap(width, height + GAP + reflectionHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawBitmap(mirror, 0, height + GAP, null);
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height + GAP, 0, result.getHeight(), 0x70ffffff,
				0x00ffffff, Shader.TileMode.CLAMP));
		// DST_IN keeps the mirror pixels already drawn, scaled by the gradient's alpha. The alpha
		// falls from 0x70 at the top to fully transparent at the bottom, and the gradient's colour
		// channels are ignored.
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + GAP, width, result.getHeight(), fade);
		return result;
	}

	public ImageView createReflectedImage() {
		// Each call decodes nothing new but builds a fresh reflected bitmap.
		ImageView image = new ImageView(context);
		image.setImageBitmap(createReflectedBitmap());
		return image;
	}
}
