/*
 * Static helpers that read and change book data through the app's content provider, keyed by an
 * internal row id or, for the reload schedule, a server id. Lookups map between the two ids, fetch
 * titles, states, details and subtitles, and throw IllegalArgumentException or return a fallback
 * when no row matches. The integrity checks compare page-file paths and voice-file counts with the
 * stored page count, then write the broken flag back. Deletion queues one correlated EXISTS delete
 * per child table, children before parents, and applies them in one batch. The view helpers hide a
 * view, load text on a worker thread and post it back to the UI thread.
 */
package jp.co.prirevia.primebook.contentprovider.model;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.exercise.download.DownloadManager;
import com.exercise.download.DownloadManager.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.Flurry;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.database.books.BookWithStateColumns;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.contentprovider.provider.utility.BitmapUtilities;
import jp.co.prirevia.primebook.contentprovider.provider.utility.LanguageUtilities;
import jp.co.prirevia.primebook.service.DownloadUtility;
import jp.co.prirevia.primebook.service.PrimebookRefreshIntent;
import jp.co.prirevia.primebook.service.jsonparser.entities.LanguagePack;

/**
 * Holds no instance state; every method is static and reaches the data only through the
 * ContentResolver of the context passed in, so callers choose the thread each call runs on.
 */
public class BookModel {

    /**
     * Created lazily by the first loadImage call with that call's context and reused for every
     * later cover download; only loadImage reads or writes it, under the class lock.
     */
    private static DownloadManager sDownloadManager;

    private static final String TAG = BookModel.class.getSimpleName();
    /**
     * Map keys filled by getBookDetails; TAG_ID holds the server id from getExternalBookId, not
     * the internal row id, and TAG_PAGES holds the page count as decimal text that
     * hasEnoughAudioFiles parses back.
     */
    public static final String TAG_ID = "Book ID";
    public static final String TAG_TITLE = "Title";
    public static final String TAG_PAGES = "Page Count";
    public static final String TAG_LANG = "Language";
    public static final String TAG_VOICE = "Voice Actor";
    public static final String TAG_BGM = "BGM Author";
    public static final String TAG_ART = "Art Author";

    /**
     * Queues a book for deletion rather than deleting it directly: one row holding the internal id
     * goes into the delete-schedule table, then a service is started with a
     * PrimebookRefreshIntent.
     */
    public static void addToDeleteSchedule(Context context, final long bookId) {

        ContentValues values = new ContentValues();
        values.put("book_id", bookId);

        context.getContentResolver().insert(PrimebookProvider.URI_DELETE_SCHEDULE, values);

        context.startService(new PrimebookRefreshIntent());
    }

