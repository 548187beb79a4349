package jp.co.prirevia.primebook.service.jsondatabasemapper;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

import jp.co.prirevia.primebook.service.jsonparser.entities.Option;
import jp.co.prirevia.primebook.service.jsonparser.entities.Question;

/**
 *OptionMapper
 *
 * Map the Option Object that we got from Json parser to the database.
 * Although normal Jackson Json objects would be enough for the database-storing,
 * The PrimeBook json object has some very special requirements, like the fact that
 * The answer has a score for every category.
 */
public interface OptionJsonDatabaseMapper {

    /**
     * Get the ContentProviderOperations using a service's returned JSON option object.
     * @param option
     * The option that comes through Jackson Json parser.
     * @param questionIndex
     * The order index of the question where this option belongs to.
     * This parameter is used only for the "back reference" inside the ContentProviderOperations,
     * as we are doing batch inserts, so first a question,then the options ... should be inserted.
     * @param question
     * The question this option belongs to.
     * @param contentProviderOperations
     * An array list of content provider operations so that after generating content provider operations
     * it can just add it.
     * */
    void mapToDatabase(Option option, int questionIndex, Question question, ArrayList<ContentProviderOperation> contentProviderOperations);
    
}
