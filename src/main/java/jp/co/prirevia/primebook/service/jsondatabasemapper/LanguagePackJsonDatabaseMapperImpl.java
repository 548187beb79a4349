package jp.co.prirevia.primebook.service.jsondatabasemapper;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.jsonparser.entities.LanguagePack;
import jp.co.prirevia.primebook.service.jsonparser.entities.Page;

/**
 * LanguagePackMapperImpl.
 * Maps the language pack json to the content provider operations.
 */
public class LanguagePackJsonDatabaseMapperImpl implements
        LanguagePackJsonDatabaseMapper {
    
    private final static String TAG = LanguagePackJsonDatabaseMapperImpl.class
            .getCanonicalName();
    private Context mContext;

    public LanguagePackJsonDatabaseMapperImpl(Context context) {
        mContext = context;
    }

    private ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    public int mapToDatabase(LanguagePack languagePack, int bookId) {
        // we need to know the order so that the page mapper will know
        // on which id it should to a back reference to.
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
        // add the language pack into contentProviderOperations.
        // first check if the language pack for the Languages with these details
        // does already exist.
        // If we reach inside if-case then it does so first delete everything
        // associated to it, like pages, questions, ..
        if (isLanguagePackExisting(bookId, languagePack)) {
            BookModel.deleteEverythingAssoziatedTo(bookId, languagePack,
                    contentProviderOperations);
        }

        ContentProviderOperation.Builder b = ContentProviderOperation
                .newInsert(PrimebookProvider.URI_LANGUAGE_PACK);
        b.withValue("book_id", bookId);
        b.withValue("language_id", languagePack.getLanguageCode());
        b.withValue("bgm_author", languagePack.getBgmAuthor());
        b.withValue("book_title", languagePack.getTitle());
        b.withValue("book_description",
                languagePack.getDescription());
        b.withValue("page_amount", languagePack.getPageQuantity());
        b.withValue("picture_author",
                languagePack.getPictureAuthor());
        b.withValue("recommanded_age",
                languagePack.getRecommendedAgeRange());
        b.withValue("story_author", languagePack.getStoryAuthor());
        b.withValue("updated_at_server",
                Constants.SQLITE_DATE_FORMAT
                        .format(languagePack.getServerUpdateAt()));
        b.withValue("voice_author", languagePack.getVoiceAuthor());

        // save the index where the language pack will be so that pages can
        // reference to it.
        int languagePackIndexOrder = contentProviderOperations.size();
        contentProviderOperations.add(b.build());
        // delete the old pages
        deleteOldPages(bookId, languagePack, contentProviderOperations);

        // get all the pages of the language pack
        PageJsonDatabaseMapper pageMapper = new PageJsonDatabaseMapperImpl(
                getContext());
        // Each page mapper appends its page, questions, options and scores after the pack insert,
        // so every back reference points to an earlier index.
        for (Page pageTo : languagePack.getPages()) {
            pageMapper.mapToDatabase(pageTo, languagePackIndexOrder,
                    contentProviderOperations);
        }
        // Everything, including the deletions of the old pack, is applied as one batch; a failure
        // in any operation is rethrown as a RuntimeException.
        try {
            ContentProviderResult[] results = getContentResolver().applyBatch(
                    "jp.co.prirevia.primebook.provider", contentProviderOperations);
            // The result at the language pack's list index holds the uri of the inserted pack row;
            // its id is read back with a query.
            return getFirstIdFromUri(results[languagePackIndexOrder].uri);

        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception when executing operation batch ", e);
            throw new RuntimeException("This error should not happen in runtime.", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Operation exception when executing batch query ", e);
            throw new RuntimeException("This error should not happen in runtime.", e);
        } catch (SQLiteConstraintException e) {
            Log.e(TAG, "Something fishy going on with sql ", e);
            throw new RuntimeException("This error should not happen in runtime.", e);
        }
    }

    private boolean isLanguagePackExisting(int bookId,
            LanguagePack languagePack) {

        String isoCode = languagePack.getLanguageCode();

        // The book id is concatenated into the selection; only the language code is passed as a
        // bound argument.
        Cursor c = getContentResolver().query(
                PrimebookProvider.URI_LANGUAGE_PACK,
                new String[] { "count(*) AS counter" },
                "language_id=? AND book_id=" + bookId, new String[] { isoCode }, null);
        int counterIndex = c.getColumnIndexOrThrow("counter");
        c.moveToFirst();
        int countResult = c.getInt(counterIndex);
        c.close();
        // At most one pack per book and language is expected; assertions only run when enabled, so
        // a larger count still returns true.
        assert countResult == 0 || countResult == 1 : "The same category should not be more than one times in the database! Something went wrong.";
        return (countResult != 0);
    }

    /**
     * Queues the delete of only pages whose language pack matches this book and language, leaving
     * pages of other packs untouched. It runs in the batch, after the deletes of their questions
     * and options, which find those through the pages.
     */
    private void deleteOldPages(int bookId,
            LanguagePack languagePack, ArrayList<ContentProviderOperation> operations) {
        // delete the pages of the language pack with this book id and
        // language, so that pages of other language packs stay untouched.
        String WHERE = "EXISTS (SELECT * FROM language_pack WHERE language_pack.book_id=" + bookId
                + " AND language_pack.language_id=? AND language_pack._id=pages.language_pack_id)";
        operations.add(ContentProviderOperation.newDelete(PrimebookProvider.URI_PAGES)
                .withSelection(WHERE, new String[] { languagePack.getLanguageCode() }).build());
    }
    
    /**
     * Assumes the uri resolves to at least one row; an empty cursor makes getInt fail.
     */
    private int getFirstIdFromUri(Uri uri) {
        Cursor c = getContentResolver().query(uri, new String[] { "_id" },
                null, null, null);
        int idColumnIndex = c.getColumnIndexOrThrow("_id");
        c.moveToFirst();
        int id = c.getInt(idColumnIndex);
        c.close();
        return id;
        
    }
    

}
