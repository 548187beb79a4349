/*
 * An upgrade step that rebuilds the drill answer view with scores, dropping the old view and
 * running the SQL ChildAnswerScoreView generates.
 */
package jp.co.prirevia.primebook.contentprovider.database.updatehandler;

import android.database.sqlite.SQLiteDatabase;

import jp.co.prirevia.primebook.contentprovider.database.DatabaseUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.miscore.ChildAnswerScoreView;

/**
 * ドリル回答（ミーマークスコア付き）VIEWを再作成します
 */
public class ChildAnswerJoinViewUpdateHandler implements DatabaseUpdateHandler {

	@Override
	public void updateDatabase(SQLiteDatabase db) {
		// IF EXISTS keeps the step from failing when the view was never created.
		db.execSQL("DROP VIEW IF EXISTS child_answer_score_view");

		ChildAnswerScoreView newTable = new ChildAnswerScoreView();
		db.execSQL(newTable.getGeneratingString());
	}

}
