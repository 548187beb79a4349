package jp.co.prirevia.primebook.service.jsondatabasemapper;

import jp.co.prirevia.primebook.service.jsonparser.entities.LanguagePack;

/**
 *LanguageMapper
 *
 * Maps a language pack into the database.
 */
public interface LanguagePackJsonDatabaseMapper {

    /**
     * Stores the entire language pack with its pages, questions and options
     * in the database.
     *
     * @param languagePack
     *            The language pack JSON that we are parsing from the server.
     * @param bookId
     *            The book id that the language pack belongs to.
     *
     * @return The ID of the inserted language pack.
     * */
    int mapToDatabase(LanguagePack languagePack, int bookId);

}
