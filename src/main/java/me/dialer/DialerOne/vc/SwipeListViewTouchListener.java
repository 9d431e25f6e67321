/*
 * Handles one row swipe per gesture. ACTION_DOWN picks the swipeable row under the finger and
 * starts a VelocityTracker. ACTION_MOVE turns the gesture into a swipe once it passes the touch
 * slop and drags the row with slide. ACTION_UP or ACTION_CANCEL hands the row to finish, which
 * animates it and calls the callback, and reset then clears the gesture state. A non-null
 * mVelocityTracker marks a gesture that began on a swipeable row, and mSwiping marks one that
 * became a swipe.
 */
package me.dialer.DialerOne.vc;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * Touch listener of a ListView that lets a row be swiped sideways. Only rows holding a call frame
 * or an SMS frame (direct children of the row, found by the ids given to the constructor) can be
 * swiped. While a row is dragged, its other children follow the finger and uncover the call frame
 * (drag to the right) or the SMS frame (drag to the left). Dragging past half the list width, or a
 * fling the same way, is a swipe: the row slides out when that direction dismisses, otherwise it
 * slides back, and then the callback gets the row's position. Anything less slides back silently.
 */
public class SwipeListViewTouchListener implements View.OnTouchListener {

	/**
	 * Told of a finished swipe. The array holds the one swiped row's list position.
	 */
	public interface OnSwipeCallback {
		void onSwipeLeft(ListView listView, int[] reverseSortedPositions);

