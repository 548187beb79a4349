/*
 * Implements an Android content provider that hands every request to one of a fixed list of
 * handler objects, chosen by matching the request URI. The position of a handler in that static
 * list is the code registered with the UriMatcher, so matching a URI yields the list index of the
 * handler to use. The public URI constants are built during class initialization by looking up
 * each handler's path by its class. Query, insert, update and delete pass the context and the
 * shared database helper to the handler and then notify observers. Delete also removes files named
 * in the "_data" column, and openFile asks the handler to create a file when a write open finds
 * none.
 */
package jp.co.prirevia.primebook.contentprovider.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.primebook.contentprovider.database.ApplicationDBOpenHelper;
import jp.co.prirevia.primebook.contentprovider.database.SqlElementLister;
import jp.co.prirevia.primebook.contentprovider.database.books.BookTableLister;
import jp.co.prirevia.primebook.contentprovider.database.children.ChildrenTableLister;
import jp.co.prirevia.primebook.contentprovider.database.miscore.MIScoreTableLister;
import jp.co.prirevia.primebook.contentprovider.database.pages.PagesTableLister;
import jp.co.prirevia.primebook.contentprovider.database.pages.PagesViewLister;
import jp.co.prirevia.primebook.contentprovider.database.store.StoreTableLister;
import jp.co.prirevia.primebook.contentprovider.database.tempfile.TempFileTableLister;
import jp.co.prirevia.primebook.contentprovider.provider.books.BookBgmContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.books.BookCoverContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.books.BookPagesMediaContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.books.BookRecordingsContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.books.BookTableContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.books.BooksLanguagesContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.books.CoverDownloadScheduleHandler;
import jp.co.prirevia.primebook.contentprovider.provider.books.DeleteBookScheduleHandler;
import jp.co.prirevia.primebook.contentprovider.provider.books.LanguagePackContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.books.LanguagePackWithStateTableContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.books.RawBookTableContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.books.RecordingTableContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.books.ReloadBookScheduleHandler;
import jp.co.prirevia.primebook.contentprovider.provider.children.BooksChildrenContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.children.BookshelfContainsBookContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.children.ChildContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.children.ChildImageContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.children.ChildrenBooksContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.miscore.AnswerScoreTableContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.miscore.BookPagesQuestionContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.miscore.BooksLanguagesPagesQuestionContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.miscore.ChildAnswerScoreContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.miscore.ChildChoosesOptionContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.miscore.EnvTestContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.miscore.EnvTestSumContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.miscore.MiScoreValuesContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.miscore.OptionContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.miscore.QuestionContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.miscore.QuestionTypeContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.miscore.QuestionsOptionsContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.newmiscore.ChildScoreTableContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.pages.BookPagesContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.pages.BookPagesFilesContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.pages.BookPagesRecordingsContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.pages.BooksLanguagesPagesContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.pages.BooksLanguagesPagesFilesContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.pages.PageFilesContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.pages.PagesContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.pages.RecordingFilesTableContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.store.BookGenreContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.store.GenreContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.store.StoreBookContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.store.StoreMiCategoryContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.store.SupportedLanguagesContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.tempfile.TempFileTableContentHandler;

/**
 * Holds one SQLiteOpenHelper per provider instance, while the handler list, URI constants and
 * matcher are static and shared by every instance in the process.
 */
public class PrimebookProvider extends ContentProvider {

