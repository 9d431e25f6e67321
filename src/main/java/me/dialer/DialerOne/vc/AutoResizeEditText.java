/*
 * Shrinks the dial field's text one pixel at a time until it fits the width between the compound
 * paddings, with a lower limit. Callers call resizeText after each text change, and a width change
 * resizes through onSizeChanged.
 */
package me.dialer.DialerOne.vc;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * Dial field declared in XML. The text size given there is the largest one; resizeText shrinks it
 * until the whole text fits the field width, but never below MIN_TEXT_SIZE_SP.
 */
public class AutoResizeEditText extends EditText {

	private static final float MIN_TEXT_SIZE_SP = 12;

	private final float mMaxTextSize;
	private final float mMinTextSize;

	public AutoResizeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
		// The floor is capped at the XML size, so a small size is never enlarged. For example, a
		// 10sp XML size gives a 10sp floor and no shrinking.
		mMinTextSize = Math.min(mMaxTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				MIN_TEXT_SIZE_SP, context.getResources().getDisplayMetrics()));
	}

	/**
	 * Call after the text changes. Each call starts again from the XML size, so a shorter text
	 * grows back. Before the first layout the width is unknown and nothing is done; onSizeChanged
	 * resizes once the width is known.
	 */
	public void resizeText() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (width <= 0) {
			return;
		}
		String text = getText().toString();
		// Measuring at trial sizes uses a copy, so the view's own paint is left unchanged.
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		while (size > mMinTextSize && paint.measureText(text) > width) {
			// Example: with a 60px maximum and a 36px floor it tries 60, 59 and so on, stopping at
			// the first size that fits or at 36 even if the text still overflows.
			size = Math.max(mMinTextSize, size - 1);
			paint.setTextSize(size);
		}
		// Skips setTextSize when the size is unchanged, so no extra layout pass is triggered.
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the width affects the fit, so height-only changes are ignored.
		if (w != oldw) {
			resizeText();
		}
	}
}
