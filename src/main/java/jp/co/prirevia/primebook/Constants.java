package jp.co.prirevia.primebook;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Application wide constants.
 */
public final class Constants {

    /**
     * The format of dates stored in the database. SQL compares these texts, so the format sorts in
     * time order (SQLite's own date format).
     */
    public static final DateFormat SQLITE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * The format of dates in the server's JSON (ISO 8601 in UTC).
     */
    public static final DateFormat JSON_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        // Without this the formatter uses the device's default time zone, and the literal 'Z'
        // would then label local times as UTC.
        JSON_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Only static members; no instance is ever made.
     */
    private Constants() {
    }

    /**
     * The base64 public key of the application's billing account, which verifies purchase
     * signatures. This build has no key: no signature verifies against it.
     */
    public static String getApplicationPublicKey() {
        return "";
    }

    /**
     * The salt mixed into a purchase's developer payload.
     */
    public static String getDeveloperSalt() {
        return "jp.co.prirevia.primebook";
    }
}