    private static final String TAG = PrimebookProvider.class.getSimpleName();
    /**
     * Every matcher entry and public URI uses this authority, so a URI with any other authority
     * gets no match and getHandlerFromUri rejects it.
     */
    public static final String AUTHORITY = "jp.co.prirevia.primebook.provider";
    /**
     * Order matters: each handler's index here is its UriMatcher code, and getUriByHandlerClass
     * returns the first handler whose class matches. This list must stay declared above the URI
     * constants, because static fields are initialized in textual order and those constants read
     * this list while the class initializes.
     */
    private static final List<ContentProviderHandler> CONTENT_HANDLER = Collections.unmodifiableList(Arrays.asList(
            new ContentProviderHandler[]{
                    new BookTableContentHandler(),
                    new BookPagesRecordingsContentHandler(),
                    new BookshelfContainsBookContentHandler(),
                    new ChildContentHandler(),
                    new AnswerScoreTableContentHandler(),
                    new ChildChoosesOptionContentHandler(),
                    new OptionContentHandler(),
                    new QuestionContentHandler(),
                    new QuestionTypeContentHandler(),
                    new PageFilesContentHandler(),
                    new PagesContentHandler(),
                    new ReloadBookScheduleHandler(),
                    new ChildrenBooksContentHandler(),
                    new BookPagesContentHandler(),
                    new BooksChildrenContentHandler(),
                    new BookCoverContentHandler(),
                    new TempFileTableContentHandler(),
                    new BookPagesMediaContentHandler(),
                    new BookBgmContentHandler(),
                    new LanguagePackContentHandler(),
                    new RawBookTableContentHandler(),
                    new QuestionsOptionsContentHandler(),
                    new BookPagesQuestionContentHandler(),
                    new BooksLanguagesPagesQuestionContentHandler(),
                    new BooksLanguagesContentHandler(),
                    new BooksLanguagesPagesFilesContentHandler(),
                    new BooksLanguagesPagesContentHandler(),
                    new BookPagesFilesContentHandler(),
                    new ChildImageContentHandler(),
                    new MiScoreValuesContentHandler(),
                    new LanguagePackWithStateTableContentHandler(),
                    new EnvTestContentHandler(),
                    new EnvTestSumContentHandler(),
                    new ChildAnswerScoreContentHandler(),
                    new DeleteBookScheduleHandler(),
                    new CoverDownloadScheduleHandler(),
                    new RecordingTableContentHandler(),
                    new RecordingFilesTableContentHandler(),
                    new BookRecordingsContentHandler(),
                    new StoreBookContentHandler(),
                    new GenreContentHandler(),
                    new StoreMiCategoryContentHandler(),
                    new SupportedLanguagesContentHandler(),
                    new ChildScoreTableContentHandler(),
                    new BookGenreContentHandler(),
            }
    ));
    /**
     * Passed in this order to ApplicationDBOpenHelper in onCreate.
     */
    private static final List<SqlElementLister> databaseTableLister = Collections.unmodifiableList(Arrays.asList(
            new SqlElementLister[]{
                    new PagesTableLister(),
                    new BookTableLister(),
                    new ChildrenTableLister(),
                    new TempFileTableLister(),
                    new MIScoreTableLister(),
                    new PagesViewLister(),
                    new StoreTableLister(),
            }
    ));

