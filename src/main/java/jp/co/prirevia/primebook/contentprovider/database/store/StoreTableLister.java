/*
 * Supplies the five store table descriptors as one read-only list. Each call creates new
 * instances, in the order store books, supported languages, genres, mi categories, book-genre
 * links.
 */
package jp.co.prirevia.primebook.contentprovider.database.store;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.primebook.contentprovider.database.SqlElement;
import jp.co.prirevia.primebook.contentprovider.database.SqlElementLister;

public class StoreTableLister implements SqlElementLister {
	@Override
	public List<SqlElement> listSqlElements() {
		return Collections.unmodifiableList(Arrays.<SqlElement>asList(new StoreBookTable(), new SupportedLanguagesTable(), new GenreTable(), new StoreMiCategoryTable(), new BookGenreTable()));
	}

}
