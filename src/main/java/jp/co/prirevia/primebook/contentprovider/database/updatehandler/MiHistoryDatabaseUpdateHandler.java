/*
 * An upgrade step that creates the child_score table and fills it from existing drill answers. For
 * each answer in child_chooses_option it asks getMiScore for the chosen option's per-category
 * scores in answer_score. It then inserts one child_score row per category, carrying the answer's
 * child and date. The table is created first because every insert in the loop targets it.
 */
package jp.co.prirevia.primebook.contentprovider.database.updatehandler;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.database.DatabaseUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.newmiscore.ChildScoreTable;

/**
 * ばーじょんあっぷしますよ。
 * 既存のミーマークスコア履歴を変換するロジックを含みます。
 */
public class MiHistoryDatabaseUpdateHandler implements DatabaseUpdateHandler {

	@Override
	public void updateDatabase(SQLiteDatabase db) {

		// 新らしいテーブルを構築します
		db.execSQL((new ChildScoreTable()).getGeneratingString());

		// 全ドリル回答ドリルを一個ずつ取り出して処理します
		{
			// No filter or order is given, so every answer is converted, in whatever order SQLite
			// returns them.
			Cursor answerCursor = db.query(
					"child_chooses_option",
					new String[]{
							"child_id",
							"option_id",
							"date"
					},
					null, null, null, null, null);
			// A missing column throws IllegalArgumentException here, before any score row is
			// inserted.
			int index_child_id    = answerCursor.getColumnIndexOrThrow("child_id");
			int index_option_id   = answerCursor.getColumnIndexOrThrow("option_id");
			int index_date        = answerCursor.getColumnIndexOrThrow("date");

			while (answerCursor.moveToNext()) {
				long   child_id  = answerCursor.getLong(index_child_id);
				long   option_id = answerCursor.getLong(index_option_id);
				String date      = answerCursor.getString(index_date);

				// An option with no answer_score rows yields an empty map, so that answer adds
				// nothing.
				Map<String, Float> miScores = getMiScore(db, option_id);
				for (Map.Entry<String, Float> e : miScores.entrySet()) {
					ContentValues values = new ContentValues();
					values.put(
							"value",
							e.getValue());
					values.put(
							"category_id",
							e.getKey());
					values.put(
							"date",
							date);
					values.put(
							"child_id",
							child_id);
					// Example: an answer whose option is scored in two categories yields two rows
					// with the same child_id and date but different category_id and value.
					db.insert("child_score", null, values);
				}
			}
			answerCursor.close();
		}
	}


	// ミーマークスコア抽出
	public static Map<String, Float> getMiScore(SQLiteDatabase db, long id)
	{
		// ミーマークのeachのスコアを格納するコンテナ
		Map<String, Float> score = new HashMap<String, Float>();

		// ミーマークスコアを検索
		{
			// The option id is passed as a bound argument converted to text, not spliced into the
			// selection.
			Cursor innerCursor = db.query(
					"answer_score",
					new String[]{"value",
							"category_id"},
					"option_id=?",
					new String[]{String.valueOf(id)}, null, null, null);

			int valueIndex = innerCursor.getColumnIndexOrThrow("value");
			int catIndex = innerCursor.getColumnIndexOrThrow("category_id");
			while (innerCursor.moveToNext()) {
				// If one option has the same category_id twice, the row read later replaces the
				// earlier value in the map.
				score.put(innerCursor.getString(catIndex), innerCursor.getFloat(valueIndex));
			}
			innerCursor.close();
		}
		 // The caller gets a read-only view that it can iterate but not change.
		 return Collections.unmodifiableMap(score);
	}

}