    public static final Uri URI_BOOK_TABLE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(BookTableContentHandler.class));
    public static final Uri URI_BOOKSHELF_CONTAINS_BOOK = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(BookshelfContainsBookContentHandler.class));
    public static final Uri URI_CHILD = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(ChildContentHandler.class));
    public static final Uri URI_ANSWER_SCORE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(AnswerScoreTableContentHandler.class));
    public static final Uri URI_CHILD_CHOOSES_OPTION = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(ChildChoosesOptionContentHandler.class));
    public static final Uri URI_OPTION = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(OptionContentHandler.class));
    public static final Uri URI_QUESTION = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(QuestionContentHandler.class));
    public static final Uri URI_QUESTION_TYPE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(QuestionTypeContentHandler.class));
    public static final Uri URI_PAGE_FILES = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(PageFilesContentHandler.class));
    public static final Uri URI_PAGES = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(PagesContentHandler.class));
    public static final Uri URI_RELOAD_BOOK_SCHEDULE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(ReloadBookScheduleHandler.class));
    public static final Uri URI_CHILDREN_BOOKS = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(ChildrenBooksContentHandler.class));
    public static final Uri URI_BOOK_PAGES = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(BookPagesContentHandler.class));
    public static final Uri URI_BOOKS_CHILDREN = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(BooksChildrenContentHandler.class));
    public static final Uri URI_BOOKS_COVER = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(BookCoverContentHandler.class));
    public static final Uri URI_TEMPFILE_TABLE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(TempFileTableContentHandler.class));
    public static final Uri URI_BOOKS_PAGES_FILES = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(BookPagesMediaContentHandler.class));
    public static final Uri URI_BOOK_BGM = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(BookBgmContentHandler.class));
    public static final Uri URI_LANGUAGE_PACK = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(LanguagePackContentHandler.class));
    public static final Uri URI_RAW_BOOK_TABLE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(RawBookTableContentHandler.class));
    /**
     * These three URIs add a literal segment after the handler path. The "/#" pattern registered
     * below accepts only digits, so these URIs match only if the handler's own path pattern
     * accepts a trailing word segment.
     */
    public static final Uri URI_BOOKS_PAGES_BGM = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(BookPagesFilesContentHandler.class) + "/bgm");
    public static final Uri URI_BOOKS_PAGES_VOICE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(BookPagesFilesContentHandler.class) + "/voice");
    public static final Uri URI_BOOKS_PAGES_ART = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(BookPagesFilesContentHandler.class) + "/art");
    public static final Uri URI_MI_SCORE_VALUES = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(MiScoreValuesContentHandler.class));
    public static final Uri URI_LANGUAGE_PACK_WITH_STATE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(LanguagePackWithStateTableContentHandler.class));
    public static final Uri URI_ENV_TEST = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(EnvTestContentHandler.class));
    public static final Uri URI_ENV_TEST_SUM = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(EnvTestSumContentHandler.class));
    public static final Uri URI_CHILD_ANSWER_SCORE_JOIN = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(ChildAnswerScoreContentHandler.class));
    public static final Uri URI_DELETE_SCHEDULE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(DeleteBookScheduleHandler.class));
    public static final Uri URI_COVER_DOWNLOAD_SCHEDULE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(CoverDownloadScheduleHandler.class));
    public static final Uri URI_RECORDING_TABLE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(RecordingTableContentHandler.class));
    public static final Uri URI_RECORDING_FILES_TABLE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(RecordingFilesTableContentHandler.class));
    public static final Uri URI_STORE_BOOK = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(StoreBookContentHandler.class));
    public static final Uri URI_STORE_SUPPORTED_LANGUAGES = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(SupportedLanguagesContentHandler.class));
    public static final Uri URI_STORE_MI_CATEGORY = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(StoreMiCategoryContentHandler.class));
    public static final Uri URI_STORE_GENRE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(GenreContentHandler.class));
    public static final Uri URI_STORE_BOOK_GENRE_RELATION = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(BookGenreContentHandler.class));
    public static final Uri URI_MI_SCORE = Uri.parse("content://" + AUTHORITY + "/" + getUriByHandlerClass(ChildScoreTableContentHandler.class));

    /**
     * NO_MATCH is the root code, so an unrecognized URI makes match() return -1, which
     * getHandlerFromUri turns into an exception.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Runs after the URI constants, since it follows them in the source. Each handler is
        // registered twice with the same code i. If the handler at index 3 has path p, then both
        // "p" and "p/42" return 3. Any row id in the URI is left for the handler to read.
        for (int i = 0; i < CONTENT_HANDLER.size(); i++) {
            String contentHandlerUri = CONTENT_HANDLER.get(i).getUri();
            uriMatcher.addURI(AUTHORITY, contentHandlerUri, i);
            uriMatcher.addURI(AUTHORITY, contentHandlerUri + "/#", i);
        }
    }

    /**
     * Assigned in onCreate and passed to every handler call, so handlers share one helper rather
     * than opening their own.
     */
    private SQLiteOpenHelper openHelper;

    /**
     * Deletion happens in two passes over the same selection. First the handler's query, with a
     * null projection, finds the rows. If that result has a "_data" column, each listed file that
     * exists is removed, and the result of File.delete is ignored. Only then are the rows deleted.
     * The files are therefore gone before the row delete runs, even if that delete then removes no
     * rows.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentProviderHandler handler = getHandlerFromUri(uri);
        Cursor cursor = handler.query(getContext(), openHelper, uri, null, selection, selectionArgs, null);
        // getColumnIndex returns -1 when the column is absent, so handlers whose rows carry no
        // file path skip the file step entirely.
        int dataColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        if (dataColumnIndex >= 0) {
            while (cursor.moveToNext()) {
                String fileFullName = cursor.getString(dataColumnIndex);
                File file = new File(fileFullName);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        // Closed before the row delete so the cursor is not held open while the same rows are
        // removed.
        cursor.close();

        int deletedRowCount = handler.delete(getContext(), openHelper, uri, selection, selectionArgs);
        // Observers of the request URI are told about the change, including cursors registered
        // through query.
        getContext().getContentResolver().notifyChange(uri, null);
        return deletedRowCount;
    }

    /**
     * Not synchronized, since it only maps the URI to a handler and asks it for the MIME type. An
     * unknown URI throws IllegalArgumentException, as it does in every other entry point.
     */
    @Override
    public String getType(Uri uri) {
        ContentProviderHandler handler = getHandlerFromUri(uri);
        return handler.getType(uri);
    }
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentProviderHandler handler = getHandlerFromUri(uri);
        Uri returnUri = handler.insert(getContext(), openHelper, uri, values);
        // Notifies the URI returned by the handler rather than the request URI. Observers
        // registered on the request URI hear about it only if they watch descendants and the
        // returned URI lies beneath it.
        getContext().getContentResolver().notifyChange(returnUri, null);
        return returnUri;
    }

    /**
     * Only builds the helper and returns true, which tells the platform the provider loaded.
     */
    @Override
    public boolean onCreate() {
        openHelper = new ApplicationDBOpenHelper(getContext(), databaseTableLister);
        return true;
    }

    /**
     * openFileHelper is the ContentProvider helper that queries this URI for its "_data" path and
     * opens that file. Because it goes through query, the handler decides which row and path
     * apply. When there is no row, no path or no file, it throws FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor parcelFileDescriptor;
        try {
            parcelFileDescriptor = openFileHelper(uri, mode);
        } catch (FileNotFoundException e) {
            // Any mode with a "w" takes this path, including "w", "wa", "rw" and "rwt". The
            // handler then creates the file and returns a descriptor for it.
            if (mode.contains("w")) {
                final ContentProviderHandler handler = getHandlerFromUri(uri);
                parcelFileDescriptor = handler.createFile(getContext(), uri, mode);
            } else {
                // A missing file is only created when opened for writing.
                throw e;
            }
        }
        return parcelFileDescriptor;
    }

    /**
     * Synchronized on the provider instance, like insert, update and delete, so these calls on one
     * instance never run at the same time.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentProviderHandler handler = getHandlerFromUri(uri);
        Cursor cursor = handler.query(getContext(), openHelper, uri, projection, selection, selectionArgs, sortOrder);
        // Registers the cursor for change notifications on the request URI, so a later insert,
        // update or delete that notifies this URI tells its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentProviderHandler handler = getHandlerFromUri(uri);
        int updatedRowCount = handler.update(getContext(), openHelper, uri, values, selection, selectionArgs);
        // Notifies the request URI even when the handler reports zero updated rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return updatedRowCount;
    }

    /**
     * The matcher code is used directly as a list index. The range check rejects -1 for unmatched
     * URIs, and any code outside the list, before get() is called.
     */
    private ContentProviderHandler getHandlerFromUri(Uri uri) {
        ContentProviderHandler handler;
        int matchedId = uriMatcher.match(uri);
        if (matchedId >= 0 && matchedId < CONTENT_HANDLER.size()) {
            handler = CONTENT_HANDLER.get(matchedId);
        } else {
            throw new IllegalArgumentException("URI does not exist (" + uri.toString() + ").");
        }
        return handler;
    }

    /**
     * Compares classes exactly with ==, so a subclass of handlerClass does not match. When more
     * than one entry has the same class, the first in list order wins. Called only while the URI
     * constants are being initialized, and a missing class becomes an initialization failure of
     * this provider class.
     */
    private static String getUriByHandlerClass(Class<? extends ContentProviderHandler> handlerClass) {
        String uri = null;
        for (int i = 0; i < CONTENT_HANDLER.size(); i++) {
            ContentProviderHandler handler = CONTENT_HANDLER.get(i);
            if (handlerClass == handler.getClass()) {
                uri = handler.getUri();
                break;
            }
        }
        if (uri == null) {
            throw new IllegalArgumentException("This handler does not exist in the CONTENT_HANDLER!");
        }
        return uri;
    }

    /**
     * Returns true only when the state is MEDIA_MOUNTED, because both flags must be set. For
     * example, MEDIA_MOUNTED_READ_ONLY sets available to true and writeable to false, so the
     * result is false. That makes read-only storage indistinguishable from no storage for callers.
     */
    public static boolean hasExternalStorage() {
        boolean extStorageAvailable;
        boolean extStorageWriteable;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            extStorageAvailable = extStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            extStorageAvailable = true;
            extStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            extStorageAvailable = extStorageWriteable = false;
        }
        // A true result requires both flags, which only the MEDIA_MOUNTED branch sets.
        return extStorageAvailable && extStorageWriteable;
    }

}
