/*
 * Turns one option's per-category scores into insert operations for the answer score table and
 * appends them to a shared batch list. Each insert gets its option id by back reference to the
 * entry just before the scores, so the caller must add the option's own insert last before
 * calling. Nothing is applied here; the caller applies the batch.
 */
package jp.co.prirevia.primebook.service.jsondatabasemapper;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.jsonparser.entities.MICategory;
import jp.co.prirevia.primebook.service.jsonparser.entities.Option;

/**
 * Map the option answer score object into the content provider operations
 * it needs to keep the answer score in the database.
 * */
public class AnswerScoreDatabaseMapperImpl implements
        AnswerScoreDatabaseMapper {

    private final static String TAG = "PRIMEBOOK " + AnswerScoreDatabaseMapperImpl.class.getSimpleName();
    private Context mContext;
    
    public AnswerScoreDatabaseMapperImpl(Context context) {
        mContext = context;
    }

    private ContentResolver getContentResolver(){
        return mContext.getContentResolver();
    }

    private Context getContext() {
        return mContext;
    }

	@Override
	public void mapToDatabase(
			Option option, ArrayList<ContentProviderOperation> contentProviderOperations) {
	    // the option was added last, so the scores reference back to it.
	    int optionOrder = contentProviderOperations.size() - 1;
        Uri databaseUri = PrimebookProvider.URI_ANSWER_SCORE;
        ContentProviderOperation.Builder b;
        // Each map entry adds one insert. An empty score map adds nothing, so the option row is
        // left with no scores.
        for (Map.Entry<MICategory, Double> item : option.getScore().entrySet()) {
            b = ContentProviderOperation.newInsert(databaseUri);
            b.withValue("category_id", item.getKey().getID());
            b.withValue("value", item.getValue());
            // The index is fixed before the loop, so the scores added here don't shift it. With
            // the option at index 4, every score's option_id is the id from operation 4's result.
            b.withValueBackReference("option_id", optionOrder);
            contentProviderOperations.add(b.build());
        }
	}

}
