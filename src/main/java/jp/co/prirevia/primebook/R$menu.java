package jp.co.prirevia.primebook;

/**
 * Type byte 0x0E. bookshelf_context_menu = 2131623936 = 0x7F0E0000. These IDs name whole menus,
 * not the items inside them.
 */
public final class R$menu {
    public static final int bookshelf_context_menu = 2131623936;
    public static final int bookshelf_menu = 2131623937;
    public static final int child_context_menu = 2131623938;
    public static final int mi_menu = 2131623939;
    public static final int primebook_menu = 2131623940;
    public static final int store_menu = 2131623941;

    public R$menu() {
    }
}
