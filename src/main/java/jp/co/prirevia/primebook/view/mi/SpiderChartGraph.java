/*
 * One data series of a spider chart: a fixed map of category values plus a colour, drawn as a
 * faint fill under an opaque, slightly blurred outline. setVisible rebuilds the paints, and when
 * hidden both colours get alpha 0, so drawing still runs but shows nothing.
 */
package jp.co.prirevia.primebook.view.mi;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 各履歴を代表する一つのグラフ<br/>
 * たとえば、<br/>
 * 現在のグラフとか<br/>
 * 前回のグラフとか
 */
public
class SpiderChartGraph
{
	private final int color;
	private final Paint strokePaint = new Paint(0);
	private final Paint fillPaint = new Paint(0);
	/**
	 * Copied and wrapped at construction; lookups depend on category equality by name.
	 */
	private final Map<SpiderChartCategory, Float> graphValues;
	private boolean visible = true;

	public
	SpiderChartGraph(Map<SpiderChartCategory, Float> valueMap, int color)
	{
		graphValues = Collections.unmodifiableMap(
				new HashMap<SpiderChartCategory, Float>(valueMap));
		// Keeps only the RGB bits, so any alpha passed in is dropped: 0x80FF0000 becomes
		// 0x00FF0000.
		color = 0xFFFFFF & color;	//3つの色の強度しか含まない(0x00000000 - 0x00FFFFFF)

		this.color = color;
		initPaints();
	}

	private
	void initPaints()
	{
		// While visible, the fill gets alpha 0x10 (about 6% opacity) and the stroke 0xFF; when
		// hidden, both get 0.
		final int transparentmask = visible ? 0x10000000 : 0x00000000;
		final int alphamask = visible ? 0xFF000000 : 0x00000000;
		final int fillcolor = color | transparentmask;
		final int strokeColor = color | alphamask;

		fillPaint.setColor(fillcolor);
		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setMaskFilter(new BlurMaskFilter(1f, BlurMaskFilter.Blur.NORMAL));
		strokePaint.setStrokeWidth(2f);
	}

	public
	void drawWithPaint(Canvas canvas, Path path)
	{
		// The fill is drawn first so the outline lies on top.
		canvas.drawPath(path, fillPaint);
		canvas.drawPath(path, strokePaint);
	}

	public
	float getValue(SpiderChartCategory category)
	{
		// A missing category throws instead of counting as zero.
		final Float val = graphValues.get(category);
		if(val == null)
			throw new IllegalArgumentException("This category is not contained in this graph.");
		return val;
	}

	public
	void setVisible(boolean b){ visible = b; initPaints(); }
}
