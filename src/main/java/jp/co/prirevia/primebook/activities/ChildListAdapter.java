/*
 * Shows each child row of a cursor as a list item with name, age in years and photo. newView
 * inflates the row, applies a sans-serif typeface and stores a ChildViewHolder as the tag.
 * bindView copies the row's id, name, gender and birthday into that holder and fills the views
 * from it. Rounded default photos for girls and boys are decoded once in the constructor and
 * shared by all rows.
 */
package jp.co.prirevia.primebook.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.GregorianCalendar;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.provider.utility.BitmapUtilities;

public class ChildListAdapter extends CursorAdapter {

	private static final String TAG = ChildListAdapter.class.getSimpleName();
	/**
	 * Hides CursorAdapter's own mContext field; both hold the constructor's context.
	 */
	private final Context mContext;
	private LayoutInflater mInflater;
	private ContentResolver mResolver;
	private Typeface mNameTypeface = null;
	private int mPhotoSize = 0;
	private Bitmap mDefaultPhotoGirl = null;
	private Bitmap mDefaultPhotoBoy = null;
	private int maxHeight = 50;
	
	public ChildListAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mResolver = context.getContentResolver();
		mNameTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		mPhotoSize = mContext.getResources().getDimensionPixelSize(R.dimen.child_photo_size);
		// Each default photo is decoded to a square of mPhotoSize pixels and rounded with a radius
		// of 10.
		mDefaultPhotoGirl = BitmapUtilities.createRoundedBitmap(
				BitmapUtilities.loadResourceBitmap(mContext, mPhotoSize, mPhotoSize, 
						R.drawable.default_photo_girl), 
				10);
		mDefaultPhotoBoy = BitmapUtilities.createRoundedBitmap(
				BitmapUtilities.loadResourceBitmap(mContext, mPhotoSize, mPhotoSize, 
						R.drawable.default_photo_boy),
				10);
	}

	@Override
	public void bindView(View itemView, Context context, Cursor cursor) {
		ChildViewHolder holder = (ChildViewHolder) itemView.getTag();
		holder.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		holder.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		// Any positive value counts as female; 0 or a negative value counts as male.
		holder.female = cursor.getInt(cursor.getColumnIndexOrThrow(
				"female")) > 0 ? true : false;
		// The birthday column holds epoch milliseconds, turned into a calendar for the age
		// calculation.
		long birthMillis = cursor.getLong(cursor.getColumnIndexOrThrow("birthday"));
		holder.birth = new GregorianCalendar();
		holder.birth.setTimeInMillis(birthMillis);
		int age = ChildModel.calculateAge(holder.birth);
		holder.nameView.setText(holder.name);
		// An age of 4 shows as "4 years".
		holder.ageView.setText(age + " " + "years");
		// The default photo is set on every bind, so a recycled row drops the previous child's
		// picture; setPhotoBitmap then gets the row id and the square size.
		if (holder.female) {
			holder.photoView.setImageBitmap(mDefaultPhotoGirl);
		} else {
			holder.photoView.setImageBitmap(mDefaultPhotoBoy);
		}
		ChildModel.setPhotoBitmap(holder.photoView, holder.id, mPhotoSize,
				mPhotoSize);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View itemView = mInflater.inflate(R.layout.listitem_child, parent, false);
		ChildViewHolder holder = new ChildViewHolder();
		holder.nameView = (TextView) itemView.findViewById(R.id.name);
		holder.ageView = (TextView) itemView.findViewById(R.id.age);
		holder.photoView = (ImageView) itemView.findViewById(R.id.child_photo);
		// Skipped when the layout has no name view.
		if (holder.nameView != null && mNameTypeface != null) {
			holder.nameView.setTypeface(mNameTypeface);
		}
		itemView.setTag(holder);
		return itemView;
	}

	/**
	 * Row data and views cached on each item view's tag by newView and refreshed by bindView.
	 */
	public static class ChildViewHolder {
		public long id;
		public String name;
		public GregorianCalendar birth;
		public boolean female;
		public TextView nameView = null;
		public TextView ageView = null;
		public ImageView photoView = null;
	}
}
