// Not outside code: the setting that the network stand-ins (AndroidHttpClient, DownloadManager)
// share, and the route that brings the app's own java.net.URL connections (commons-io's IOUtils,
// Picasso) to it. The app names its store server https://store.example; those requests go to the
// address in the system property primebook.store instead (e.g. http://127.0.0.1:8080, where the
// store.StoreServer stand-in runs).
package standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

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

    /**
     * Points the app's requests for the store at {@code address}. From the first call on, every
     * https URL made in this JVM connects through {@link #rewrite}; a URL made before keeps its
     * handler, so this comes before the app runs.
     */
    public static void set(String address) {
        System.setProperty(PROPERTY, address);
        try {
            // a URL of the JVM's own https handler, made before the factory is in place
            final URL plainHttps = new URL(STORE + "/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL(plainHttps, rewrite(url.toString())).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // the JVM takes one factory, set by an earlier call; it reads the property anew each time
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
