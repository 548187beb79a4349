package jp.co.prirevia.primebook.service.jsondatabasemapper;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

import jp.co.prirevia.primebook.service.jsonparser.entities.Question;

/**
 *QuestionMapper
 *
 *Map a given question to the ContentProviderOperations
 */
public interface QuestionJsonDatabaseMapper {

    /**
     * Insert a question with its content provider operations into the list.
     * It will also insert each belonging option into the given list.
     * 
     * @param backReferenceToPageIndex
     *            The order index of the list where in contentProviderOperations
     *            the page relates to.
     * @param question
     *            The json object of the question that comes from the server.
     * @param contentProviderOperations
     *            The content provider operations in a list format.
     * */
    void mapToDatabase(Question question, int backReferenceToPageIndex, ArrayList<ContentProviderOperation> contentProviderOperations);
    
}
