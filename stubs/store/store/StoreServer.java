// Stand-in for the app's store server (https://store.example): a small HTTP server on this machine
// (the JDK's com.sun.net.httpserver) that answers the app's store requests from a folder of books,
// one folder per book id:
//   <id>/book.json  the book's catalogue entry (store_version_3_json_key_* keys) without book_id,
//                   cover_image_url and supported_languages, which the server adds; "genres":
//                   {"<genre id>": "<name>"} lists its genres, "paid": true makes it a paid book
//   <id>/cover.png  its cover
//   <id>/shared/, <id>/<language>/  its packs: info.json (a version 2 language pack) and the media
//                   in sub folders (images/page0.png, ...), zipped when they are asked for
// Its answers name the store by its public address, as the app's own URLs do; the app's network
// stand-ins send such requests here (standin.StoreAddress).
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreServer {
    private static final String STORE = "https://store.example";
    private static final String SHARED = "shared";
    private static final Pattern BOOK_FILE = Pattern.compile("/m/books/(\\w+)/(cover\\.png|(\\w+)\\.zip)");

    private final HttpServer mServer;
    private final File mBooks;

    private StoreServer(HttpServer server, File books) {
        mServer = server;
        mBooks = books;
    }

    /**
     * Starts a server for the books in the folder on the loopback port (0: any free one). The app
     * reaches it once the system property standin.StoreAddress.PROPERTY holds {@link #address()}.
     */
    public static StoreServer start(int port, File books) throws IOException {
        if (!books.isDirectory()) {
            throw new IOException("No folder of books: " + books);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StoreServer store = new StoreServer(server, books);
        server.createContext("/m/", store::handle);
        server.start();
        return store;
    }

    /** Usage: StoreServer PORT BOOKS_FOLDER */
    public static void main(String[] args) throws IOException {
        System.out.println("store server at " + start(Integer.parseInt(args[0]), new File(args[1])).address());
    }

    /** The address the server answers on, e.g. http://127.0.0.1:8080 */
    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher file = BOOK_FILE.matcher(path);
            if (path.equals("/m/bookstore_for_android.json")) {
                catalogue(exchange);
            } else if (path.equals("/m/purchasable_items.json")) {
                send(exchange, 200, purchasableItems().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/m/verify_payment_request") && exchange.getRequestMethod().equals("POST")) {
                verify(exchange, form(exchange).get("book_id"));
            } else if (file.matches() && file.group(3) == null && new File(mBooks, file.group(1) + "/cover.png").isFile()) {
                send(exchange, 200, Files.readAllBytes(new File(mBooks, file.group(1) + "/cover.png").toPath()));
            } else if (file.matches() && file.group(3) != null && packs(file.group(1)).contains(file.group(3))) {
                send(exchange, 200, zip(new File(mBooks, file.group(1) + "/" + file.group(3))));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    /** The ids of the books: the folders holding a book.json, in name order. */
    private List<String> bookIds() {
        List<String> ids = new ArrayList<>();
        File[] folders = mBooks.listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (new File(folder, "book.json").isFile()) {
                    ids.add(folder.getName());
                }
            }
        }
        ids.sort(null);
        return ids;
    }

    private JSONObject read(File json) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
    }

    /** The book's packs, "shared" and its languages: its folders holding an info.json. */
    private List<String> packs(String id) {
        File[] folders = new File(mBooks, id).listFiles();
        List<String> packs = new ArrayList<>();
        if (new File(mBooks, id + "/book.json").isFile() && folders != null) {
            for (File folder : folders) {
                if (new File(folder, "info.json").isFile()) {
                    packs.add(folder.getName());
                }
            }
        }
        packs.sort(null);
        return packs;
    }

    private List<String> languages(String id) {
        return packs(id).stream().filter(pack -> !pack.equals(SHARED)).collect(Collectors.toList());
    }

    private void catalogue(HttpExchange exchange) throws IOException, JSONException {
        JSONArray books = new JSONArray();
        Map<String, JSONObject> genres = new TreeMap<>();
        for (String id : bookIds()) {
            JSONObject book = read(new File(mBooks, id + "/book.json"));
            book.remove("paid");
            Object listed = book.remove("genres");
            JSONObject bookGenres = listed instanceof JSONObject ? (JSONObject) listed : new JSONObject();
            for (Iterator<String> keys = bookGenres.keys(); keys.hasNext(); ) {
                String genre = keys.next();
                if (!genres.containsKey(genre)) {
                    genres.put(genre, new JSONObject().put("id", genre).put("name", bookGenres.getString(genre))
                            .put("books", new JSONArray()));
                }
                genres.get(genre).getJSONArray("books").put(id);
            }
            books.put(book.put("book_id", id).put("cover_image_url", STORE + "/m/books/" + id + "/cover.png")
                    .put("supported_languages", new JSONArray(languages(id))));
        }
        byte[] body = new JSONObject().put("genres", new JSONArray(genres.values())).put("books", books)
                .toString().getBytes(StandardCharsets.UTF_8);
        String etag = '"' + sha1(body) + '"';
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null);
        } else {
            send(exchange, 200, body);
        }
    }

    /** The product ids of the paid books. */
    private JSONArray purchasableItems() throws IOException, JSONException {
        JSONArray items = new JSONArray();
        for (String id : bookIds()) {
            if (read(new File(mBooks, id + "/book.json")).optBoolean("paid")) {
                items.put("primebook." + id.toLowerCase());
            }
        }
        return items;
    }

    /**
     * A free book gets the addresses of its zips; a paid one is refused, since no purchase of this
     * stand-in's books can be verified.
     */
    private void verify(HttpExchange exchange, String id) throws IOException, JSONException {
        if (id == null || !bookIds().contains(id)) {
            send(exchange, 404, new byte[0]);
        } else if (read(new File(mBooks, id + "/book.json")).optBoolean("paid")) {
            send(exchange, 401, new byte[0]);
        } else {
            JSONObject languages = new JSONObject();
            for (String language : languages(id)) {
                languages.put(language, new JSONObject().put("store_json_updated_at", updatedAt(id, language))
                        .put("store_json_url", STORE + "/m/books/" + id + "/" + language + ".zip"));
            }
            send(exchange, 200, new JSONObject()
                    .put("store_json_url_shared", STORE + "/m/books/" + id + "/" + SHARED + ".zip")
                    .put("store_json_updated_at_shared", updatedAt(id, SHARED))
                    .put("store_json_lang_mapping", languages).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String updatedAt(String id, String pack) throws IOException, JSONException {
        return read(new File(mBooks, id + "/" + pack + "/info.json")).getString("server_update_time");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The folder's files, named by their paths inside it. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Path root = folder.toPath();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] data) {
        try {
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the body (null: none, as for 304). */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
