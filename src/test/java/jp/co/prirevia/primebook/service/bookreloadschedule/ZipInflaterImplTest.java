/*
 * Tests ZipInflaterImpl.inflateJson. It reads an info.json entry from a zip given as a file
 * descriptor and writes a language pack, with its pages, questions, options and per-category
 * answer scores, into the provider. The test JSON uses single quotes and becomes real JSON when
 * every ' is swapped for " on zipping. Every inflate goes into the first book row, which is
 * created when none exists, and the checks count rows per table through the provider.
 */
package jp.co.prirevia.primebook.service.bookreloadschedule;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipInflaterImplTest {

    /**
     * Filled with an option's text, its category, the score for that category and the score for
     * the other options' categories.
     */
    private static final String OPTION = "{'content':'%s','mi_category':'%s','score_for_mmi':%d,'score_for_others':%d}";
    // an mmi question: no option is its correct answer
    private static final String QUESTION = "{'id':'q1','title':'Which?',"
            + "'content':'Pick one','type':'mmi','mi_category':'MI_MUSIC','correct_answer':'',"
            + "'options':[" + String.format(OPTION, "Sing", "MI_MUSIC", 3, 1) + ","
            + String.format(OPTION, "Count", "MI_LOGICMATH", 2, 0) + "]}";
    /**
     * Two pages, 0 and 1; only page 1 carries the question.
     */
    private static final String PACK = "{'book_title':'Moon','language_code':'en','description':'d',"
            + "'story_author':'s','background_music_author':'b','voice_author':'v','picture_author':'p',"
            + "'recommended_age_range':'3-5','server_update_time':'2026-01-02T03:04:05Z','pages':["
            + "{'id':'p0','page_number':0,'voice_available':true,'background_sound_available':false,"
            + "'subtitle':'Once','updated_at':'2026-01-02T03:04:05Z'},"
            + "{'id':'p1','page_number':1,'voice_available':true,'background_sound_available':true,"
            + "'subtitle':'Then','updated_at':'2026-01-02T03:04:05Z','questions':[" + QUESTION + "]}]}";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void languagePackJsonIsMappedIntoPagesQuestionsOptionsAndScores() throws IOException {
        // inflateJson returns the id of the new pack, which the page count filters on.
        int packId = inflate(PACK);

        assertEquals(2, count(PrimebookProvider.URI_PAGES, "language_pack_id=" + packId));
        assertEquals(1, count(PrimebookProvider.URI_QUESTION, null));
        assertEquals(2, count(PrimebookProvider.URI_OPTION, null));
        // each option scores its own category and every other option's category
        assertEquals(4, count(PrimebookProvider.URI_ANSWER_SCORE, null));
        // Worked case: the two options each score both categories, which makes 2 × 2 = 4 score
        // rows. Sing's row for its own MI_MUSIC holds 3, and Count's row for MI_MUSIC, the other
        // option's category, holds Count's 0. CAST makes the comparison numeric whatever type
        // value is stored as.
        assertEquals(1, count(PrimebookProvider.URI_ANSWER_SCORE, "category_id='MI_MUSIC' AND CAST(value AS REAL)=3"
                + " AND option_id=(SELECT _id FROM options WHERE content='Sing')"));
        assertEquals(1, count(PrimebookProvider.URI_ANSWER_SCORE, "category_id='MI_MUSIC' AND CAST(value AS REAL)=0"
                + " AND option_id=(SELECT _id FROM options WHERE content='Count')"));
    }

    @Test
    public void inflatingTheSameLanguageAgainReplacesItsPack() throws IOException {
        inflate(PACK);
        // The second inflate of the same language yields one pack, and its pages, the single
        // question and the two options are the only such rows left.
        int packId = inflate(PACK);

        assertEquals(1, count(PrimebookProvider.URI_LANGUAGE_PACK, null));
        assertEquals(2, count(PrimebookProvider.URI_PAGES, null));
        assertEquals(2, count(PrimebookProvider.URI_PAGES, "language_pack_id=" + packId));
        assertEquals(1, count(PrimebookProvider.URI_QUESTION, null));
        assertEquals(2, count(PrimebookProvider.URI_OPTION, null));
    }

    @Test
    public void aQuestionListedTwiceOnAPageIsStoredOnce() throws IOException {
        // The question listed twice adds neither a second question row nor more options.
        inflate(PACK.replace(QUESTION, QUESTION + "," + QUESTION));

        assertEquals(1, count(PrimebookProvider.URI_QUESTION, null));
        assertEquals(2, count(PrimebookProvider.URI_OPTION, null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void zipWithoutInfoJsonIsRefused() throws IOException {
        // The only entry is pages/info.json rather than a top-level info.json, and the call
        // throws.
        new ZipInflaterImpl(context).inflateJson(1, zip("pages/info.json", PACK));
    }

    private int inflate(String json) throws IOException {
        // The book id is narrowed from long to int for inflateJson.
        return new ZipInflaterImpl(context).inflateJson((int) book(), zip("info.json", json));
    }

    /**
     * Reuses the first book row if one exists, so repeated inflates in a test target the same
     * book, and otherwise inserts one with fixed values.
     */
    private long book() {
        Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_RAW_BOOK_TABLE,
                new String[]{"_id"}, null, null, null);
        boolean exists = cursor.moveToFirst();
        long id = exists ? cursor.getLong(0) : -1;
        cursor.close();
        if (exists) {
            return id;
        }
        ContentValues book = new ContentValues();
        book.put("book_server_id", "moon");
        book.put("cover_image_url", "");
        book.put("add_date", "2026-01-01 00:00:00");
        book.put("broken", false);
        return Long.parseLong(context.getContentResolver().insert(PrimebookProvider.URI_RAW_BOOK_TABLE, book).getLastPathSegment());
    }

    private ParcelFileDescriptor zip(String entry, String json) throws IOException {
        // The zip is written to a temporary file in the cache dir and handed over opened
        // read-only.
        File file = File.createTempFile("pack", ".zip", context.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            // Every single quote becomes a double quote, so no JSON value here may contain an
            // apostrophe.
            out.write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private int count(Uri uri, String selection) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
