/*
 * Draws its image mirrored left to right by flipping the canvas before the normal ImageView
 * drawing.
 */
package jp.co.prirevia.primebook.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MirroredImageView extends ImageView {

	public MirroredImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MirroredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MirroredImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Flip the image horizontally
		canvas.translate(getWidth(), 0f);
		// Scaling after the translate maps each x to width minus x, so with width 100 a point at
		// 10 draws at 90.
		canvas.scale(-1f, 1.0f);
		super.onDraw(canvas);
	}
}
