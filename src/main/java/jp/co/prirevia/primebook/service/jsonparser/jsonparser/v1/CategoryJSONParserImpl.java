/*
 * Parses a category JSON object into a Category holding its id, name, cover image URL, declared
 * book count and the set of its books. The scalar fields are read at once. Each book object is
 * wrapped by LazyBookJSONParserImpl, so book fields are only parsed when first read, and
 * book-level errors surface then, not here. The declared count is checked against the resulting
 * set before an anonymous GenericCategory is built that returns the captured values.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.service.jsonparser.entities.Book;
import jp.co.prirevia.primebook.service.jsonparser.entities.Category;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericCategory;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.CategoryJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryJSONParserImpl implements CategoryJSONParser {

    private Resources resources;

    public CategoryJSONParserImpl(Resources resources) {
        this.resources = resources;
    }

    @Override
    public @NonNull
    Category parseCategory(@NonNull JSONObject jsonCategory) throws JSONException {
        final String id = jsonCategory.getString(resources.getString(R.string.category_json_key_id));
        final String name = jsonCategory.getString(resources.getString(R.string.category_json_key_name));
        final String coverImageURL = jsonCategory.getString(resources.getString(R.string.category_json_key_cover_image_url));
        final int bookNumber = jsonCategory.getInt(resources.getString(R.string.category_json_key_book_number));

        Set<Book> bookSet = new HashSet<>();
        JSONArray jsonBookArray = jsonCategory.getJSONArray(resources.getString(R.string.category_json_key_books_array));
        for (int i = 0; i < jsonBookArray.length(); i++) {
            JSONObject jsonBook = jsonBookArray.getJSONObject(i);
            // Book objects are not read here; a malformed book passes this loop and fails only
            // when a getter on it is first called.
            bookSet.add(new LazyBookJSONParserImpl(resources).parseBook(jsonBook));
        }

        final Set<Book> unmodifiableBooks = Collections.unmodifiableSet(bookSet);

        // The comparison uses the set's size, so books that the HashSet treats as equal count
        // once; for example, book_number 3 with three entries, two of them equal, gives size 2 and
        // throws.
        if (bookNumber != unmodifiableBooks.size()) {
            throw new IllegalArgumentException("The amount of the books (" + unmodifiableBooks
                    .size() + ") and the element book_number (" + bookNumber +") should be equal.");
        }

        // Getters return the captured locals, and getBooks hands out the read-only set, so callers
        // cannot change the category's books.
        return new GenericCategory() {
            @Override
            @Compare
            public String getID() {
                return id;
            }

            @Override
            @Compare
            public String getName() {
                return name;
            }

            @Override
            @Compare
            public String getCoverImageLink() {
                return coverImageURL;
            }

            @Override
            @Compare
            public int getBookQuantity() {
                return bookNumber;
            }

            @Override
            @Compare
            public Set<Book> getBooks() {
                return unmodifiableBooks;
            }
        };
    }
}