    /**
     * Call this method to check for all books in the database if they are "broken". A book marked as "broken", means missing
     * page files or voice files. This method does not check for missing meta-data like absent
     * languages!
     * <p>
     * This method runs on the same thread which calls this method!
     *
     * @param context This can be your application or activity context you have.
     */
    public static void checkAllBooks(Context context) {
        // Declared outside the try so the finally block can close it even if the query or a column
        // lookup throws.
        Cursor books = null;
        try {
            // Only the _id column is needed; isBookBroken does its own queries per book and writes
            // the broken flag, and its return value is dropped here, so the flags in the table are
            // the only result.
            books = context.getContentResolver().query(PrimebookProvider.URI_BOOK_TABLE, new String[]{"_id"}, null, null, null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
            // never runs and no flag is touched.
            books.moveToFirst();
            while (!books.isAfterLast()) {
                long id = books.getLong(books.getColumnIndexOrThrow("_id"));
                isBookBroken(context, id);
                books.moveToNext();
            }
        } finally {
            if (books != null) books.close();
        }
    }

    /**
     * Queues a delete of every answer_score row whose option belongs to a question on a page of
     * this book's language pack in the given language, walking language_pack, pages, questions and
     * options.
     */
    private static void deleteAnswerScore(long bookId, String languageCode, ArrayList<ContentProviderOperation> operations) {

        // the sub-selects
        StringBuilder existsSelect = new StringBuilder();
        // For bookId 7 the finished text reads EXISTS (SELECT * FROM language_pack, pages,
        // questions, options WHERE language_pack.book_id=7 AND language_pack.language_id=? AND
        // language_pack._id=pages.language_pack_id AND pages._id=questions.page_id AND
        // questions._id=options.question_id AND options._id= answer_score.option_id); the book id
        // is inlined as a number while the language code is bound through the placeholder.
        existsSelect.append("EXISTS (SELECT * FROM ");
        existsSelect.append("language_pack");
        existsSelect.append(", ");
        existsSelect.append("pages");
        existsSelect.append(", ");
        existsSelect.append("questions");
        existsSelect.append(", ");
        existsSelect.append("options");

        existsSelect.append(" WHERE ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("book_id");
        existsSelect.append("=");
        existsSelect.append(bookId);

        existsSelect.append(" AND ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("language_id");
        existsSelect.append("=?");

        existsSelect.append(" AND ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("pages");
        existsSelect.append(".");
        existsSelect.append("language_pack_id");

        existsSelect.append(" AND ");
        existsSelect.append("pages");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("questions");
        existsSelect.append(".");
        existsSelect.append("page_id");

        existsSelect.append(" AND ");
        existsSelect.append("questions");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("options");
        existsSelect.append(".");
        existsSelect.append("question_id");
        existsSelect.append(" AND ");
        existsSelect.append("options");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        // The final reference correlates the subquery with the row being deleted, so it only
        // resolves when the table behind URI_ANSWER_SCORE is named answer_score.
        existsSelect.append(" answer_score.option_id)");

        // the operation
        ContentProviderOperation.Builder answerScore = ContentProviderOperation.newDelete(PrimebookProvider.URI_ANSWER_SCORE);
        answerScore.withSelection(existsSelect.toString(), new String[]{languageCode});
        operations.add(answerScore.build());
    }

    /**
     * Removes one book and all rows that hang off it; the book-table row is deleted on its own
     * first, then all other tables are cleared in one applyBatch call.
     */
    public static void deleteBook(Context context, long id) {
        Flurry.deleteBookEvent(context, id);

        // Read before anything is deleted because the reload schedule is keyed by the server id,
        // and getExternalBookId throws IllegalArgumentException once the row is gone or if the id
        // never existed.
        final String external_id = getExternalBookId(context, id);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // delete the raw book
        ContentResolver resolver = context.getContentResolver();
        // This delete runs outside the batch, so it has already taken effect when the batch later
        // fails.
        resolver.delete(PrimebookProvider.URI_BOOK_TABLE, "_id=" + id, null);

        // the other tables are deleted in one batch of ContentProviderOperations
        Cursor cursor = resolver.query(PrimebookProvider.URI_LANGUAGE_PACK, new String[]{"language_id"}, "book_id=" + id, null, null);
        int languageIdIndex = cursor.getColumnIndexOrThrow("language_id");
        while (cursor.moveToNext()) {
            deleteEverythingAssoziatedTo(id, cursor.getString(languageIdIndex), operations);
        }
        cursor.close();

        // The reload schedule is matched by server id, the cover schedule by internal id.
        deleteReloadTable(external_id, operations);
        deleteCoverLoadTable(id, operations);

        ContentProviderOperation.Builder bookshelf = ContentProviderOperation.newDelete(PrimebookProvider.URI_BOOKSHELF_CONTAINS_BOOK);
        bookshelf.withSelection("book_id=" + id, null);
        operations.add(bookshelf.build());

        // The authority string is passed literally here instead of through a shared constant, so
        // it has to match the provider's registered authority.
        try {
            context.getContentResolver().applyBatch("jp.co.prirevia.primebook.provider", operations);
        } catch (RemoteException e) {
            Log.e(TAG, "cannot delete the book!", e);
            // Assertions are normally disabled on Android, so after logging the method returns
            // normally with the batch not applied.
            assert false : "should never happen!";
        } catch (OperationApplicationException e) {
            Log.e(TAG, "cannot delete the book!", e);
            assert false : "should never happen!";
        }
    }

    /**
     * Same join chain as deleteAnswerScore but removes child_chooses_option rows that point at any
     * option of the given book and language.
     */
    private static void deleteChildChoosesOption(long bookId, String languageCode, ArrayList<ContentProviderOperation> operations) {

        // the subselect
        StringBuilder existsSelect = new StringBuilder();
        existsSelect.append("EXISTS (SELECT * FROM ");
        existsSelect.append("language_pack");
        existsSelect.append(", ");
        existsSelect.append("pages");
        existsSelect.append(", ");
        existsSelect.append("questions");
        existsSelect.append(", ");
        existsSelect.append("options");

        existsSelect.append(" WHERE ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("book_id");
        existsSelect.append("=");
        existsSelect.append(bookId);

        existsSelect.append(" AND ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("language_id");
        existsSelect.append("=?");

        existsSelect.append(" AND ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("pages");
        existsSelect.append(".");
        existsSelect.append("language_pack_id");

        existsSelect.append(" AND ");
        existsSelect.append("pages");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("questions");
        existsSelect.append(".");
        existsSelect.append("page_id");

        existsSelect.append(" AND ");
        existsSelect.append("questions");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("options");
        existsSelect.append(".");
        existsSelect.append("question_id");
        existsSelect.append(" AND ");
        existsSelect.append("options");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        // Correlates with the row under deletion, so the table behind URI_CHILD_CHOOSES_OPTION has
        // to be named child_chooses_option.
        existsSelect.append(" child_chooses_option.option_id)");

        // the operation
        ContentProviderOperation.Builder childChoosesOption = ContentProviderOperation.newDelete(PrimebookProvider.URI_CHILD_CHOOSES_OPTION);
        childChoosesOption.withSelection(existsSelect.toString(), new String[]{languageCode});
        operations.add(childChoosesOption.build());
    }

    /**
     * Matches the cover schedule by internal book id passed as a bound argument, which also
     * removes the row that isAlreadyLoadingTheImage counts.
     */
    private static void deleteCoverLoadTable(long id, ArrayList<ContentProviderOperation> operations) {
        ContentProviderOperation.Builder coverLoad = ContentProviderOperation.newDelete(PrimebookProvider.URI_COVER_DOWNLOAD_SCHEDULE);
        coverLoad.withSelection("book_id=?", new String[]{String.valueOf(id)});
        operations.add(coverLoad.build());
    }

    /**
     * Overload for callers holding a parsed LanguagePack; the int id widens to long and the pack's
     * language code selects the rows.
     */
    public static void deleteEverythingAssoziatedTo(int id, LanguagePack languagePack, ArrayList<ContentProviderOperation> operations) {
        deleteEverythingAssoziatedTo(id, languagePack.getLanguageCode(), operations);
    }

    /**
     * The order matters because every subselect starts from language_pack and joins down through
     * pages, questions and options; deleting a parent table first would leave the later EXISTS
     * clauses matching nothing, so rows referencing options go first, then options, questions,
     * pages, page files and finally the language pack itself.
     */
    public static void deleteEverythingAssoziatedTo(long id, String languageCode, ArrayList<ContentProviderOperation> operations) {
        deleteChildChoosesOption(id, languageCode, operations);
        deleteAnswerScore(id, languageCode, operations);
        deleteOptions(id, languageCode, operations);
        deleteQuestions(id, languageCode, operations);
        deletePages(id, languageCode, operations);
        deletePageFiles(id, languageCode, operations);
        deleteLanguagePack(id, languageCode, operations);
    }

    /**
     * Plain selection with no subquery: the pack row for this book and language code, removed last
     * because every other delete in the batch joins through it.
     */
    private static void deleteLanguagePack(long id, String languageCode, ArrayList<ContentProviderOperation> operations) {
        ContentProviderOperation.Builder languagePack = ContentProviderOperation.newDelete(PrimebookProvider.URI_LANGUAGE_PACK);
        languagePack.withSelection("book_id=" + id + " AND " + "language_id" + "=?", new String[]{languageCode});
        operations.add(languagePack.build());
    }

    /**
     * Deletes options reached through language_pack, pages and questions; it must run before
     * deleteQuestions, since the join through questions finds nothing once those rows are gone.
     */
    private static void deleteOptions(long id, String languageCode, ArrayList<ContentProviderOperation> operations) {
        // the select query to check book and language code and the needed id references
        StringBuilder existsSelect = new StringBuilder();
        existsSelect.append("EXISTS (SELECT * FROM ");
        existsSelect.append("language_pack");
        existsSelect.append(", ");
        existsSelect.append("pages");
        existsSelect.append(", ");
        existsSelect.append("questions");

        existsSelect.append(" WHERE ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("book_id");
        existsSelect.append("=");
        existsSelect.append(id);

        existsSelect.append(" AND ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("language_id");
        existsSelect.append("=?");

        existsSelect.append(" AND ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("pages");
        existsSelect.append(".");
        existsSelect.append("language_pack_id");

        existsSelect.append(" AND ");
        existsSelect.append("pages");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("questions");
        existsSelect.append(".");
        existsSelect.append("page_id");

        existsSelect.append(" AND ");
        existsSelect.append("questions");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("options");
        existsSelect.append(".");
        existsSelect.append("question_id");
        // Closes the EXISTS clause; the trailing options.question_id refers to the outer options
        // table being deleted.
        existsSelect.append(")");

        // the operation
        ContentProviderOperation.Builder option = ContentProviderOperation.newDelete(PrimebookProvider.URI_OPTION);
        option.withSelection(existsSelect.toString(), new String[]{languageCode});
        operations.add(option.build());
    }

    /**
     * Page files hang directly off the language pack, so the subselect needs only language_pack
     * and correlates on page_files.language_pack_id.
     */
    private static void deletePageFiles(long id, String languageCode, ArrayList<ContentProviderOperation> operations) {
        // the select query to check book and language code
        StringBuilder existsSelect = new StringBuilder();
        existsSelect.append("EXISTS (SELECT * FROM ");
        existsSelect.append("language_pack");

        existsSelect.append(" WHERE ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("book_id");
        existsSelect.append("=");
        existsSelect.append(id);

        existsSelect.append(" AND ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("language_id");
        existsSelect.append("=?");

        existsSelect.append(" AND ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("page_files");
        existsSelect.append(".");
        existsSelect.append("language_pack_id");
        existsSelect.append(")");

        // the operation
        ContentProviderOperation.Builder pageFiles = ContentProviderOperation.newDelete(PrimebookProvider.URI_PAGE_FILES);
        pageFiles.withSelection(existsSelect.toString(), new String[]{languageCode});
        operations.add(pageFiles.build());
    }

    /**
     * Pages also hang directly off the language pack; this runs after questions are deleted
     * because deleteQuestions joins through pages.
     */
    private static void deletePages(long id, String languageCode, ArrayList<ContentProviderOperation> operations) {
        // the select query to check book and language code
        StringBuilder existsSelect = new StringBuilder();
        existsSelect.append("EXISTS (SELECT * FROM ");
        existsSelect.append("language_pack");

        existsSelect.append(" WHERE ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("book_id");
        existsSelect.append("=");
        existsSelect.append(id);

        existsSelect.append(" AND ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("language_id");
        existsSelect.append("=?");

        existsSelect.append(" AND ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("pages");
        existsSelect.append(".");
        existsSelect.append("language_pack_id");
        existsSelect.append(")");

        // the operation
        ContentProviderOperation.Builder pages = ContentProviderOperation.newDelete(PrimebookProvider.URI_PAGES);
        pages.withSelection(existsSelect.toString(), new String[]{languageCode});
        operations.add(pages.build());
    }

    /**
     * Joins language_pack and pages and correlates on questions.page_id, so it has to run before
     * deletePages.
     */
    private static void deleteQuestions(long id, String languageCode, ArrayList<ContentProviderOperation> operations) {
        // the select query to check book and language code and the needed id references
        StringBuilder existsSelect = new StringBuilder();
        existsSelect.append("EXISTS (SELECT * FROM ");
        existsSelect.append("language_pack");
        existsSelect.append(", ");
        existsSelect.append("pages");

        existsSelect.append(" WHERE ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("book_id");
        existsSelect.append("=");
        existsSelect.append(id);

        existsSelect.append(" AND ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("language_id");
        existsSelect.append("=?");

        existsSelect.append(" AND ");
        existsSelect.append("language_pack");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("pages");
        existsSelect.append(".");
        existsSelect.append("language_pack_id");

        existsSelect.append(" AND ");
        existsSelect.append("pages");
        existsSelect.append(".");
        existsSelect.append("_id");
        existsSelect.append("=");
        existsSelect.append("questions");
        existsSelect.append(".");
        existsSelect.append("page_id");
        existsSelect.append(")");

        // the operation
        ContentProviderOperation.Builder questions = ContentProviderOperation.newDelete(PrimebookProvider.URI_QUESTION);
        questions.withSelection(existsSelect.toString(), new String[]{languageCode});
        operations.add(questions.build());
    }

    /**
     * The reload schedule stores the server id in its book_id column, so the argument here is the
     * external id and not the internal row id.
     */
    private static void deleteReloadTable(String external_id, ArrayList<ContentProviderOperation> operations) {
        ContentProviderOperation.Builder fastReload = ContentProviderOperation.newDelete(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE);
        fastReload.withSelection("book_id=?", new String[]{external_id});
        operations.add(fastReload.build());
    }

    /**
     * Counts every row the provider returns for the book table; the aliased count(*) always yields
     * exactly one row, so moveToFirst succeeds even when the table is empty and the result is 0.
     */
    public static int getAmountOfDownloadedBooks(Context context) {
        Cursor counter = context.getContentResolver().query(PrimebookProvider.URI_BOOK_TABLE, new String[]{"count (*) as counter"}, null, null, null);
        counter.moveToFirst();
        int count = counter.getInt(counter.getColumnIndexOrThrow("counter"));
        counter.close();
        return count;
    }

    /**
     * Builds a map from the TAG_ keys to display strings for the language pack in the book's
     * default language; when no pack row matches, the map comes back empty rather than null.
     */
    public static Map<String, String> getBookDetails(Context context, long book_id) {
        Map<String, String> details = new HashMap<String, String>();

        // Column order does not matter because every value is fetched by name through
        // getColumnIndexOrThrow.
        String[] projection = new String[]{"book_title", "book_title", "page_amount", "language_id", "bgm_author", "picture_author", "story_author", "voice_author"};
        String selection = "book_id=" + book_id + " AND " + "language_id" + "=?";
        String languageCode = LanguageUtilities.getDefaultLanguageForBook(book_id, context);
        // Throws IllegalArgumentException before the query runs if the internal id has no row in
        // the raw book table.
        String book_server_id = getExternalBookId(context, book_id);
        String[] selectionArgs = new String[]{languageCode};

        Cursor data = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            data = contentResolver.query(PrimebookProvider.URI_LANGUAGE_PACK, projection, selection, selectionArgs, null);
            int titleColumn = data.getColumnIndexOrThrow("book_title");
            int pagesColumn = data.getColumnIndexOrThrow("page_amount");
            int bgmColumn = data.getColumnIndexOrThrow("bgm_author");
            int artColumn = data.getColumnIndexOrThrow("picture_author");
            int storyColumn = data.getColumnIndexOrThrow("story_author");
            int voiceColumn = data.getColumnIndexOrThrow("voice_author");
            int languageColumn = data.getColumnIndexOrThrow("language_id");
            if (data.moveToFirst()) {
                String title = data.getString(titleColumn);
                // Stored as text, for example 24 becomes "24"; hasEnoughAudioFiles relies on this
                // to parse the count back.
                String pages = data.getInt(pagesColumn) + "";
                // The code is re-read from the row; for "ja" the Locale display language is the
                // language name in the device's default locale, such as Japanese on an English
                // device.
                languageCode = data.getString(languageColumn);
                Locale loc = new Locale(languageCode);
                String language = loc.getDisplayLanguage();
                String bgm = data.getString(bgmColumn);
                String art = data.getString(artColumn);
                String story = data.getString(storyColumn);
                String voice = data.getString(voiceColumn);
                details.put(TAG_ID, book_server_id);
                details.put(TAG_TITLE, title);
                details.put(TAG_PAGES, pages);
                details.put(TAG_LANG, language);
                details.put(TAG_BGM, bgm);
                details.put(TAG_ART, art);
                details.put(TAG_VOICE, voice);

            }
        } finally {
            if (data != null) data.close();
        }
        return details;

    }

    /**
     * Resolves a language pack id to its internal book id; an unknown pack id throws
     * IllegalArgumentException after the cursor is closed.
     */
    public static long getBookIdByLanguagePack(Context context, long languagePackId) {
        long book_id;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(PrimebookProvider.URI_LANGUAGE_PACK, new String[]{"book_id"}, "_id=?", new String[]{String.valueOf(languagePackId)}, null);
        if (cursor.moveToFirst()) {
            book_id = cursor.getLong(cursor.getColumnIndexOrThrow("book_id"));
            cursor.close();
        } else {
            cursor.close();
            throw new IllegalArgumentException("Couldn't find the language pack with the id " + languagePackId);
        }
        return book_id;
    }

    /**
     * Queries the single-book URI formed by appending the id, such as the book table path with /5,
     * and returns -1 when no row comes back.
     */
    public static int getBookState(Context context, long bookId) {
        int state;
        Uri bookUri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, String.valueOf(bookId));
        Cursor data = null;
        try {
            data = context.getContentResolver().query(bookUri, new String[]{"_id", "state"}, null, null, null);
            if (data.moveToFirst()) {
                int stateColumn = data.getColumnIndexOrThrow("state");
                state = data.getInt(stateColumn);
            } else {
                state = -1;
            }
        } finally {
            if (data != null) data.close();
        }
        return state;
    }

    /**
     * Title of the book in its default language; returns the empty string when no pack in that
     * language exists, so callers never receive null from a missing row.
     */
    public static String getBookTitle(Context context, long bookId) {
        String title;
        Cursor data = context.getContentResolver().query(PrimebookProvider.URI_LANGUAGE_PACK, new String[]{"book_title"}, "book_id=" + bookId + " AND " +
                "language_id" + "=?", new String[]{LanguageUtilities.getDefaultLanguageForBook(bookId, context)}, null);
        if (data.moveToFirst()) {
            title = data.getString(data.getColumnIndexOrThrow("book_title"));
            data.close();
        } else {
            data.close();
            title = "";
        }
        return title;
    }

    /**
     * Returns null both when the book row is missing and when the stored URL is null; loadImage
     * treats either case as a missing book.
     */
    public static String getCoverUrl(Context context, long bookid) {
        Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_BOOK_TABLE, new String[]{"cover_image_url"}, "_id=" + bookid, null, null);
        String url = null;
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow("cover_image_url");
            url = cursor.getString(columnIndex);
        }
        cursor.close();
        return url;
    }

    /**
     * Reads the raw book table, not the book table used elsewhere, to turn an internal id into the
     * server id.
     */
    public static String getExternalBookId(Context context, long book_id) {
        String external_id;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(PrimebookProvider.URI_RAW_BOOK_TABLE, new String[]{"book_server_id"}, "_id=?", new String[]{String.valueOf(book_id)}, null);
        if (cursor.moveToFirst()) {
            int externalIdIndex = cursor.getColumnIndexOrThrow("book_server_id");
            external_id = cursor.getString(externalIdIndex);
            cursor.close();
        } else {
            cursor.close();
            throw new IllegalArgumentException("The book with the internal book id " + book_id + " does not exist.");
        }
        return external_id;
    }

    /**
     * Inverse of getExternalBookId; the finally block closes the cursor on both the return and the
     * throw path.
     */
    public static long getInternalBookId(Context context, String externalBookId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PrimebookProvider.URI_RAW_BOOK_TABLE,
                    new String[]{"_id"},
                    "book_server_id=?",
                    new String[]{externalBookId}, null);
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            } else {
                throw new IllegalArgumentException("The book with the server book id " + externalBookId + " does not exist.");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public static String getLanguageCodeByLanguagePack(Context context, long languagePackId) {
        String languageCode;
        Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_LANGUAGE_PACK, new String[]{"language_id"}, "_id=?", new String[]{String.valueOf(languagePackId)}, null);
        if (cursor.moveToFirst()) {
            int languageColumns = cursor.getColumnIndexOrThrow("language_id");
            languageCode = cursor.getString(languageColumns);
            cursor.close();
        } else {
            cursor.close();
            throw new IllegalArgumentException("Couldn't find the language pack with the id " + languagePackId);
        }
        return languageCode;
    }

    public static long getLanguagePackId(Context context, long bookId, String languageCode) {
        Cursor languagePackCursor = context.getContentResolver().query(PrimebookProvider.URI_LANGUAGE_PACK, new String[]{"_id"}, "book_id=? AND " + "language_id" + "=?", new String[]{String.valueOf(bookId), languageCode}, null);
        long languagePackId;
        if (languagePackCursor.moveToFirst()) {
            languagePackId = languagePackCursor.getLong(languagePackCursor.getColumnIndexOrThrow("_id"));
            languagePackCursor.close();
        } else {
            languagePackCursor.close();
            throw new IllegalArgumentException("Couldn't find the book with the id " + bookId + " and the language code " + languageCode + ".");
        }
        return languagePackId;
    }

    /**
     * Returns the score values of the given option, mapped by their category id.
     */
    public static Map<String, Float> getMiScore(Context context, long optionId) {
        // Category ids become map keys, so if two score rows share a category the later row's
        // value replaces the earlier one; the caller gets a read-only view.
        Map<String, Float> miScore = new HashMap<String, Float>();
        Cursor answerScore = context.getContentResolver().query(
                PrimebookProvider.URI_ANSWER_SCORE, new String[]{
                        "value",
                        "category_id"
                }, "option_id"
                        + "=?", new String[]{String.valueOf(optionId)},
                null);
        int valueColumn = answerScore.getColumnIndexOrThrow("value");
        int categoryColumn = answerScore.getColumnIndexOrThrow("category_id");
        while (answerScore.moveToNext()) {
            miScore.put(answerScore.getString(categoryColumn), answerScore.getFloat(valueColumn));
        }
        answerScore.close();
        return Collections.unmodifiableMap(miScore);
    }

    /**
     * The content path picks the page set: with languageCode "de" and bookId 3 it is
     * 3/languages/de/pages, with null it is 3/pages, leaving the language to the provider;
     * page_number then selects one row, and null comes back when none matches.
     */
    public static String getSubtitle(Context context, long bookId, String languageCode, int pageNumber) {
        String selectionPart;
        if (languageCode == null) {
            selectionPart = bookId + "/pages";
        } else {
            selectionPart = bookId + "/languages/" + languageCode + "/pages";
        }

        Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, selectionPart);

        Cursor contents = context.getContentResolver().query(uri, new String[]{"subtitle"}, "page_number=?", new String[]{String.valueOf(pageNumber)}, null);
        String subtitle;
        if (contents.moveToFirst()) {
            int subtitleColumn = contents.getColumnIndexOrThrow("subtitle");
            subtitle = contents.getString(subtitleColumn);
        } else {
            subtitle = null;
        }
        contents.close();
        return subtitle;
    }

    /**
     * Checks the recording_files table for any entries of a language pack.
     *
     * @param context        A context object that is used to perform the query.
     * @param language_packs The ID of the language pack, for which should be checked.
     * @return <code>true</code> if there is at least one recording in the table for the language pack specified by the
     * parameters. Otherwise <code>false</code>.
     */
    public static boolean hasAnyRecordingAtPage(Context context, long language_packs) {
        // Counts recording files of the given language pack on every page; the subquery names
        // page_recording_files, so the table behind URI_RECORDING_FILES_TABLE must have that name
        // for the correlation to resolve.
        Cursor cursor = context.getContentResolver().query(
                PrimebookProvider.URI_RECORDING_FILES_TABLE,
                new String[]{"count(*) AS counter"},
                "EXISTS (SELECT * FROM recordings WHERE recordings._id=page_recording_files.recording_id AND recordings.language_pack=?)",
                new String[]{String.valueOf(language_packs)}, null);
        boolean worked = cursor.moveToFirst();
        // A count query always returns one row; the assert is only evaluated when assertions are
        // enabled.
        assert worked : "count request has always one result.";
        int numberOfRecordings = cursor.getInt(cursor.getColumnIndexOrThrow("counter"));
        cursor.close();
        return numberOfRecordings > 0;
    }

    /**
     * Checks the recording_files table for any entries with a specified page number.
     *
     * @param context        A context object that is used to perform the query.
     * @param pageNumber     A page number for which the database will be checked.
     * @param language_packs The ID of the language pack, for which should be checked.
     * @return <code>true</code> if there is at least one recording in the table at the page number and language pack specified by the
     * parameters. Otherwise <code>false</code>.
     */
    public static boolean hasAnyRecordingAtPage(Context context, long language_packs, int pageNumber) {
        // Same count as the single-page-less overload, narrowed to one page number, bound as the
        // first placeholder ahead of the pack id.
        Cursor cursor = context.getContentResolver().query(
                PrimebookProvider.URI_RECORDING_FILES_TABLE,
                new String[]{"count(*) AS counter"},
                "page_number=? AND EXISTS (SELECT * FROM recordings WHERE recordings._id=page_recording_files.recording_id AND recordings.language_pack=?)",
                new String[]{String.valueOf(pageNumber), String.valueOf(language_packs)}, null);
        boolean worked = cursor.moveToFirst();
        assert worked : "count request has always one result.";
        int numberOfRecordings = cursor.getInt(cursor.getColumnIndexOrThrow("counter"));
        cursor.close();
        return numberOfRecordings > 0;
    }

    /**
     * A pack has enough audio only when its voice page files equal the page count exactly: with 12
     * pages, 12 files pass while 11 or 13 fail.
     */
    private static boolean hasEnoughAudioFiles(Context context, long language_packs) {
        Cursor counter = context.getContentResolver().query(PrimebookProvider.URI_PAGE_FILES, new String[]{"count(*) AS counter"}, "language_pack_id=?" + " AND " + "type_id=?", new String[]{String.valueOf(language_packs), "voice"}, null);
        assert counter.getCount() == 1 : "count returns always 1 result";
        counter.moveToFirst();
        int amountOfFiles = counter.getInt(counter.getColumnIndexOrThrow("counter"));
        counter.close();
        // The page count comes from getBookDetails, which reads the book's default-language pack
        // rather than this pack; if that pack has no row the map lacks TAG_PAGES and parseInt
        // receives null and throws NumberFormatException.
        int pageAmount = Integer.parseInt(BookModel.getBookDetails(context, BookModel.getBookIdByLanguagePack(context, language_packs)).get(BookModel.TAG_PAGES));
        return amountOfFiles == pageAmount;
    }

    /**
     * True when the recording has at least one file row within the given language pack;
     * placeholders are bound in order, recording id first, pack id second.
     */
    public static boolean hasRecording(Context context, long language_packs, long recordingId) {
        Cursor counter = context.getContentResolver().query(PrimebookProvider.URI_RECORDING_FILES_TABLE, new String[]{"count(*) AS counter"}, "recording_id=? AND EXISTS (SELECT * FROM recordings WHERE recordings._id=page_recording_files.recording_id AND recordings.language_pack=?)", new String[]{String.valueOf(recordingId), String.valueOf(language_packs)}, null);
        boolean worked = counter.moveToFirst();
        assert worked : "count request has always one result.";
        int amountOfFiles = counter.getInt(counter.getColumnIndexOrThrow("counter"));
        counter.close();
        return amountOfFiles > 0;
    }

    /**
     * Adds the page number as a third filter; at most one file per recording and page is expected,
     * which only the assert checks.
     */
    public static boolean hasRecording(Context context, long language_packs, long recordingId, int pageNumber) {
        Cursor counter = context.getContentResolver().query(PrimebookProvider.URI_RECORDING_FILES_TABLE, new String[]{"count(*) AS counter"}, "page_number=? AND recording_id=? AND EXISTS (SELECT * FROM recordings WHERE recordings._id=page_recording_files.recording_id AND recordings.language_pack=?)", new String[]{String.valueOf(pageNumber), String.valueOf(recordingId), String.valueOf(language_packs)}, null);
        boolean worked = counter.moveToFirst();
        assert worked : "count request has always one result.";
        int amountOfFiles = counter.getInt(counter.getColumnIndexOrThrow("counter"));
        assert amountOfFiles == 1 || amountOfFiles == 0;
        counter.close();
        return amountOfFiles > 0;
    }

    /**
     * A schedule row for the book means a cover download was already enqueued by loadImage and not
     * yet cleared.
     */
    private static boolean isAlreadyLoadingTheImage(Context context, long bookid) {
        Cursor counter;
        counter = context.getContentResolver().query(PrimebookProvider.URI_COVER_DOWNLOAD_SCHEDULE, new String[]{"count (*) as counter"}, "book_id=?", new String[]{String.valueOf(bookid)}, null);
        counter.moveToFirst();
        int amountOfRows = counter.getInt(counter.getColumnIndexOrThrow("counter"));
        counter.close();
        return amountOfRows > 0;
    }

    /**
     * Call this method to check if the given book in the database is "broken". A book marked as "broken", means missing
     * page files or voice files. This method does not check for missing meta-data like absent
     * languages!
     * <p>
     * This method runs on the same thread which calls this method!
     *
     * @param context This can be your application or activity context you have.
     * @return <code>true</code> if the book is broken, otherwise <code>false</code>
     */
    public static boolean isBookBroken(Context context, long bookId) {
        // Each pack is checked in turn and the first failure marks the book broken and returns;
        // only when every pack passes, including when the book has no packs at all, is the flag
        // cleared, so every call writes the flag once.
        Cursor languagePacks = context.getContentResolver().query(PrimebookProvider.URI_LANGUAGE_PACK, new String[]{"_id", "language_id"}, "book_id=" + bookId, null, null);
        int languagePackIdColumn = languagePacks.getColumnIndexOrThrow("_id");
        int languageCodeColumm = languagePacks.getColumnIndexOrThrow("language_id");
        while (languagePacks.moveToNext()) {
            long id = languagePacks.getLong(languagePackIdColumn);
            String languageCode = languagePacks.getString(languageCodeColumm);
            // The file check runs first for every pack, including the shared one.
            if (isLangaugePackBroken(context, id)) {
                BookModel.markBookAsBroken(context, bookId, true);
                languagePacks.close();
                return true;
            }
            // The shared pack is excused from the voice-file count, so only language-specific
            // packs must have one voice file per page.
            if (!"shared".equals(languageCode) && !hasEnoughAudioFiles(context, id)) {
                BookModel.markBookAsBroken(context, bookId, true);
                languagePacks.close();
                return true;
            }
        }
        languagePacks.close();
        BookModel.markBookAsBroken(context, bookId, false);
        return false;
    }

    /**
     * Compares the stored state with the failed-download constant; a missing book gives -1 from
     * getBookState, which is compared like any other value.
     */
    public static boolean isBookDownloadFailed(Context context, long book_id) {
        int state = getBookState(context, book_id);
        if (state == BookWithStateColumns.STATE_DOWNLOAD_FAILED) {
            return true;
        }
        return false;
    }

    /**
     * Same pattern as isBookDownloadFailed, compared against the downloading state.
     */
    public static boolean isBookDownloading(Context context, long book_id) {
        int state = getBookState(context, book_id);
        if (state == BookWithStateColumns.STATE_DOWNLOADING) {
            return true;
        } else
            return false;
    }

    /**
     * A pack counts as broken as soon as one of its page-file paths is absent on disk; a pack with
     * no file rows passes, and a null path makes the File constructor throw NullPointerException.
     */
    private static boolean isLangaugePackBroken(Context context, long id) {
        final Cursor files = context.getContentResolver().query(PrimebookProvider.URI_PAGE_FILES, new String[]{"_data"}, "language_pack_id=" +
                id, null, null);
        int pathColumn = files.getColumnIndexOrThrow("_data");
        while (files.moveToNext()) {
            String path = files.getString(pathColumn);
            File file = new File(path);
            if (!file.exists()) {
                files.close();
                return true;
            }
        }
        files.close();
        return false;
    }

    /**
     * Returns, depending on the given <code>date</code> parameter, that existing the document should be replaced by a new document.
     *
     * @return <code>true</code> if the local document differs from the server document.
     */
    public static boolean isUpdateNecessary(Context context, long bookId, String language_id, Date date) {

        // Counts packs of this book and language whose server timestamp is at least the given
        // date; the comparison runs on the formatted text, so it orders correctly only when
        // Constants.SQLITE_DATE_FORMAT sorts lexically.
        Cursor datedBooks = context.getContentResolver().query(PrimebookProvider.URI_LANGUAGE_PACK,
                new String[]{"count(*) AS counter"},
                "book_id=" + bookId + " AND " +
                        "updated_at_server>=?" + " AND " +
                        "language_id=?",
                new String[]{Constants.SQLITE_DATE_FORMAT.format(date), language_id}, null);
        int columnIndex = datedBooks.getColumnIndexOrThrow("counter");

        datedBooks.moveToFirst();
        int counter = datedBooks.getInt(columnIndex);
        datedBooks.close();

        // Zero matches covers both an older local copy and no local pack in that language at all;
        // in either case an update is reported as necessary.
        return counter == 0;
    }

    /**
     * Starts the download of a cover image.
     */
    public static synchronized void loadImage(Context context, long bookId) {
        // The class-wide lock of this static synchronized method keeps two callers from both
        // passing this check and enqueueing the same cover twice.
        if (!isAlreadyLoadingTheImage(context, bookId)) {
            String url = getCoverUrl(context, bookId);
            if (url == null) {
                throw new IllegalArgumentException("The given book does not exist.");
            }
            if (sDownloadManager == null) {
                sDownloadManager = new DownloadManager(context);
            }

            Request downloadRequest = DownloadUtility.initializeRequest(url, context);
            // The returned download id is stored with the book id so the schedule row links the
            // enqueued download to its book, and its presence blocks repeat enqueues.
            long id = sDownloadManager.enqueue(downloadRequest);

            ContentValues values = new ContentValues();
            values.put("book_id", bookId);
            values.put("download_id", id);
            context.getContentResolver().insert(PrimebookProvider.URI_COVER_DOWNLOAD_SCHEDULE, values);
        }
    }

    public static void markBookAsBroken(Context context, long bookId, boolean isBroken) {
        ContentValues values = new ContentValues();
        // Written against every book-table row whose id matches; isBookBroken calls this with true
        // or false after each check.
        values.put("broken", isBroken);
        context.getContentResolver().update(PrimebookProvider.URI_BOOK_TABLE, values, "_id=" + bookId, null);
    }

    /**
     * The reload schedule is keyed by server id, so the internal id is translated first; an
     * unknown book throws before any update is attempted.
     */
    public static void markBookAsFailed(Context context, long bookId, boolean isFailed) {
        final String external_book = getExternalBookId(context, bookId);
        String[] selectionArgs = new String[]{external_book};
        ContentValues values = new ContentValues();
        values.put("failed", isFailed);
        context.getContentResolver().update(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE,
                values, "book_id=?",
                selectionArgs);
    }

    /**
     * Hides the view and tags it with the book id before loading, so a view reused for another
     * book before the query finishes keeps its newer text.
     */
    public static void setAuthors(final Activity context, final TextView view, final long bookId) {
        if (view == null || bookId < 0) {
            return;
        }

        view.setVisibility(View.GONE);
        view.setTag(bookId);

        Thread loader = new Thread() {
            @Override
            public final void run() {

                String[] projection = new String[]{
                        "language_id",
                        "bgm_author",
                        "picture_author",
                        "story_author",
                        "voice_author"};

                // The shared pack is left out, so each block of text belongs to one real language.
                String selection = "book_id=" + bookId + " AND " +
                        "language_id" + "<>'shared'";

                // Runs on the worker thread, so the blocking provider query stays off the UI
                // thread.
                Cursor authors = context.getContentResolver().query(
                        PrimebookProvider.URI_LANGUAGE_PACK,
                        projection,
                        selection,
                        null, null);

                int bgmIndex = authors.getColumnIndexOrThrow("bgm_author");
                int artIndex = authors.getColumnIndexOrThrow("picture_author");
                int storyIndex = authors.getColumnIndexOrThrow("story_author");
                int voiceIndex = authors.getColumnIndexOrThrow("voice_author");
                int languageIndex = authors.getColumnIndexOrThrow("language_id");

                final StringBuilder authorsBuilder = new StringBuilder();

                while (authors.moveToNext()) {

                    final String language = authors.getString(languageIndex);
                    Locale loc = new Locale(language);
                    String languageName = loc.getDisplayLanguage();
                    final String bgmAuthor = authors.getString(bgmIndex);
                    final String artAuthor = authors.getString(artIndex);
                    final String storyAuthor = authors.getString(storyIndex);
                    final String voiceAuthor = authors.getString(voiceIndex);

                    // Each language adds its display name, then the voice, music, picture and
                    // story lines, each prefixed by a localized label, and a blank line; with two
                    // languages the text has two such blocks.
                    authorsBuilder.append(languageName).append("\n");
                    authorsBuilder.append(context.getString(R.string.voice_author)).append(voiceAuthor).append('\n');
                    authorsBuilder.append(context.getString(R.string.music_author)).append(bgmAuthor).append('\n');
                    authorsBuilder.append(context.getString(R.string.picture_author)).append(artAuthor).append('\n');
                    authorsBuilder.append(context.getString(R.string.story_author)).append(storyAuthor);
                    authorsBuilder.append("\n\n");
                }
                authors.close();

                // The lock is held only while the Runnable is posted; the Runnable itself runs
                // later on the UI thread, outside it.
                synchronized (view) {
                    context.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The tag is a boxed Long and bookId is boxed for equals, so text is
                            // applied only when the view still belongs to this book; visibility is
                            // restored either way.
                            if (view.getTag().equals(bookId)) {
                                view.setText(authorsBuilder.toString());
                            }
                            view.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

        };
        loader.start();
    }

    /**
     * Hides the image's parent, which must be a ViewGroup or the cast throws ClassCastException,
     * then asks BitmapUtilities to load the cover from the content path bookId/cover, through the
     * file cache when doCaching is set.
     */
    public static void setCoverBitmap(ImageView imageView, long bookId, int width, int height, boolean doCaching) {
        String imagePath = bookId + "/cover";
        Uri uriToBook = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, imagePath);
        ((ViewGroup) imageView.getParent()).setVisibility(View.GONE);
        if (doCaching) {
            BitmapUtilities.setFileCacheBitmap(imageView, uriToBook, width, height, 0);
        } else {
            BitmapUtilities.setFileBitmap(imageView, uriToBook, width, height, 0);
        }
    }

    /**
     * Same flow as setCoverBitmap with the content path bookId/pages/0/last_page.
     */
    public static void setLastPageBitmap(ImageView imageView, long bookId, int width, int height, boolean doCaching) {
        String imagePath = bookId + "/pages/0/last_page";
        Uri uriToBook = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, imagePath);
        ((ViewGroup) imageView.getParent()).setVisibility(View.GONE);
        if (doCaching) {
            BitmapUtilities.setFileCacheBitmap(imageView, uriToBook, width, height, 0);
        } else {
            BitmapUtilities.setFileBitmap(imageView, uriToBook, width, height, 0);
        }
    }

    /**
     * Same hide, tag, load and post pattern as setAuthors, for the title in the book's default
     * language.
     */
    public static void setTitleName(final Activity activity, final TextView titleView, final long bookId) {
        if (titleView == null || bookId < 0) {
            return;
        }
        titleView.setVisibility(View.GONE);
        titleView.setTag(bookId);
        Thread thread = new Thread() {
            @Override
            public final void run() {
                try {
                    // getBookTitle returns the empty string for a missing title pack, so the view
                    // may be shown with empty text.
                    final String title = getBookTitle(activity, bookId);
                    synchronized (titleView) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (titleView.getTag().equals(bookId)) {
                                    titleView.setText(title);
                                }
                                titleView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } catch (IllegalStateException e) {
                }
            }

        };
        thread.start();
    }
}
