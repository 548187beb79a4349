package jp.co.prirevia.primebook.contentprovider.provider.utility;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.books.LanguagePackColumns;
import jp.co.prirevia.primebook.contentprovider.database.store.SupportedLanguagesColumns;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

/**
 * Helpers for the language codes of books ("ja", "en", ...).
 */
public final class LanguageUtilities {

    /** Language code of the pack every book shares; it is no language of its own. */
    private static final String SHARED = "shared";

    private LanguageUtilities() {
    }

    /**
     * Returns the language the book is shown in by default: the device language when the book has
     * it, otherwise the first of its languages in alphabetical order.
     *
     * @throws IllegalStateException when the book has no language pack (yet)
     */
    public static String getDefaultLanguageForBook(long bookId, Context context) {
        // The sort puts the device language first, so element 0 is the device language when the
        // book has it. For example, device "ja" and {"fr", "ja_JP", "en"} give ["ja_JP", "en",
        // "fr"].
        List<String> languages = sortLanguagesToPriority(context.getResources(),
                getLanguagesForBook(bookId, context));
        // Empty when the book has no pack rows at all, or only the shared pack.
        if (languages.isEmpty()) {
            throw new IllegalStateException("The book " + bookId + " has no language pack.");
        }
        return languages.get(0);
    }

    /**
     * Returns the number of languages installed for the book, not counting the shared pack.
     */
    public static int getLanguageCountForBook(long bookId, Context context) {
        return getLanguagesForBook(bookId, context).size();
    }

    /**
     * Returns every language that some book of the store supports.
     */
    public static Set<String> getAllLanguages(Context context) {
        Set<String> languages = new HashSet<String>();
        Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_STORE_SUPPORTED_LANGUAGES,
                new String[]{SupportedLanguagesColumns.KEY_LANGUAGE_CODE}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // A HashSet has no order, so callers that need one sort through
                    // sortLanguagesToPriority.
                    languages.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return languages;
    }

    /**
     * Returns the languages sorted alphabetically, with those of the device language first (a code
     * matches by its part before '_' or '-', so "zh_TW" counts as "zh").
     */
    public static List<String> sortLanguagesToPriority(Resources resources, Set<String> languages) {
        // The device language is compared without regard to case, so "JA" and "ja" match alike.
        final String deviceLanguage = resources.getConfiguration().locale.getLanguage();
        List<String> sorted = new ArrayList<String>(languages);
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                boolean aFirst = isLanguage(a, deviceLanguage);
                boolean bFirst = isLanguage(b, deviceLanguage);
                if (aFirst != bFirst) {
                    // Codes of the device language go before all others. The codes within each
                    // group then follow String.compareTo, which is case sensitive ("EN" sorts
                    // before "de").
                    return aFirst ? -1 : 1;
                }
                return a.compareTo(b);
            }
        });
        return sorted;
    }

    private static boolean isLanguage(String code, String language) {
        // With a limit of 2 only the first segment is split off. A code without '_' or '-' is
        // taken whole, so "zh_Hant_TW" gives "zh".
        String base = code.split("[_-]", 2)[0];
        return base.equalsIgnoreCase(language);
    }

    /**
     * Returns the language codes of the book's packs, without the shared pack.
     */
    private static Set<String> getLanguagesForBook(long bookId, Context context) {
        // This is a set, so two pack rows of one language count as one language.
        Set<String> languages = new HashSet<String>();
        // The shared pack is left out in the query itself, so neither the count nor the default
        // language can ever pick it.
        Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_LANGUAGE_PACK,
                new String[]{LanguagePackColumns.KEY_LANGUAGE_ID},
                LanguagePackColumns.KEY_BOOK_ID + "=? AND " + LanguagePackColumns.KEY_LANGUAGE_ID + "<>?",
                new String[]{String.valueOf(bookId), SHARED}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    languages.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return languages;
    }
}
