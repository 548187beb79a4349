package jp.co.prirevia.primebook.service.jsondatabasemapper;

import android.content.ContentProviderOperation;
import android.content.Context;

import java.util.ArrayList;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.jsonparser.entities.Page;
import jp.co.prirevia.primebook.service.jsonparser.entities.Question;

/**
 * The page mapper for mapping page object to the content provider operations
 * that will later be applied.
 * */
public class PageJsonDatabaseMapperImpl implements PageJsonDatabaseMapper {

    private final static String TAG = "PRIMEBOOK " + PageJsonDatabaseMapperImpl.class.getSimpleName();
    private Context mContext;

    public PageJsonDatabaseMapperImpl(Context context) {
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }
    
    @Override
    public void mapToDatabase(Page page,
            int languagePackBackReferenceIndexOrder,
            ArrayList<ContentProviderOperation> contentProviderOperations) {

        ContentProviderOperation.Builder b = ContentProviderOperation
                .newInsert(PrimebookProvider.URI_PAGES);
        // back reference to the language pack id.
        // if the page id is not set from the server, it is 0.
        // but the IDs have to be unique per language pack.
        if ("0".equals(page.getID())) {
            b.withValueBackReference("server_page_id",
                    languagePackBackReferenceIndexOrder);
        } else {
            b.withValue("server_page_id", page.getID());
        }
        // The language pack id comes from the pack insert resolved at batch time.
        b.withValueBackReference("language_pack_id",
                languagePackBackReferenceIndexOrder);

        b.withValue("page_number", page.getPageNumber());
        b.withValue("server_updated_at",
                Constants.SQLITE_DATE_FORMAT.format(page.getLastUpdateTime()));
        b.withValue("subtitle", page.getSubtitle());

        // save the index where the page will be so that question
        // mappers can reference back to it.
        int pageIndexOrder = contentProviderOperations.size();
        contentProviderOperations.add(b.build());
        QuestionJsonDatabaseMapper questionMapper = new QuestionJsonDatabaseMapperImpl(
                getContext());
        // Questions are appended after their page so their back reference points to an earlier
        // operation.
        for (Question question : page.getQuestions()) {
            questionMapper.mapToDatabase(question, pageIndexOrder,
                    contentProviderOperations);
        }

    }

}
