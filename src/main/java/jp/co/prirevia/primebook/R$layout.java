package jp.co.prirevia.primebook;

/**
 * Type byte 0x03. about_mi_fragment_0 = 2130903040 = 0x7F030000. Entries 0x00 to 0x3A follow name
 * order up to title_bar.
 */
public final class R$layout {
    /**
     * The five numbered layouts take consecutive entries 0x00 to 0x04. Code that adds an index to
     * the first constant depends on that run staying unbroken.
     */
    public static final int about_mi_fragment_0 = 2130903040;
    public static final int about_mi_fragment_1 = 2130903041;
    public static final int about_mi_fragment_2 = 2130903042;
    public static final int about_mi_fragment_3 = 2130903043;
    public static final int about_mi_fragment_4 = 2130903044;
    public static final int action_item = 2130903045;
    public static final int activity_store = 2130903046;
    public static final int activity_store_book_browser_list_item = 2130903047;
    public static final int activity_store_details = 2130903048;
    public static final int activity_store_details_description = 2130903049;
    public static final int activity_store_details_download_button = 2130903050;
    public static final int activity_store_details_download_buttons = 2130903051;
    /**
     * Out of name order at entry 0x3C, after title_bar (0x3A). Do not assume the entry index
     * matches the field's position.
     */
    public static final int activity_store_details_mi_categories = 2130903100;
    public static final int activity_store_filter = 2130903052;
    public static final int activity_store_language_item = 2130903053;
    public static final int activity_store_list_view = 2130903054;
    /**
     * Entry 0x3B, also placed after title_bar rather than among its alphabetical neighbours.
     */
    public static final int activity_store_mi_categories = 2130903099;
    public static final int activity_store_mi_categories_hide = 2130903055;
    public static final int activity_store_mi_categories_show = 2130903056;
    public static final int add_child_dialog = 2130903057;
    public static final int alert_dialog = 2130903058;
    public static final int book_browser_list_item = 2130903059;
    public static final int book_history_list_fragment = 2130903060;
    public static final int book_player_activity = 2130903061;
    public static final int book_player_language_item = 2130903062;
    public static final int book_player_last_page = 2130903063;
    public static final int book_player_load = 2130903064;
    public static final int book_player_menu = 2130903065;
    public static final int book_player_mi_dialog = 2130903066;
    public static final int book_player_player = 2130903067;
    public static final int bookshelf_activity2 = 2130903068;
    public static final int bookshelf_book_list = 2130903069;
    public static final int bookshelf_broken_redownload_dialog = 2130903070;
    public static final int bookshelf_grid_item = 2130903071;
    public static final int bookshelf_redownload_dialog = 2130903072;
    public static final int bookshelf_sidebar = 2130903073;
    public static final int child_browser_add_dialog = 2130903074;
    public static final int child_browser_fragment = 2130903075;
    public static final int child_browser_list_item = 2130903076;
    public static final int child_mode_dialog = 2130903077;
    public static final int dialog_do_not_show_again = 2130903078;
    public static final int env_test_fragment = 2130903079;
    public static final int env_test_list_item = 2130903080;
    public static final int html_5_bookstore = 2130903081;
    public static final int info_fragment = 2130903082;
    public static final int launcher_activity = 2130903083;
    public static final int launcher_child_list_fragment = 2130903084;
    public static final int legal_agreement = 2130903085;
    public static final int mi_1 = 2130903086;
    public static final int mi_graph = 2130903087;
    public static final int mi_graph_dialog = 2130903088;
    public static final int quickaction = 2130903089;
    public static final int record_activity = 2130903090;
    public static final int record_combined_activity = 2130903091;
    public static final int record_fragment = 2130903092;
    public static final int record_language_list_item = 2130903093;
    public static final int record_overview_activity = 2130903094;
    /**
     * The spelling is kept as it stands, because the field name must match the resource name
     * exactly.
     */
    public static final int recroding_overview_grid_item = 2130903095;
    /**
     * Shares its name with R$id.slidingmenumain but holds a different value. Inflate with this one
     * and look up views with the other.
     */
    public static final int slidingmenumain = 2130903096;
    public static final int terms_dialog = 2130903097;
    public static final int title_bar = 2130903098;

    public R$layout() {
    }
}
