/*
 * Immutable spider chart category holding an id, a required name, a description and an optional
 * cover bitmap.
 */
package jp.co.prirevia.primebook.view.mi;

import android.graphics.Bitmap;

/**
 * クモの巣チャートのカテゴリInfo
 */
public
class SpiderChartCategory
{
	private final String name;
	private final String id;
	private final String description;
	private final Bitmap bitmap;

	public
	SpiderChartCategory(final String id, final String name)
	{
		this(id, name, null);
	}

	public
	SpiderChartCategory(final String id, final String name, final Bitmap bitmap)
	{
		this(id, name, null, bitmap);
	}

	public
	SpiderChartCategory(
			final String id,
			final String name, final String desc,
			final Bitmap bitmap)
	{
		if(name == null) throw new NullPointerException("null is not supported.");
		this.id   = id;
		this.name = name;
		this.bitmap = bitmap;
		// A null description is stored as an empty string, so getDescription never returns null.
		this.description = desc == null ? "" : desc;
	}

	/**
	 * Equality and hash code use the name alone, so categories with one name but different ids are
	 * equal and share a map key.
	 */
	@Override
	public boolean equals(Object o)
	{ return o instanceof SpiderChartCategory && name.equals(((SpiderChartCategory)o).name); }
	public Bitmap getCoverBitmap(){ return bitmap; }
	public String getDescription(){ return description; }
	public String getId() { return id; }
	public String getName(){ return name; }
	@Override public int hashCode(){ return name.hashCode(); }
}
