// Not outside code: the setting that the network stand-ins (AndroidHttpClient, org.a.a.a.b,
// DownloadManager, the image loader com.b.a.w) share. The app names its store server
// https://store.example; they send those requests to the address in the system property
// primebook.store instead (e.g. http://127.0.0.1:8080, where the store.StoreServer stand-in runs).
package standin;

public final class StoreAddress {
    public static final String PROPERTY = "primebook.store";
    private static final String STORE = "https://store.example";

    private StoreAddress() {
    }

    /**
     * The url with the store's address replaced by the one set in primebook.store; other urls are
     * returned as they are.
     *
     * @throws IllegalStateException for a store url while no address is set: nothing goes out
     */
    public static String rewrite(String url) {
        if (url == null || !url.startsWith(STORE + "/")) {
            return url;
        }
        String address = System.getProperty(PROPERTY);
        if (address == null) {
            throw new IllegalStateException("No store address: set -D" + PROPERTY + "=http://127.0.0.1:PORT");
        }
        return address + url.substring(STORE.length());
    }
}
