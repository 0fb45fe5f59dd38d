package jp.co.mitenex.voicesupplement.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button whose background is darkened while it is pressed or disabled, so a plain image
 * background needs no separate pressed or disabled art.
 */
public class BgDimButton extends Button {
	// Multiplying by mid grey halves the brightness of every background pixel.
	private static final int DIM_COLOR = 0xFF808080;

	public BgDimButton(Context context) {
		super(context);
	}

	public BgDimButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BgDimButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable background = getBackground();

		if (background != null) {
			// mutate() keeps the filter on this button's drawable instead of every drawable
			// loaded from the same resource.
			if (isPressed() || !isEnabled()) {
				background.mutate().setColorFilter(new PorterDuffColorFilter(DIM_COLOR, PorterDuff.Mode.MULTIPLY));
			} else {
				background.mutate().clearColorFilter();
			}
			// Forces a redraw so the new filter shows at once.
			invalidate();
		}
	}
}
