package jp.co.prirevia.primebook.service.jsonparser.entities;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Locale;

import jp.co.prirevia.primebook.R;

/**
 * MI category identified only by its id string. The id is never null.
 */
public class MICategory {
	
	private static final String TAG = "PRIMEBOOK " + MICategory.class.getSimpleName();
	private final String id;
	
	/**
	 * A null id is rejected here, so equals and hashCode never see a null id.
	 */
	public MICategory(String id) {
		if (id == null)
			throw new NullPointerException("The id for the new category was null.");
		this.id = id;
	}

	/**
	 * Two MI categories are equal if their IDs are the same, nothing else.
	 * If the parameter object is null or another Object type, this method will return false.
	 */
	@Override
	public boolean equals(Object rightOperand) {
		if (rightOperand == null || this.getClass() != rightOperand.getClass())
			return false;
		return this.id.equals(((MICategory)rightOperand).id);
	}

	public String getID() {
		return id;
	}
	
	/**
	 * Looks up a drawable named after the lower-cased id. Returns -1 and logs when no such
	 * drawable exists.
	 */
	public int getImageResource() {
		int drawableID = -1;
		try {
			// Locale.US keeps lower-casing the same on every device locale, matching resource
			// names.
			Field fld = R.drawable.class.getField(this.getID().toLowerCase(Locale.US));
			drawableID = fld.getInt(null);
		} catch (Exception e) {
			Log.e(TAG, "Cannot get the image resource for this MI category" + this, e);
		}
		return drawableID;
	}
	
	/**
	 * Same id gives the same hash, consistent with equals.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
