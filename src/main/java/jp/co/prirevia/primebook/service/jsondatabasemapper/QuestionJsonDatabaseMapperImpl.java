/*
 * Builds the insert for one question and the inserts for its options and their scores, and appends
 * them in that order to the shared batch list. The question is linked to its page by back
 * reference. Its type id, though, is looked up at once in the question type table, and a missing
 * type is inserted immediately, outside the batch. Options then back-reference the question's
 * position in the list.
 */
package jp.co.prirevia.primebook.service.jsondatabasemapper;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.jsonparser.entities.Option;
import jp.co.prirevia.primebook.service.jsonparser.entities.Question;

/**
 * Maps the server question to the database content provider operations.
 * */
public class QuestionJsonDatabaseMapperImpl implements
		QuestionJsonDatabaseMapper {

	private final static String TAG = "PRIMEBOOK "
			+ OptionJsonDatabaseMapperImpl.class.getSimpleName();
	private Context mContext;

	public QuestionJsonDatabaseMapperImpl(Context context) {
		mContext = context;
	}

	private ContentResolver getContentResolver() {
		return getContext().getContentResolver();
	}

	private Context getContext() {
		return mContext;
	}

	/**
	 * Returns the id of the row whose type equals questionType, and creates that row when none
	 * matches, so equal type strings share one id.
	 */
	private int getQuestionTypeId(String questionType) {
		int questionTypeId;
		Cursor c = getContentResolver().query(
				PrimebookProvider.URI_QUESTION_TYPE, new String[] { "_id" },
				"type=?", new String[] { questionType }, null);
		int id_index = c.getColumnIndexOrThrow("_id");
		assert c.getCount() == 1 || c.getCount() == 0;
		// An empty cursor means the type is new. The insert below commits at once, so the new row
		// stays even if the later batch fails.
		if (c.moveToFirst()) {
			questionTypeId = c.getInt(id_index);
		} else {
			// Store the questionType in the database and get its assigned ID.
			ContentValues v = new ContentValues();
			v.put("type", questionType);
			// A returned path with the segments type and 7 would yield 7.
			Uri storedValue = getContentResolver().insert(
					PrimebookProvider.URI_QUESTION_TYPE, v);
			// the new ID is the second path segment of the returned uri
			questionTypeId = Integer
					.parseInt(storedValue.getPathSegments().get(1));
		}
		c.close();
		return questionTypeId;
	}

	private ContentProviderOperation.Builder storeQuestion(
			Question questionFrom, int backReferenceToPageIndex) {

		ContentProviderOperation.Builder b = ContentProviderOperation
				.newInsert(PrimebookProvider.URI_QUESTION);
		b.withValue("server_question_id", questionFrom.getId());
		int questionTypeId = getQuestionTypeId(questionFrom.getType());

		b.withValueBackReference("page_id", backReferenceToPageIndex);
		b.withValue("content", questionFrom.getContent());
		b.withValue("question_type_id", questionTypeId);
		b.withValue("title", questionFrom.getTitle());
		return b;
	}

	@Override
	public void mapToDatabase(Question question, int backReferenceToPageIndex,
			ArrayList<ContentProviderOperation> contentProviderOperations) {
		ContentProviderOperation.Builder b = storeQuestion(question,
				backReferenceToPageIndex);
		// This is read before the add, so it equals the question's own index. With 3 entries
		// already in the list, the question sits at index 3 and every one of its options
		// back-references 3.
		int contentProviderOperationsLastIndex = contentProviderOperations
				.size();
		contentProviderOperations.add(b.build());
		for (Option option : question.getOptions()) {
			OptionJsonDatabaseMapperImpl optionMapper = new OptionJsonDatabaseMapperImpl(
					getContext());
			optionMapper.mapToDatabase(option,contentProviderOperationsLastIndex, question, contentProviderOperations);
		}
	}
}
