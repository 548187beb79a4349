package jp.co.prirevia.primebook.service.jsondatabasemapper;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

import jp.co.prirevia.primebook.service.jsonparser.entities.Page;

/**
 * PageMapper
 *
 * Maps the given page into content provider operations.
 */
public interface PageJsonDatabaseMapper {

    /**
     * Return the calculated content provider operations from the given page.
     * The content provider operations will be added into given
     * contentProviderOperations list pointer.
     * 
     * @param page
     *            The page that comes from server and we need to insert into the
     *            database.
     * @param languagePackBackReferenceIndexOrder
     *            The index order where in contentProviderOperation the language
     *            pack resides, so that we will always have a back reference to
     *            the language pack.
     * @param contentProviderOperations
     *            The content provider operations list pointer. Our calculated
     *            content provider operations will be added into this object.
     * */
    void mapToDatabase(Page page, int languagePackBackReferenceIndexOrder,
            ArrayList<ContentProviderOperation> contentProviderOperations);

}
