/*
 * Builds the dialog in code, with a custom picker view above an OK button. The view converts the
 * seed color to HSV once, and touch drags then edit hue, saturation or brightness in that array,
 * redrawing after each change. OK converts the HSV back to a color, passes it and the key to the
 * listener, and dismisses.
 */
package me.dialer.DialerOne.vc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import me.dialer.DialerOne.R;

/**
 * Dialog for picking a color, seeded with a color and tagged with a key. The picker is drawn in
 * code: a saturation/brightness square for the current hue, a hue bar beside it, and under them
 * the seed color next to the picked one. OK hands the picked color and the key to the listener;
 * the dialog itself stores nothing. Cancelling reports nothing.
 */
public class ColorPickerDialog extends Dialog {

	/**
	 * Called once per OK press, with the seed's alpha kept in the color.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int color, String key);
	}

	private final OnColorChangedListener mListener;
	private final int mInitialColor;
	private final String mKey;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor,
			String key) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
		mKey = key;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.x_vc_color_picker_title);

		// Declared final so the click listener can read the picked color from it.
		final ColorPickerView picker = new ColorPickerView(getContext(), mInitialColor);
		Button ok = new Button(getContext());
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called without a null check, so a non-null listener is required.
				mListener.colorChanged(picker.getColor(), mKey);
				dismiss();
			}
		});

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Uses the view's dp helper so the padding scales with screen density.
		int padding = picker.dp(10);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(picker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	/**
	 * Square of saturation (left to right) and brightness (top to bottom) for the current hue, hue
	 * bar on its right (top to bottom), and the seed and picked colors side by side under both.
	 * The seed's alpha is kept.
	 */
	private static class ColorPickerView extends View {

		private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
				Color.BLUE, Color.MAGENTA, Color.RED};

		private final int mInitialColor;
		/**
		 * Hue runs from 0 to 360, saturation and brightness from 0 to 1. This is the only state
		 * that touch edits.
		 */
		private final float[] mHsv = new float[3];
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int mSquare = dp(200);
		private final int mGap = dp(10);
		private final int mBarWidth = dp(30);
		private final int mPreviewHeight = dp(40);
		/**
		 * Built once because it depends only on mSquare. The colors run red through to red again
		 * over the square's height, so y maps to hue from 0 to 360.
		 */
		private final Shader mHueShader = new LinearGradient(0, 0, 0, mSquare, HUES, null,
				Shader.TileMode.CLAMP);
		/** 1 while the square is dragged, 2 while the hue bar is, 0 otherwise. */
		private int mTracking;

		ColorPickerView(Context context, int initialColor) {
			super(context);
			mInitialColor = initialColor;
			Color.colorToHSV(initialColor, mHsv);
		}

		int dp(int value) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
					getResources().getDisplayMetrics());
		}

		int getColor() {
			// Rebuilds the color from the current HSV with the seed's alpha.
			return Color.HSVToColor(Color.alpha(mInitialColor), mHsv);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The measure specs are ignored, so the view is always 240dp wide and 250dp tall.
			setMeasuredDimension(mSquare + mGap + mBarWidth, mSquare + mGap + mPreviewHeight);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The pure hue at full saturation and brightness forms the square's right edge.
			int hueColor = Color.HSVToColor(new float[] {mHsv[0], 1, 1});
			Shader brightness = new LinearGradient(0, 0, 0, mSquare, Color.WHITE, Color.BLACK,
					Shader.TileMode.CLAMP);
			Shader saturation = new LinearGradient(0, 0, mSquare, 0, Color.WHITE, hueColor,
					Shader.TileMode.CLAMP);
			mPaint.setStyle(Paint.Style.FILL);
			// MULTIPLY crosses the two gradients: the top-left is white, the top-right is the pure
			// hue, and the bottom edge goes to black.
			mPaint.setShader(new ComposeShader(brightness, saturation, PorterDuff.Mode.MULTIPLY));
			canvas.drawRect(0, 0, mSquare, mSquare, mPaint);

			int barLeft = mSquare + mGap;
			mPaint.setShader(mHueShader);
			canvas.drawRect(barLeft, 0, barLeft + mBarWidth, mSquare, mPaint);
			mPaint.setShader(null);

			int previewTop = mSquare + mGap;
			// The preview strip is split at half the measured width: the seed color on the left,
			// the picked color on the right.
			int width = getMeasuredWidth();
			mPaint.setColor(mInitialColor);
			canvas.drawRect(0, previewTop, width / 2, previewTop + mPreviewHeight, mPaint);
			mPaint.setColor(getColor());
			canvas.drawRect(width / 2, previewTop, width, previewTop + mPreviewHeight, mPaint);

			// Markers: a ring on the square, a line across the bar, in a color that stands out.
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(dp(2));
			// The ring is black on bright colors and white on dark ones.
			mPaint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
			canvas.drawCircle(mHsv[1] * mSquare, (1 - mHsv[2]) * mSquare, dp(6), mPaint);
			mPaint.setColor(Color.BLACK);
			// Example: a hue of 180 on a 200dp square puts the line at 100dp.
			float hueY = mHsv[0] / 360 * mSquare;
			canvas.drawRect(barLeft, hueY - dp(2), barLeft + mBarWidth, hueY + dp(2), mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A press below the square, on the previews, tracks nothing.
				if (y > mSquare) {
					mTracking = 0;
				} else {
					// The split falls in the middle of the gap: left of it drags the square, right
					// of it drags the hue bar.
					mTracking = x < mSquare + mGap / 2 ? 1 : 2;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A move keeps whatever the press chose.
				break;
			default:
				// Up, cancel and other actions end tracking without changing the color.
				mTracking = 0;
				return true;
			}
			if (mTracking == 1) {
				mHsv[1] = clamp(x / mSquare);
				// The top edge gives brightness 1 and the bottom edge 0. Clamping keeps drags past
				// the edges at those limits.
				mHsv[2] = 1 - clamp(y / mSquare);
			} else if (mTracking == 2) {
				// The top of the bar gives hue 0 and the bottom gives 359.9.
				mHsv[0] = clamp(y / mSquare) * 359.9f;
			}
			invalidate();
			return true;
		}

		private static float clamp(float value) {
			return Math.max(0, Math.min(1, value));
		}
	}
}
