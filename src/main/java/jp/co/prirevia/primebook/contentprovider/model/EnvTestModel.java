/*
 * Keeps parent questionnaire answers as one row per question id behind the provider's env-test
 * URI, with static helpers to save, read, delete and count them. A question counts as answered
 * while its row exists, so deleting an answer lowers the count, and an unanswered question reads
 * as -1.
 */
package jp.co.prirevia.primebook.contentprovider.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

/**
 * 親用アンケートのモデルクラス.
 */
public class EnvTestModel {

	/**
	 * All members are static; the assertion throws only when assertions are enabled.
	 */
	private EnvTestModel (){
		assert false : "do not create a class of this.";
	}

	public static void setSelectedItem(Context context, int questionId, int score) {
		ContentValues values = new ContentValues();
		values.put("score", score);
		// questionId also indexes the miTable array, so it must be below that array's length, or
		// the call throws before anything is written.
		values.put("mi_category", context.getResources().getStringArray(R.array.miTable)[questionId]);
		values.put("question_id", questionId);
		int updatedRows = context.getContentResolver().update(PrimebookProvider.URI_ENV_TEST, values, "question_id="+questionId, null);
		assert updatedRows==0 || updatedRows == 1;
		// Updating first and inserting only when nothing matched keeps one row per question; for
		// example, answering question 3 twice rewrites the same row the second time.
		if (updatedRows==0) {
			context.getContentResolver().insert(PrimebookProvider.URI_ENV_TEST, values);
		}
	}

	public static int getSelectedItem(Context context, int questionId) {
		Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_ENV_TEST, new String[] {"score"}, "question_id="+questionId, null, null);
		int ret;
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(cursor.getColumnIndexOrThrow("score"));
		} else {
			// -1 marks a question with no stored answer.
			ret = -1;
		}
		cursor.close();
		return ret;
	}

	public static void deleteSelectedItem(Context context, int questionId) {
		context.getContentResolver().delete(PrimebookProvider.URI_ENV_TEST, "question_id="+questionId, null);
	}

	/**
	 * 今まで回答された数を返します。
	 * @return 回答済みの問題数 (0から)
	 */
	public static int countAnsweredQuestions(Context context) {
		// count(*) always returns one row, even on an empty table, so moveToFirst succeeds and an
		// empty table gives 0.
		final String[] columns = { "count(*) AS counter" };

		Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_ENV_TEST, columns,
				null, null, null);

		cursor.moveToFirst();
		int questionsAnswered = cursor.getInt(cursor.getColumnIndex("counter"));
		cursor.close();

		return questionsAnswered;
	}
}
