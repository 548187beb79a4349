/*
 * Holds a fixed list of categories as the axes of a spider chart and the graphs drawn over them.
 * Axes are spread evenly round a circle starting at angle 0. initPaths turns each graph's
 * percentage values into a closed polygon Path, scaled by half the given size around a centre
 * point, and caches one path per graph. draw fills and strokes those cached paths. addGraph
 * rebuilds every path with the last size and centre, so the path list stays index-aligned with the
 * graph list.
 */
package jp.co.prirevia.primebook.view.mi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public
class SpiderChartCategoryList implements Iterable<SpiderChartCategory>
{
	private final List<SpiderChartCategory> categoryList;
	private final List<SpiderChartGraph> graphList;
	/**
	 * Index g holds the path for graphList.get(g).
	 */
	private final List<Path> graphPathList = new ArrayList<Path>();

	/**
	 * Last initPaths arguments, zero until it is first called; addGraph reuses them.
	 */
	private float mOldSize;
	private float mOldMiddleX;
	private float mOldMiddleY;

	public
	SpiderChartCategoryList(Collection<SpiderChartCategory> categories)
	{
		super();
		this.graphList = new ArrayList<SpiderChartGraph>();

		if(categories == null) throw new NullPointerException("null as category is not supported.");
		// Copied, so later changes to the caller's collection do not change the axes.
		categoryList = Collections.unmodifiableList(new ArrayList<SpiderChartCategory>(categories));
	}

	/**
	 * i: category index
	 * l: angle of the axis
	 * g: graph index
	 */
	private
	PointF getUnscaledAxisValue(final int i, final int g)
	{
		// Values are percentages, and 100 reaches the unit circle: with 4 categories, category 1
		// sits at angle pi/2, so value 50 gives about (0, 0.5).
		final float v = graphList.get(g).getValue(categoryList.get(i));

		// Get axis position
		final float l = (float) i / size() * 2f * (float) Math.PI;

		// v: x-axis must have v/100 times the width of a circle.
		final float x = (v / 100f) * (float) Math.cos(l);
		final float y = (v / 100f) * (float) Math.sin(l);
		return new PointF(x, y);
	}

	public
	void addGraph(SpiderChartGraph graph)
	{
		if(graph == null) throw new NullPointerException("Null is not supported.");
		graphList.add(graph);
		initPaths(mOldSize, mOldMiddleX, mOldMiddleY);
	}

	public
	void draw(Canvas canvas)
	{
		// Needs a cached path at each graph index, which addGraph and initPaths provide.
		for(int g = 0; g < graphList.size(); ++g)
			graphList.get(g).drawWithPaint(canvas, graphPathList.get(g));
	}

	public
	Bitmap getCategoryBitmap(int index){ return categoryList.get(index).getCoverBitmap(); }
	public
	String getCategoryName(int index){ return categoryList.get(index).getName(); }
	public
	String getDescription(int index){ return categoryList.get(index).getDescription(); }

	public
	PointF getOuterUnscaledAxisPosition(int i)
	{
		// Same angle as the value points, at radius 1, marking where each axis ends.
		final float l = (float) i / size() * 2f * (float) Math.PI;
		final float x = (float) Math.cos(l);
		final float y = (float) Math.sin(l);
		return new PointF(x, y);
	}

	/**
	 * @param size
	 * 		A size of detail in this layout
	 * @param middleX
	 * 		Graph's position
	 * @param middleY
	 * 			Graph's position
	 */
	public
	void initPaths(final float size, final float middleX, final float middleY)
	{
		this.mOldSize = size;
		this.mOldMiddleX = middleX;
		this.mOldMiddleY = middleY;

		for(int g = 0; g < graphList.size(); ++g)
		{
			Path path = new Path();

			float pathStartX = -1f, pathStartY = -1f;
			for(int i = 0; i < categoryList.size(); ++i)
			{
				PointF value = getUnscaledAxisValue(i, g);
				// Unit coordinates are scaled by the radius size/2 and shifted to the centre: size
				// 200, centre (150, 150) and point (0.5, 0) give (200, 150).
				float x = value.x * (size / 2f) + middleX;
				float y = value.y * (size / 2f) + middleY;
				if(i == 0)
				{
					path.moveTo(x, y);
					pathStartX = x;
					pathStartY = y;
				}
				else
				{
					path.lineTo(x, y);
				}
			}
			assert pathStartX > 0f && pathStartY > 0f;
			// Closing back to the first point gives a closed outline for both fill and stroke.
			path.lineTo(pathStartX, pathStartY);

			// Appends for a graph that has no path yet, otherwise replaces the old path.
			if(graphPathList.size() == g)
				graphPathList.add(path);
			else if(graphPathList.size() > g)
				graphPathList.set(g, path);
			else
				assert false: "should not happen, since we use a for loop!";
		}
	}

	@Override public Iterator<SpiderChartCategory> iterator(){ return categoryList.iterator(); }

	public
	int size(){ return categoryList.size(); }
}