		void onSwipeRight(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView mListView;
	private final OnSwipeCallback mCallback;
	private final boolean mDismissLeft;
	private final boolean mDismissRight;
	private final int mCallFrameId;
	private final int mSmsFrameId;
	/**
	 * Horizontal distance in pixels that a drag must exceed before it becomes a swipe.
	 */
	private final int mSlop;
	/**
	 * The release speed in pixels per second must fall between this and mMaxFlingVelocity to count
	 * as a fling.
	 */
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private final long mAnimationTime;

	private boolean mEnabled = true;
	private ViewGroup mDownView;
	private int mDownPosition;
	private float mDownX;
	/**
	 * The last offset drawn by a move. ACTION_CANCEL slides back from here and ignores its own
	 * coordinates.
	 */
	private float mDeltaX;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	/**
	 * dismissLeft and dismissRight tell whether a swipe that way slides the row out of sight
	 * (for a callback that removes it) rather than back into place.
	 */
	public SwipeListViewTouchListener(ListView listView, OnSwipeCallback callback,
			boolean dismissLeft, boolean dismissRight, int callFrameId, int smsFrameId) {
		mListView = listView;
		mCallback = callback;
		mDismissLeft = dismissLeft;
		mDismissRight = dismissRight;
		mCallFrameId = callFrameId;
		mSmsFrameId = smsFrameId;
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = listView.getContext().getResources()
				.getInteger(android.R.integer.config_shortAnimTime);
	}

	/**
	 * While disabled no new swipe starts; a swipe already under way goes on.
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			if (!mEnabled) {
				return false;
			}
			Rect rect = new Rect();
			int x = (int) event.getX();
			int y = (int) event.getY();
			for (int i = 0; i < mListView.getChildCount(); i++) {
				View child = mListView.getChildAt(i);
				child.getHitRect(rect);
				// The child's hit rect is in the list's coordinates, and the event's x and y are
				// compared with it directly.
				if (rect.contains(x, y) && child instanceof ViewGroup
						&& (child.findViewById(mCallFrameId) != null
						|| child.findViewById(mSmsFrameId) != null)) {
					mDownView = (ViewGroup) child;
					mDownPosition = mListView.getPositionForView(child);
					mDownX = event.getX();
					mVelocityTracker = VelocityTracker.obtain();
					mVelocityTracker.addMovement(event);
					break;
				}
			}
			// The down is never consumed, so the list still gets it and can scroll or click if no
			// swipe follows. When no row matched, mVelocityTracker stays null and the rest of the
			// gesture is ignored.
			return false;
		}

		case MotionEvent.ACTION_MOVE: {
			if (mVelocityTracker == null) {
				return false;
			}
			mVelocityTracker.addMovement(event);
			float deltaX = event.getX() - mDownX;
			// mEnabled is checked again here, so disabling between the down and the first long
			// move keeps the gesture a plain scroll or click.
			if (!mSwiping && mEnabled && Math.abs(deltaX) > mSlop) {
				// From here on the list gets no more of this gesture, so it neither scrolls nor
				// clicks.
				mSwiping = true;
				mListView.requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				mListView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				mDeltaX = deltaX;
				slide(mDownView, deltaX);
				return true;
			}
			return false;
		}

		case MotionEvent.ACTION_UP: {
			if (mVelocityTracker == null) {
				return false;
			}
			boolean swiping = mSwiping;
			if (swiping) {
				float deltaX = event.getX() - mDownX;
				mVelocityTracker.addMovement(event);
				// Units of 1000 give the velocity in pixels per second, the unit of the fling
				// bounds.
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocityX = mVelocityTracker.getXVelocity();
				float absVelocityX = Math.abs(velocityX);
				// Example: with a list 480 wide, a drag of 250 passes the 240 mark. A drag of 60
				// released at 1500 px/s the same way also passes, if 1500 lies within the fling
				// bounds and the vertical speed is lower.
				boolean swiped = Math.abs(deltaX) > mListView.getWidth() / 2
						|| (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
						&& Math.abs(mVelocityTracker.getYVelocity()) < absVelocityX
						&& (velocityX > 0) == (deltaX > 0));
				finish(mDownView, mDownPosition, deltaX, swiped);
			}
			reset();
			// The up is consumed only after a swipe, so a swipe never ends in a row click.
			return swiping;
		}

		case MotionEvent.ACTION_CANCEL: {
			if (mSwiping) {
				// A cancelled swipe always slides back and does not call the callback.
				finish(mDownView, mDownPosition, mDeltaX, false);
			}
			reset();
			return false;
		}

		default:
			return false;
		}
	}

	private void reset() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
		}
		mVelocityTracker = null;
		mDownView = null;
		mSwiping = false;
	}

	/**
	 * Animates the row from deltaX to its end position, then reports a swipe and puts the row
	 * back in place, since list rows are reused.
	 */
	private void finish(final ViewGroup row, final int position, float deltaX, final boolean swiped) {
		// row and position are captured as finals because reset clears mDownView as soon as this
		// returns, while the animation still runs.
		final boolean right = deltaX > 0;
		float end = 0;
		if (swiped && (right ? mDismissRight : mDismissLeft)) {
			// Example: a right swipe on a 480-pixel row with mDismissRight animates to 480, off
			// the right edge. A direction that does not dismiss animates back to 0.
			end = right ? row.getWidth() : -row.getWidth();
		}
		ValueAnimator animator = ValueAnimator.ofFloat(deltaX, end).setDuration(mAnimationTime);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				slide(row, (Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (swiped) {
					int[] positions = new int[] {position};
					if (right) {
						mCallback.onSwipeRight(mListView, positions);
					} else {
						mCallback.onSwipeLeft(mListView, positions);
					}
				}
				// The offset is zeroed only after the callback, so a dismissed row stays out of
				// sight while the callback runs.
				slide(row, 0);
			}
		});
		animator.start();
	}

	/**
	 * Moves every child of the row except the two frames by deltaX, and shows only the frame that
	 * the movement uncovers.
	 */
	private void slide(ViewGroup row, float deltaX) {
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			int id = child.getId();
			if (id == mCallFrameId) {
				// At deltaX 0 both frames are hidden, the resting state that slide(row, 0)
				// restores.
				child.setVisibility(deltaX > 0 ? View.VISIBLE : View.INVISIBLE);
			} else if (id == mSmsFrameId) {
				child.setVisibility(deltaX < 0 ? View.VISIBLE : View.INVISIBLE);
			} else {
				ViewHelper.setTranslationX(child, deltaX);
			}
		}
	}
}
