/*
 * Classifies a finished touch as a swipe from the distance between its down and up points.
 * ACTION_DOWN records the start point, and ACTION_UP measures the movement and calls exactly one
 * of the four abstract callbacks. The start point is the only state kept between events.
 */
package me.dialer.DialerOne.vc;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that reports a swipe started on its view by the direction it took, once the
 * finger is lifted. The longer axis of the movement decides the direction, and a movement shorter
 * than the paging slop is no swipe. Only a swipe consumes the touch (the view gets a cancel
 * instead of the up, so no click follows); every other event is left to the view's own handling.
 */
public abstract class OnSwipeGestureListener implements View.OnTouchListener {

	private float mDownX;
	private float mDownY;

	public abstract void onRightToLeft();

	public abstract void onLeftToRight();

	public abstract void onBottomToTop();

	public abstract void onTopToBottom();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			return false;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - mDownX;
			float dy = event.getY() - mDownY;
			int minDistance = ViewConfiguration.get(v.getContext()).getScaledPagingTouchSlop();
			// When both axes stay under the slop the touch is a tap or a small jitter, and
			// returning false lets the view treat it as a click.
			if (Math.max(Math.abs(dx), Math.abs(dy)) < minDistance) {
				return false;
			}
			// A tie between the axes counts as vertical. Example: dx -40, dy 10 gives
			// onRightToLeft, and dx 30, dy 30 gives onTopToBottom.
			if (Math.abs(dx) > Math.abs(dy)) {
				if (dx < 0) {
					onRightToLeft();
				} else {
					onLeftToRight();
				}
			} else if (dy < 0) {
				onBottomToTop();
			} else {
				onTopToBottom();
			}
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			v.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		default:
			return false;
		}
	}
}
