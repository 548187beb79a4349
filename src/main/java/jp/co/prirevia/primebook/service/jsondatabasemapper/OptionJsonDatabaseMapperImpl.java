/*
 * Appends an option's insert to the shared batch, followed right after by the inserts for its
 * scores. When the batch is applied, the option's question_id is filled in from the result of the
 * question operation at the given index. The question argument is not read here.
 */
package jp.co.prirevia.primebook.service.jsondatabasemapper;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;

import java.util.ArrayList;

import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.jsonparser.entities.Option;
import jp.co.prirevia.primebook.service.jsonparser.entities.Question;

/**
 * Maps the JSon Options into content provider operations so that the application will
 * keep answers and the given score point regarding the current answer.
 * */
public class OptionJsonDatabaseMapperImpl implements OptionJsonDatabaseMapper {

    private final static String TAG = "PRIMEBOOK " + OptionJsonDatabaseMapperImpl.class.getSimpleName();
    private Context mContext;
    
    public OptionJsonDatabaseMapperImpl(Context context) {
        mContext = context;
    }

    private ContentResolver getContentResolver(){
        return mContext.getContentResolver();
    }
    
    private Context getContext() {
        return mContext;
    }
    
    @Override
    public void mapToDatabase(Option option, int questionIndex, Question question,
            ArrayList<ContentProviderOperation> contentProviderOperations) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(PrimebookProvider.URI_OPTION);
        b.withValue("content", option.getContent());
        // questionIndex must point at the question's insert, which sits earlier in this same list.
        b.withValueBackReference("question_id", questionIndex);
            
        contentProviderOperations.add(b.build());

        // store the answer to the database.
        AnswerScoreDatabaseMapperImpl scoreMapper = new AnswerScoreDatabaseMapperImpl(getContext());
        // This call must come directly after the add above, because the score mapper treats the
        // last entry of the list as this option.
        scoreMapper.mapToDatabase(option, contentProviderOperations);
    }

}
