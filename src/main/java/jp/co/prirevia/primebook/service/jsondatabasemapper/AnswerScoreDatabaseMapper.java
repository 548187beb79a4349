package jp.co.prirevia.primebook.service.jsondatabasemapper;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

import jp.co.prirevia.primebook.service.jsonparser.entities.Option;

/**
 *AnswerScoreDatabaseMapper
 *
 * Map answerScores to select content provider operation.
 */
public interface AnswerScoreDatabaseMapper {

    /**
     * Adds Content Provider Operations that map answer's scores into the database.
     * 
     * @param option
     * The option that comes through Jackson Json parser.
     * @param contentProviderOperations
     *            an array list of content provider operations so that after
     *            generating content provider operations it can just add
     *            it. The option itself must be the last element of this list.
     * */
    void mapToDatabase(Option option,
            ArrayList<ContentProviderOperation> contentProviderOperations);

}
