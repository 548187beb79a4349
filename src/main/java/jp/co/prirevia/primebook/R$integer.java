package jp.co.prirevia.primebook;

/**
 * Type byte 0x09. book_store_description_max_lines = 2131296256 = 0x7F090000.
 */
public final class R$integer {
    public static final int book_store_description_max_lines = 2131296256;
    /**
     * This is a resource ID, not the timeout itself; the number must be read from resources.
     */
    public static final int book_store_timeout_time = 2131296257;

    public R$integer() {
    }
}
