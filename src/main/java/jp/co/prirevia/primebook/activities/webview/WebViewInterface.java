package jp.co.prirevia.primebook.activities.webview;

import org.json.JSONException;

/**
 * Interface used for all functions available for js and android.
 *
 * @see WebViewInterfaceImpl
 */
public interface WebViewInterface {

    /**
     * Takes one JSON object naming the book, its shared zip and the languages to fetch; a
     * malformed payload throws JSONException to the caller.
     */
    void downloadBook(String json) throws JSONException;
    String getAllDownloadedBooks();
    String getDownloadStatus(String bookId);
}
