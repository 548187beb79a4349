/*
 * Unpacks a downloaded language-pack zip, read through a ParcelFileDescriptor, into the app's
 * content provider. inflateJson scans the archive for info.json, parses it into a LanguagePack and
 * maps it into the database for a book. inflateMedia walks every entry, derives a page number and
 * a type from the entry name, and streams the bytes to provider URIs. Entries typed "art" are
 * resized to the device's landscape size and split into half-images written under book-table URIs,
 * while other media each get a new row in the pages-files table.
 */
package jp.co.prirevia.primebook.service.bookreloadschedule;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.contentprovider.provider.utility.BitmapUtilities;
import jp.co.prirevia.primebook.service.DownloadUtility;
import jp.co.prirevia.primebook.service.jsondatabasemapper.LanguagePackJsonDatabaseMapperImpl;
import jp.co.prirevia.primebook.service.jsonparser.entities.LanguagePack;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.v2.LanguagePackJSONParserImpl;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

class ZipInflaterImpl implements ZipInflater {

    /**
     * Used only when inflateJson fails to parse the JSON.
     */
    private static final String TAG = "PRIMEBOOK " + ZipInflaterImpl.class.getSimpleName();
    /**
     * Entry name handled outside PATTERN: it gets page 0, and this path string itself becomes its
     * type, so it is stored like other non-art media.
     */
    private static final String DEFAULT_BGM_IN_ZIP = "audio/default_bgm.mp3";

    /**
     * Captures a directory, a letters-and-underscores file prefix and the page digits before an
     * extension; for "art/page_front12.png", group 2 is "page_front" and group 3 is "12". find()
     * is used, so the match may begin partway into a deeper path.
     */
    private static final Pattern PATTERN = Pattern.compile("([a-zA-Z_]+)/([a-zA-Z_]+)(\\d+)\\..+");
    /**
     * Maps a file prefix (PATTERN group 2) to a type name; a prefix absent from this map yields a
     * null type, and inflateMedia then skips the entry.
     */
    private static final Map<String, String> PATH_TO_URI_CONVERTER;

    static {
        // Only "page" maps to "art", the one type inflateMedia sends to the image splitter; every
        // other value becomes the type_id of a pages-files row.
        Map<String, String> pathToUrlConverter = new HashMap<>();
        pathToUrlConverter.put("voice_page", "voice");
        pathToUrlConverter.put("page", "art");

        pathToUrlConverter.put("page_front", "art_front");
        pathToUrlConverter.put("page_back", "art_back");
        pathToUrlConverter.put("page_zero", "art_zero");
        pathToUrlConverter.put("page_last", "last_page");

        pathToUrlConverter.put("bgm_page", "bgm");
        PATH_TO_URI_CONVERTER = Collections.unmodifiableMap(pathToUrlConverter);
    }

    /**
     * Source of the content resolver, the window service and the resources used by every method
     * here.
     */
    private Context mContext;

    public ZipInflaterImpl(Context context) {
        mContext = context;
    }

    /**
     * Inserts a pages-files row stamped with the current time, the pack, the page, the type and a
     * new temp-file path from DownloadUtility as _data; the returned row URI is what inflateMedia
     * opens for writing the entry bytes.
     */
    private Uri addDatabaseEntry(String type, int pack, int page) throws IOException {
        Uri booksPagesFiles = PrimebookProvider.URI_BOOKS_PAGES_FILES;
        ContentValues values = new ContentValues();
        values.put("download_date", Constants.SQLITE_DATE_FORMAT.format(new Date()));
        values.put("language_pack_id", pack);
        values.put("page_number", page);
        values.put("_data", DownloadUtility.getNewTempFile(getContext()));
        values.put("type_id", type);
        return getContentResolver().insert(booksPagesFiles, values);
    }

