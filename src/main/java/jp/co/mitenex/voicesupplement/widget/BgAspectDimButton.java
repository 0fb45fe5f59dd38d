/*
 * Sizes a BgDimButton so its height keeps the background drawable's aspect ratio at the width the
 * parent offers.
 */
package jp.co.mitenex.voicesupplement.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class BgAspectDimButton extends BgDimButton {

	public BgAspectDimButton(Context context) {
		super(context);
	}

	public BgAspectDimButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BgAspectDimButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring with the superclass first keeps the default size whenever the background has
		// no intrinsic size; otherwise that size is overwritten below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable origDrawable = this.getBackground();

		if (origDrawable != null) {
			int origWidth = origDrawable.getIntrinsicWidth(), origHeight = origDrawable.getIntrinsicHeight();

			// Drawable reports -1 when it has no intrinsic size, as a plain color does, and such
			// backgrounds keep the default measurement.
			if (origWidth != -1 && origHeight != -1) {
				int resizeWidth, resizeHeight;
				float ratio;

				// The width is the spec size whatever its mode; for example, a 200x100 background
				// with spec size 600 gives ratio 3.0 and height 300, and the int cast drops any
				// fraction.
				resizeWidth = MeasureSpec.getSize(widthMeasureSpec);
				ratio = (float) resizeWidth / origWidth;
				resizeHeight = (int) (origHeight * ratio);
				setMeasuredDimension(resizeWidth, resizeHeight);
			}
		}
	}
}
