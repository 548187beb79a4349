package jp.co.prirevia.primebook.contentprovider.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.co.prirevia.primebook.Flurry;
import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.contentprovider.provider.utility.BitmapUtilities;

public class ChildModel {

	/**
	 * Returns null for a negative id. When no stored image loads, a rounded placeholder chosen by
	 * gender is returned instead; getGender defaults to female when the child is not found.
	 */
	public static Bitmap loadPhotoBitmap(Context context, long child, int width, int height) {
		Bitmap ret = null;
		if (child >= 0) {
			Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD, child + "/image");
			ret = BitmapUtilities.loadFileBitmap(context, uri, width, height, 10);
			if(ret == null) {
				Bitmap photo;
				if (getGender(context, child)) {
					photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_f);
				} else {
					photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_b);
				}
				ret = BitmapUtilities.createRoundedBitmap(photo, 10);
			}
		}
		return ret;
	}

	private static final String TAG = ChildModel.class.getSimpleName();

	/**
	* 書籍の所有状況（本棚登録されているか否か）を返します。
	* @param context Context
	* @param childId 子供のID
	* @param bookId 書籍のID
	* @return 所有していればtrue
	*/
	public static boolean hasChildBookInShelf(Context context, long childId, long bookId) {

		Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD,
				childId + "/books/" + bookId);

		// Counts the rows for this child and book pair; the result is expected to be 0 or 1, with
		// 1 meaning the book is on the shelf.
		String[] projection = new String[]{"count(*) AS counter"};

		Cursor cursor = context.getContentResolver().query(uri, projection,
                null, null, null);

		// moveToFirst is not checked; an aggregate count always returns one row.
		cursor.moveToFirst();
		int counter = cursor.getInt(cursor.getColumnIndexOrThrow("counter"));
		cursor.close();

		assert counter == 1 || counter == 0 : "there cannot be more than 1 results for this query!";

		return counter == 1;
	}

	/**
	* create a new child in the database
	*
	* @param context Context
	* @param name name of this child
	* @param birthday birthday of this child
	* @param female TRUE if the child is a female and FALSE if the child is a male
	* @return id of the child newly created
	*/
	public static long addChild(Context context, String name, GregorianCalendar birthday, boolean female) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("birthday",
				birthday.getTimeInMillis());
		values.put("female", female);
		// The new id is taken from the second path segment of the returned URI, e.g. a URI ending
		// "child/7" gives 7. This throws if the insert returns null.
		long newChild = Long.parseLong((context.getContentResolver()
				.insert(PrimebookProvider.URI_CHILD, values).getPathSegments().get(1)));
		
		Flurry.createChildEvent();
		
		return newChild;
	}

	/**
	* 子供が持っている書籍の数を取得します。
	* 削除された本は除外されます。
	* (state=5 and broken=0)
	* @param context Context
	* @param childId 子供のID
	* @return 所有数
	*/
	public static int getBookCount(Context context, long childId) {

        String[] projection = new String[] {
                "_id",
                "book_server_id",
                "state",
                "broken" };
        // Only books in state 5 that are not broken are counted.
        String sel = "state=5 and broken=0";

		final Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD,
				childId + "/books");

		Cursor cursor = null;
		int count;
		try {
			cursor = context.getContentResolver().query(uri, projection, sel, null, null);
            count = cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
	/**
	* deletes a given book from childrens shelf
	*
	* @param childId id of the children whos shelf the book should be deleted from
	* @param bookId id of the book to be deleted
	*/
	public static void removeBookFromShelf(Context context, long childId, long bookId) {
		// Ids are concatenated into the where clause; both are longs, so no quoting is needed.
		int deleteCount = context.getContentResolver().delete(
				PrimebookProvider.URI_BOOKSHELF_CONTAINS_BOOK,
				"book_id="
						+ bookId + " " + "AND "
						+ "child_id="
						+ childId, null);
		assert deleteCount == 1 || deleteCount == 0;
	}

	/**
	* Add a give book to the bookshelf of a give child
	* @param childId child to add to
	* @param bookId book to add into the bookshelf of the child
	*/
	public static void addBookToShelf(Context context, long childId, long bookId) {
		ContentValues cv = new ContentValues();
		cv.put("book_id", bookId);
		cv.put("child_id", childId);
		// No duplicate check here; any duplicate handling is up to the provider.
		context.getContentResolver().insert(
				PrimebookProvider.URI_BOOKSHELF_CONTAINS_BOOK, cv);
	}

	/**
	* deletes a child from database
	*
	* @param child id of th child to be deleted
	*/
	public static void deleteChild(Context context, long child) {
		Uri childUri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD,
				String.valueOf(child));
		Uri childBooksUri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD,
				child + "/books");

        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // The child row and its shelf rows are deleted in one batch. On failure the error is
            // only logged, and the preference and event steps are skipped.
            ops.add(ContentProviderOperation.newDelete(childUri).build());
            ops.add(ContentProviderOperation.newDelete(childBooksUri).build());
            context.getContentResolver().applyBatch("jp.co.prirevia.primebook.provider", ops);

            // remove current child from preferences if necessary
            if (child == Preferences.getCurrentChildId(context)) {
                // -1 marks that no child is selected, so the preference never points to a deleted
                // child.
                Preferences.setCurrentChildId(context, -1L);
            }

            Flurry.deleteChildEvent();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to delete child " + child);
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Failed to delete child " + child);
            e.printStackTrace();
        }
	}

	/**
	* updates a child data in database
	*
	* @param childId id of the child to be updated
	* @param name name of this child
	* @param birthday birthday of this child
	* @param female TRUE if the child is a female and FALSE if the child is a male
	*/
	public static void updateChild(Context context, long childId, String name, GregorianCalendar birthday, boolean female) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("birthday", birthday.getTimeInMillis());
		values.put("female", female);
		context.getContentResolver().update(
				Uri.withAppendedPath(PrimebookProvider.URI_CHILD, String.valueOf(childId)),
				values, null, null);
	}

	/**
	 * returns the age in years from a given birthday
	*
	 * @param birthday GregorianCalendar set to the birthday
	 * @return age in years at this point in time
	*/
	public static int calculateAge(GregorianCalendar birthday) {
		// A year counts once the birthday's month and day are reached. Example: born 2010-06-30,
		// on 2020-06-01 this gives 9.
		GregorianCalendar now = new GregorianCalendar();
		int ret = now.get(Calendar.YEAR)-birthday.get(Calendar.YEAR);
		if(now.get(Calendar.MONTH)<birthday.get(Calendar.MONTH) || now.get(Calendar.MONTH)==birthday.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH)<birthday.get(Calendar.DAY_OF_MONTH)) {
			ret--;
		}
		return ret; 
	}

	/**
	 * returns the age (in years) of a child
	 * @param childId child
	 * @return age in years. If the id is negative or the child is not found, return 0
	 */
	public static int getAge(Context context, long childId) {
		// Returns 0 when the id is negative or no row is found.
		int ret = 0;

		if (childId >= 0) {

			final Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD,
					String.valueOf(childId));

			Cursor cursor = null;
			try {

				String[] projection = new String[] {
						"birthday"};

				cursor = context.getContentResolver().query(uri,
						projection, null,
						null, null);
				if (cursor.moveToFirst()) {
					long birthday = cursor.getLong(cursor
							.getColumnIndexOrThrow("birthday"));
					GregorianCalendar birthdayCalendar = new GregorianCalendar();
					birthdayCalendar.setTimeInMillis(birthday);
					ret = calculateAge(birthdayCalendar);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		return ret;
	}

	/**
	 * returns the gender of a child
	 * @param child child
	 * @return if the given child is a girl return TRUE, if the given child is a boy return FALSE
	 */
	public static boolean getGender(Context context, long child) {
        // Defaults to true (girl) when the id is negative, the context is null, or no row exists.
        boolean ret = true;
        if (child >= 0 && context != null) {
            final Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD, String.valueOf(child));

            Cursor cursor = null;
            try {
                String[] projection = new String[] { "female" };
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if(cursor.moveToFirst()) {
                    // Any positive stored value counts as female.
                    ret = cursor.getInt(cursor.getColumnIndexOrThrow("female")) > 0;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
	}

	/**
	 * 子供の人数を調べます
	 * @return 子供の人数
	 */
	public static int getChildCount(Context context) {
		Uri uri = PrimebookProvider.URI_CHILD;
		String[] projection = new String[] { "_id" };
		Cursor cursor = null;
		int count;
		try {
			cursor = context.getContentResolver().query(uri, projection, null,
					null, null);
			count = cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * 子供の写真のbitmapを設定します。
	 * 
	 * @param imageView 写真を表示するImageView
	 * @param childId 子供のID
	 * @param reqWidth 幅(px)
	 * @param reqHeight 高さ(px)
	 */
	public static void setPhotoBitmap(ImageView imageView, long childId,
            int reqWidth, int reqHeight) {
		if (childId >= 0 && imageView != null) {
			// The parent view is hidden before the image loads. This casts without a check, and
			// throws if the view has no parent.
			ViewGroup parent = (ViewGroup) imageView.getParent();
			parent.setVisibility(View.GONE);

			Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD,
					childId + "/image");

			BitmapUtilities.setFileCacheBitmap(imageView, uri, reqWidth,
                    reqHeight, 10);
		}
	}

	/**
	 * 子供へ画像をセットします。
	 * 
	 * @param context Context
	 * @param childId id of the child
	 * @param bitmap
	 */
	public static void changePhotoBitmap(Context context, long childId,
			Bitmap bitmap) {
		if (childId >= 0) {

			Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD,
					childId + "/image");

			BitmapUtilities.saveFileBitmap(context, uri, bitmap);

		}
	}
	
	/**
	 * 子供の名前を取得します。
	 * 
	 * @param context Context
	 * @param child id of the child
	 * 
	 * @return the name of the child with either a suffix of "chan" or "kun" depending on the gender
	 */
	public static String getName(Context context, long child) {
		// Returns null for a negative id or an unknown child.
		String ret = null;
		if (child >= 0) {
			Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD,
					String.valueOf(child));

			String[] projection = new String[] {
					"name",
					"female" };

			Cursor cursor = context.getContentResolver().query(uri,
					projection, null, null, null);
			if (cursor.moveToFirst()) {
				String name = cursor
						.getString(cursor
								.getColumnIndexOrThrow("name"));
				boolean female = cursor.getInt(cursor
						.getColumnIndexOrThrow("female")) > 0;
				// the string resource is itself the format containing the suffix
				String formatString;
				if (female) {
					formatString = context.getString(R.string.suffix_chan);
				} else {
					formatString = context.getString(R.string.suffix_kun);
				}
				// The suffix resource itself is the format string; the name fills its placeholder.
				ret = String.format(formatString, name);
			}

			cursor.close();
		}
		return ret;
	}
}