    private ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Returns the screen size as (long side, short side) so art is fitted to a landscape layout
     * whatever the current orientation.
     */
    private Point getLandscapeSize() {
        // デバイスの横幅、高さを取得
        // TODO : put this int Utilities?
        final WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        Point p = new Point();
        DisplayMetrics metrics = new DisplayMetrics();

        // Display.getSize only exists from HONEYCOMB_MR2 on, so older devices fill p from the
        // width and height getters.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            p.x = display.getWidth();
            p.y = display.getHeight();
        } else {
            display.getSize(p);
        }
        display.getMetrics(metrics);

        int x;
        int y;
        // Already landscape: the metrics size is used as it stands.
        if (metrics.widthPixels > metrics.heightPixels) {
            x = metrics.widthPixels;
            y = metrics.heightPixels;
        } else {
            // Portrait: the height gap between the two readings is taken off the short side after
            // swapping; p = 1080x1920 and metrics height 1800 give a gap of 120 and a result of
            // 1920x960.
            int navigationBarHeight = p.y - metrics.heightPixels;
            x = p.y;
            y = p.x - navigationBarHeight;
        }
        return new Point(x, y);
    }

    /**
     * Returns the page number for an entry name, or -1 when the name fits neither the default BGM
     * path nor PATTERN; such names also get a null type, so the -1 is never stored.
     */
    private int getPageByName(String name) {
        int p = -1;
        if (DEFAULT_BGM_IN_ZIP.equals(name)) {
            p = 0;
        } else {
            Matcher m = PATTERN.matcher(name);
            if (m.find()) {
                // A digit run too long for an int makes parseInt throw NumberFormatException,
                // which ends the whole inflation.
                p = Integer.parseInt(m.group(3));
            } else {
                // bad file or not a relevant name.
                new StringBuilder("The file does not fix into the pattern (")
                        .append(name)
                        .append(")!");
            }
        }
        return p;
    }

    /**
     * Decodes the current zip entry and scales it to the largest size that fits inside w x h while
     * keeping its aspect ratio; returns null when decoding yields nothing.
     */
    private Bitmap getResizedBitmap(ZipInputStream zis, int w, int h) throws IOException {

        Bitmap bmpSrc = BitmapUtilities.loadStreamBitmap(mContext, zis, 0, h, -1, 0);
        if (bmpSrc == null) {
            return null;
        }
        double ratioSrc = (double) bmpSrc.getWidth() / bmpSrc.getHeight();
        int newW;
        int newH;
        // Source wider than the target box: width is pinned. A 2000x1000 source (ratio 2.0) into
        // 1920x1080 (ratio about 1.78) gives 1920x960.
        if (ratioSrc > (double) w / h) {
            newW = w;
            newH = (int) (w / ratioSrc);
        } else {
            newW = (int) (h * ratioSrc);
            newH = h;
        }
        double ratioDst = (double) newW / newH;
        assert ratioDst - ratioSrc <= 0.01;

        // Already the exact size, so the decoded bitmap is returned without copying.
        if ((bmpSrc.getWidth() == newW) && (bmpSrc.getHeight() == newH)) {
            return bmpSrc;
        }
        // The source is recycled once scaled, so the caller owns only the returned bitmap.
        Bitmap bmpResized = Bitmap.createScaledBitmap(bmpSrc, newW, newH, true);
        bmpSrc.recycle();
        return bmpResized;
    }

    /**
     * Returns the type for an entry name via PATH_TO_URI_CONVERTER, the default BGM path itself
     * for that one entry, or null for names to be skipped.
     */
    private String getTypeByName(String name) {
        String type = null;
        if (DEFAULT_BGM_IN_ZIP.equals(name)) {
            type = DEFAULT_BGM_IN_ZIP;
        } else {
            Matcher m = PATTERN.matcher(name);
            if (m.find()) {
                type = PATH_TO_URI_CONVERTER.get(m.group(2));
            } else {
                // bad file or not a relevant name.
                new StringBuilder("The file does not fix into the pattern (")
                        .append(name)
                        .append(")!");
            }
        }
        return type;
    }

    /**
     * Fits one spread image to the landscape screen and writes PNG pieces through book-table URIs
     * built from book id, language code, page and a piece name. The right half is always this
     * page's art_front; the mirrored left half is art_zero of page 0 or art_back of the previous
     * page; page 0 also stores the full image as last_page.
     */
    private void inflateArtMedia(ZipInputStream zis, String type, long bookId, String languageCode, int page) throws IOException {
        // Load Bitmap
        Point size = getLandscapeSize();
        Bitmap art = getResizedBitmap(zis, size.x, size.y);
        // An undecodable image aborts the whole inflateMedia call, leaving entries already written
        // in place.
        if (art == null) {
            throw new RuntimeException("Could not decode art data");
        }

        // Copy full-bitmap as last_page
        {
            // Only page 0 keeps the whole fitted spread, stored under last_page.
            if (page == 0) {
                OutputStream outputStream = null;
                try {
                    Uri lastPage = Uri.withAppendedPath(
                            PrimebookProvider.URI_BOOK_TABLE,
                            bookId
                                    + "/languages/" + languageCode
                                    + "/pages/" + page
                                    + "/" + "last_page");
                    outputStream = getContentResolver().openOutputStream(lastPage);
                    art.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }
        }

        // Copy left-bitmap as stay of previous
        {
            if (page == 0) {
                OutputStream outputStream = null;
                try {
                    // Save Page Front half
                    Uri zeroPage = Uri.withAppendedPath(
                            PrimebookProvider.URI_BOOK_TABLE,
                            bookId
                                    + "/languages/" + languageCode
                                    + "/pages/" + page
                                    + "/" + "art_zero");
                    outputStream = getContentResolver().openOutputStream(zeroPage);

                    Matrix matrix = new Matrix();
                    // A horizontal scale of -1 mirrors the left half left-to-right when
                    // createBitmap applies the matrix.
                    matrix.preScale(-1, 1);

                    Bitmap artPageFrontFlip = Bitmap.createBitmap(art,
                            0,
                            0,
                            art.getWidth() / 2,
                            art.getHeight(),
                            matrix,
                            false);

                    artPageFrontFlip.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    artPageFrontFlip.recycle();

                    new StringBuilder("Image ")
                            .append(page)
                            .append(" zero page ")
                            .append(artPageFrontFlip.getWidth())
                            .append("x")
                            .append(artPageFrontFlip.getHeight())
                            .append(" ")
                            .append(zeroPage.toString());
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }
            // Page n's left half is stored as the back of page n-1, so the back of a page depends
            // on the next entry in the zip.
            if (page > 0) {
                OutputStream outputStream = null;
                try {
                    Uri backPage = Uri.withAppendedPath(
                            PrimebookProvider.URI_BOOK_TABLE,
                            bookId
                                    + "/languages/" + languageCode
                                    + "/pages/" + (page - 1)
                                    + "/" + "art_back");
                    outputStream = getContentResolver().openOutputStream(backPage);

                    Matrix matrix = new Matrix();
                    matrix.preScale(-1, 1);

                    Bitmap artPageFrontFlip = Bitmap.createBitmap(art,
                            0, 0, art.getWidth() / 2, art.getHeight(),
                            matrix,
                            false);

                    artPageFrontFlip.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    artPageFrontFlip.recycle();

                    new StringBuilder("Image ")
                            .append(page)
                            .append(" Page ")
                            .append(page - 1)
                            .append(" back ")
                            .append(artPageFrontFlip.getWidth())
                            .append("x")
                            .append(artPageFrontFlip.getHeight())
                            .append(" ")
                            .append(backPage.toString());
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }
        }

        // Copy right-bitmap
        {
            OutputStream outputStream = null;
            try {
                Uri frontPage = Uri.withAppendedPath(
                        PrimebookProvider.URI_BOOK_TABLE, bookId
                                + "/languages/" + languageCode
                                + "/pages/" + page
                                + "/" + "art_front");
                outputStream = getContentResolver().openOutputStream(frontPage);
                // Right half starts at width / 2; for an odd width such as 1921 both halves are
                // 960 wide and the last column is dropped.
                Bitmap artPage = Bitmap.createBitmap(art,
                        art.getWidth() / 2,
                        0,
                        art.getWidth() / 2,
                        art.getHeight());
                artPage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                artPage.recycle();
                new StringBuilder("Image ")
                        .append(page)
                        .append(" Page ")
                        .append(page)
                        .append(" front ")
                        .append(artPage.getWidth())
                        .append("x")
                        .append(artPage.getHeight())
                        .append(" ")
                        .append(frontPage.toString());
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }
        // Recycled only after all pieces were cut from it, since each createBitmap reads from this
        // bitmap.
        art.recycle();
    }

    @Override
    public int inflateJson(int bookId, ParcelFileDescriptor pfd) throws IOException {
        FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
        ZipInputStream zis = new ZipInputStream(fis);
        for (ZipEntry ze; (ze = zis.getNextEntry()) != null; ) {
            String name = ze.getName();
            if ("info.json".equals(name)) {
                StringWriter writer = new StringWriter();
                // Reading from the ZipInputStream stops at the end of the current entry, so only
                // info.json's bytes are copied.
                IOUtils.copy(zis, writer, StandardCharsets.UTF_8);
                String json = writer.toString();
                writer.close();

                try {
                    LanguagePackJSONParserImpl languagePackJSONParser
                            = new LanguagePackJSONParserImpl(mContext.getResources());

                    JSONObject jsonObject = new JSONObject(json);
                    LanguagePack languagePack = languagePackJSONParser.parseLanguagePack(jsonObject);
                    return new LanguagePackJsonDatabaseMapperImpl(mContext).mapToDatabase(languagePack, bookId);
                } catch (JSONException e) {
                    Log.e(TAG, "Could not parse the json. aborting.", e);
                    throw new IllegalArgumentException(
                            "Could not parse the json. aborting. Please fix this error at the server side. This should not happen at runtime.",
                            e);
                } finally {
                    // Runs on success and on parse failure alike, so the zip and file streams are
                    // closed before either the return or the rethrow.
                    zis.closeEntry();
                    zis.close();
                    fis.close();
                }
            }
            zis.closeEntry();
        }
        zis.close();
        fis.close();

        // Reached only after every entry was read without a name match.
        throw new IllegalArgumentException("The given file does not contain a info.json file.");
    }

    @Override
    public void inflateMedia(ParcelFileDescriptor pfd, int packId) throws IOException {
        FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
        ZipInputStream zis = new ZipInputStream(fis);
        // Book id and language code locate the book-table URIs that art pieces are written to.
        long bookId = BookModel.getBookIdByLanguagePack(getContext(), packId);
        String languageCode = BookModel.getLanguageCodeByLanguagePack(getContext(), packId);

        // early delete previous entry of this package
        getContentResolver().delete(
                PrimebookProvider.URI_BOOKS_PAGES_FILES,
                "language_pack_id"
                        + "="
                        + packId,
                new String[]{});

        // Entries are handled in zip order, which matters for art: page n writes page n-1's back.
        for (ZipEntry ze; (ze = zis.getNextEntry()) != null; ) {
            String name = ze.getName();
            int page = getPageByName(name);
            String type = getTypeByName(name);
            if (type != null) {
                // Art goes to inflateArtMedia and gets no pages-files row; the string compared
                // here is the "art" literal held in PATH_TO_URI_CONVERTER.
                if (type == "art") {
                    inflateArtMedia(zis, type, bookId, languageCode, page);
                } else {
                    // Non-art media, including the default BGM, get a fresh row, and the entry's
                    // bytes are streamed into the file behind it.
                    Uri file = addDatabaseEntry(type, packId, page);
                    OutputStream outputStream = getContentResolver().openOutputStream(file);
                    try {
                        IOUtils.copy(zis, outputStream);
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                }
            }
            // Closing each entry moves the stream past any bytes left unread, including entries
            // skipped for a null type.
            zis.closeEntry();
        }
        zis.close();
        fis.close();
    }
}
