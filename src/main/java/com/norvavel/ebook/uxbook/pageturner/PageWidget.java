/*
 * Custom View that renders a page turn as a sliding clip between two prepared page bitmaps.
 * setBitmaps supplies the current and the target page, and calcCornerXY records where the drag
 * began. doTouchEvent tracks the finger until release, when the target bitmap becomes the current
 * one. onDraw paints only the current page when idle; while dragging, it draws one bitmap
 * underneath and clips the other to the strip left of the finger.
 */
package com.norvavel.ebook.uxbook.pageturner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the current page; while a finger drags, the page being turned to follows it in. On
 * release the turn finishes, as the caller has already moved its factory to that page.
 */
public class PageWidget extends View {
	private Bitmap mCurPageBitmap;
	private Bitmap mNextPageBitmap;
	private float mStartX;
	private float mTouchX;
	private boolean mDragging;

	public PageWidget(Context context) {
		super(context);
	}

	public void setBitmaps(Bitmap current, Bitmap next) {
		mCurPageBitmap = current;
		mNextPageBitmap = next;
		invalidate();
	}

	public void calcCornerXY(float x, float y) {
		// Start and touch points both reset to x, so a drag begins with a zero-width clip.
		mStartX = x;
		mTouchX = x;
	}

	/** True when the drag starts on the left half, which turns back. */
	public boolean DragToRight() {
		return mStartX < getWidth() / 2;
	}

	public boolean doTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mDragging = true;
			mTouchX = e.getX();
			break;
		case MotionEvent.ACTION_UP:
			// On release the target becomes current; both fields then hold the same bitmap until
			// setBitmaps runs again.
			mCurPageBitmap = mNextPageBitmap;
			mDragging = false;
			break;
		}
		invalidate();
		return true;
	}

	public void abortAnimation() {
		// Stops the drag without swapping bitmaps, so the page that was current stays shown.
		mDragging = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCurPageBitmap == null) {
			return;
		}
		if (!mDragging) {
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
			return;
		}
		// Forward, the current page uncovers the next one as the finger moves left; back, the
		// earlier page covers the current one from the left.
		Bitmap under = DragToRight() ? mCurPageBitmap : mNextPageBitmap;
		Bitmap over = DragToRight() ? mNextPageBitmap : mCurPageBitmap;
		canvas.drawBitmap(under, 0, 0, null);
		canvas.save();
		// Example: with the finger at x=200, the over bitmap shows from 0 to 200 and the under
		// bitmap to its right.
		canvas.clipRect(0, 0, mTouchX, getHeight());
		canvas.drawBitmap(over, 0, 0, null);
		canvas.restore();
	}
}
