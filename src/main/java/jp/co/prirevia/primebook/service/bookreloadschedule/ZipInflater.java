package jp.co.prirevia.primebook.service.bookreloadschedule;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Unpacks a downloaded book zip into the database and the stored page files.
 */
public interface ZipInflater {

    /**
     * Reads info.json from the zip and stores it as a language pack of the given book.
     *
     * @return the id of the new language_pack row
     */
    int inflateJson(int bookId, ParcelFileDescriptor pfd) throws IOException;

    /**
     * Stores the media entries of the zip as page files of the given language pack.
     */
    void inflateMedia(ParcelFileDescriptor pfd, int packId) throws IOException;
}
