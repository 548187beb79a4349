package jp.co.prirevia.primebook;

/**
 * Android resource IDs pack three fields as 0xPPTTEEEE: package byte, type byte, entry index. For
 * example, activity_store_filters = 2131558413 = 0x7F0D000D, which is package 0x7F, type 0x0D
 * (view and item ids) and entry 13. Every value in this class shares the 0x7F0D prefix. The values
 * span 0x7F0D0000 (horizontal) to 0x7F0D00EA (menu_bookshelf).
 */
public final class R$id {
    /**
     * Fields are listed by name, but entry numbers do not follow that order. book_viewer_menu
     * (0x7F0D004D) sits between two book_player_ entries, and store_ entries interleave with
     * book_store_ ones. No numeric range can be inferred from a name prefix.
     */
    public static final int activity_store_filters = 2131558413;
    public static final int activity_store_list = 2131558440;
    public static final int activity_store_root = 2131558412;
    public static final int add_child_birthday = 2131558452;
    public static final int add_child_button = 2131558453;
    public static final int add_child_dialog_scroll = 2131558516;
    public static final int add_child_name = 2131558450;
    public static final int alert_dialog_buttons = 2131558456;
    public static final int alert_dialog_cancel_button = 2131558457;
    public static final int alert_dialog_ok_button = 2131558458;
    public static final int alert_dialog_scroll = 2131558454;
    public static final int alert_dialog_text = 2131558455;
    public static final int arrow_down = 2131558584;
    public static final int arrow_up = 2131558580;
    public static final int book_browser_add_book_button = 2131558465;
    public static final int book_browser_list_title = 2131558464;
    public static final int book_history = 2131558408;
    public static final int book_history_book_status = 2131558461;
    public static final int book_history_title = 2131558462;
    public static final int book_player_flipper = 2131558466;
    public static final int book_player_hide_button = 2131558496;
    public static final int book_player_language_item_text = 2131558467;
    public static final int book_player_last_page = 2131558468;
    public static final int book_player_last_page_authors = 2131558475;
    public static final int book_player_last_page_book_title = 2131558473;
    public static final int book_player_last_page_cover = 2131558474;
    public static final int book_player_last_page_details = 2131558472;
    public static final int book_player_last_page_menu = 2131558469;
    public static final int book_player_last_page_mi_button = 2131558470;
    public static final int book_player_last_page_share_button = 2131558471;
    public static final int book_player_load_layout = 2131558476;
    public static final int book_player_menu_autoplay_check = 2131558479;
    public static final int book_player_menu_autoplay_text = 2131558478;
    public static final int book_player_menu_bgm_check = 2131558481;
    public static final int book_player_menu_bgm_seek_bar = 2131558482;
    public static final int book_player_menu_bgm_text = 2131558480;
    public static final int book_player_menu_mi_question_check = 2131558492;
    public static final int book_player_menu_mi_question_text = 2131558491;
    public static final int book_player_menu_story_check = 2131558488;
    public static final int book_player_menu_story_language_spinner = 2131558489;
    public static final int book_player_menu_story_text = 2131558487;
    public static final int book_player_menu_voice_check = 2131558484;
    public static final int book_player_menu_voice_language_spinner = 2131558486;
    public static final int book_player_menu_voice_seek_bar = 2131558485;
    public static final int book_player_menu_voice_text = 2131558483;
    public static final int book_player_mi_controls = 2131558490;
    public static final int book_player_mi_dialog_frame = 2131558493;
    public static final int book_player_mi_options = 2131558495;
    public static final int book_player_mi_question = 2131558494;
    public static final int book_player_next_button = 2131558497;
    public static final int book_store_cover = 2131558420;
    public static final int book_store_list_item_title = 2131558419;
    public static final int book_store_mi_categories = 2131558421;
    public static final int book_store_root_view = 2131558418;
    public static final int book_store_short_description = 2131558423;
    public static final int book_viewer_curl = 2131558499;
    public static final int book_viewer_hide_preferences = 2131558503;
    public static final int book_viewer_lock_button = 2131558504;
    public static final int book_viewer_menu = 2131558477;
    public static final int book_viewer_mic_icon = 2131558502;
    public static final int book_viewer_root = 2131558498;
    public static final int book_viewer_show_preferences = 2131558500;
    public static final int book_viewer_subtitle = 2131558501;
    public static final int bookshelf_activity = 2131558437;
    public static final int bookshelf_book_1 = 2131558506;
    public static final int bookshelf_book_preview_image = 2131558508;
    public static final int bookshelf_book_preview_text = 2131558507;
    public static final int bookshelf_book_progress = 2131558509;
    /**
     * Context-menu item IDs use the same 0x7F0D type as view IDs. The number alone does not show
     * whether an ID belongs to a menu item or a view. Match it against the specific constant
     * rather than a range.
     */
    public static final int bookshelf_context_delete = 2131558621;
    public static final int bookshelf_context_details = 2131558622;
    public static final int bookshelf_context_open = 2131558619;
    public static final int bookshelf_context_record = 2131558620;
    public static final int bookshelf_context_restart = 2131558623;
    public static final int bookshelf_grid = 2131558505;
    public static final int bookshelf_grid_book_cover = 2131558459;
    public static final int bookshelf_grid_book_overlay = 2131558460;
    public static final int bookshelf_grid_book_progress = 2131558463;
    public static final int bookshelf_grid_default_cover = 2131558512;
    public static final int bookshelf_grid_download_failed = 2131558513;
    public static final int bookshelf_grid_recording_view = 2131558514;
    public static final int bookshelf_sidebar_fragment = 2131558515;
    public static final int bookstore_webview = 2131558543;
    public static final int child_add_dialog_cancel_button = 2131558523;
    public static final int child_add_dialog_date_picker = 2131558521;
    public static final int child_add_dialog_edit_text = 2131558517;
    public static final int child_add_dialog_ok_button = 2131558522;
    public static final int child_add_dialog_radio_female = 2131558520;
    public static final int child_add_dialog_radio_group = 2131558518;
    public static final int child_add_dialog_radio_male = 2131558519;
    public static final int child_browser = 2131558524;
    public static final int child_browser_list_add_child_button = 2131558526;
    public static final int child_browser_list_age = 2131558529;
    public static final int child_browser_list_name = 2131558528;
    public static final int child_browser_list_photo = 2131558527;
    public static final int child_browser_list_title = 2131558525;
    public static final int child_context_delete = 2131558632;
    public static final int child_context_edit = 2131558631;
    public static final int child_context_photo = 2131558629;
    public static final int child_context_photo_gallery = 2131558630;
    public static final int dialog_do_not_show_again_checkbox = 2131558534;
    public static final int env_test_option_1 = 2131558539;
    public static final int env_test_option_2 = 2131558540;
    public static final int env_test_option_3 = 2131558541;
    public static final int env_test_option_4 = 2131558542;
    public static final int env_test_question_number = 2131558536;
    public static final int env_test_question_text = 2131558537;
    public static final int env_test_radio_group = 2131558538;
    public static final int env_test_title = 2131558535;
    public static final int footer = 2131558583;
    public static final int fullscreen = 2131558405;
    public static final int header2 = 2131558579;
    /**
     * This is entry index 0, yet the full value 2131558400 is nonzero because the package byte
     * 0x7F is always present. The top byte keeps the sign bit clear, so every ID here is positive
     * and can never equal View.NO_ID (-1).
     */
    public static final int horizontal = 2131558400;
    public static final int info_bgm_volume_bar = 2131558545;
    public static final int info_details_version = 2131558548;
    public static final int info_setting_download_mobile = 2131558547;
    public static final int info_toggle_button = 2131558544;
    public static final int info_voice_volume_bar = 2131558546;
    public static final int iv_checked_icon = 2131558411;
    public static final int iv_icon = 2131558409;
    public static final int launcher_about_button = 2131558553;
    public static final int launcher_add_child_button = 2131558552;
    public static final int launcher_buttons = 2131558551;
    public static final int launcher_child_list = 2131558550;
    public static final int launcher_title = 2131558549;
    public static final int left = 2131558402;
    public static final int lock_mode_cancel_button = 2131558533;
    public static final int lock_mode_dialog_image = 2131558530;
    public static final int lock_mode_dialog_text = 2131558531;
    public static final int lock_mode_ok_button = 2131558532;
    public static final int margin = 2131558404;
    public static final int menu_add_book = 2131558624;
    /**
     * Highest entry in this type at 0x7F0D00EA (234). It belongs to a menu item, not a view.
     */
    public static final int menu_bookshelf = 2131558634;
    public static final int menu_children = 2131558625;
    public static final int menu_info = 2131558628;
    public static final int menu_mi = 2131558627;
    public static final int menu_store = 2131558626;
    public static final int menu_test = 2131558633;
    public static final int mi_chart_good_and_bad_at_environment_text = 2131558565;
    public static final int mi_chart_good_and_bad_at_mi_question_text = 2131558564;
    public static final int mi_chart_history_seek = 2131558561;
    public static final int mi_chart_history_text = 2131558560;
    public static final int mi_chart_no_graph_text = 2131558563;
    public static final int mi_chart_recommendations = 2131558562;
    public static final int mi_chart_share = 2131558570;
    public static final int mi_chart_show_store_bad_1 = 2131558568;
    public static final int mi_chart_show_store_bad_2 = 2131558569;
    public static final int mi_chart_show_store_good_1 = 2131558566;
    public static final int mi_chart_show_store_good_2 = 2131558567;
    public static final int mi_chart_view = 2131558559;
    public static final int mi_chart_view_share_buttons = 2131558571;
    public static final int mi_chart_view_show_if_exist = 2131558573;
    public static final int mi_graph1 = 2131558555;
    public static final int mi_graph2 = 2131558556;
    public static final int mi_graph_about_dialog_image = 2131558577;
    public static final int mi_graph_about_dialog_ok_button = 2131558575;
    public static final int mi_graph_dialog_scroll = 2131558576;
    public static final int mi_show_child_graph_button = 2131558557;
    public static final int mi_show_env_graph_button = 2131558558;
    /**
     * mi_spider_chart, mi_graph1 and mi_graph2 take consecutive entries 0x7F0D009A to 0x7F0D009C,
     * but nothing relies on that adjacency here.
     */
    public static final int mi_spider_chart = 2131558554;
    public static final int pager_view = 2131558406;
    public static final int record_add_recording_button = 2131558599;
    public static final int record_background_image = 2131558589;
    public static final int record_background_image_left = 2131558590;
    public static final int record_background_image_right = 2131558591;
    public static final int record_delete_button = 2131558601;
    public static final int record_language_name = 2131558605;
    public static final int record_language_spinner = 2131558596;
    public static final int record_original_voice_layout = 2131558594;
    public static final int record_original_voice_play_image = 2131558595;
    public static final int record_page_number = 2131558592;
    public static final int record_play_button = 2131558602;
    public static final int record_record_button = 2131558603;
    public static final int record_recordings_list = 2131558600;
    public static final int record_subtitle = 2131558593;
    public static final int recording_activity_layout = 2131558585;
    public static final int recording_countdown_view = 2131558604;
    public static final int recording_fragment = 2131558586;
    public static final int recording_fragment_layout = 2131558588;
    public static final int recording_next_page_button = 2131558598;
    public static final int recording_overview_default_page = 2131558606;
    public static final int recording_overview_page_image = 2131558607;
    public static final int recording_overview_page_image_left = 2131558608;
    public static final int recording_overview_page_image_right = 2131558609;
    public static final int recording_overview_page_is_recorded_view = 2131558610;
    public static final int recording_overview_page_preview_grid = 2131558587;
    public static final int recording_overview_subtitle_preview = 2131558611;
    public static final int recording_previous_page_button = 2131558597;
    public static final int redownload_dialog_cancel_button = 2131558510;
    public static final int redownload_dialog_ok_button = 2131558511;
    public static final int retake_mi_button = 2131558572;
    public static final int right = 2131558403;
    public static final int scroll = 2131558581;
    public static final int selected_view = 2131558407;
    public static final int separator = 2131558574;
    /**
     * The same name in R$layout holds a different number (0x7F030038 there, 0x7F0D00D4 here)
     * because the type byte differs. Using the layout constant where a view ID is expected finds
     * no view.
     */
    public static final int slidingmenumain = 2131558612;
    public static final int store_book_details_frame = 2131558427;
    public static final int store_detail_all_languages = 2131558424;
    public static final int store_detail_bookshelf_button_view = 2131558434;
    public static final int store_detail_control_buttons = 2131558426;
    public static final int store_detail_download_buttons = 2131558435;
    public static final int store_detail_language_item = 2131558439;
    public static final int store_detail_purchase_button = 2131558436;
    public static final int store_details_age = 2131558422;
    public static final int store_details_authors = 2131558432;
    public static final int store_details_cover = 2131558429;
    public static final int store_details_icons = 2131558430;
    public static final int store_details_long_description = 2131558433;
    public static final int store_details_mi_body = 2131558447;
    public static final int store_details_mi_interpersonal = 2131558441;
    public static final int store_details_mi_intrapersonal = 2131558448;
    public static final int store_details_mi_language = 2131558443;
    public static final int store_details_mi_logicmath = 2131558444;
    public static final int store_details_mi_music = 2131558446;
    public static final int store_details_mi_nature = 2131558442;
    public static final int store_details_mi_spatial = 2131558445;
    public static final int store_details_name = 2131558428;
    public static final int store_details_scroll = 2131558431;
    public static final int store_filter_age_spinner = 2131558438;
    public static final int store_filter_genre_spinner = 2131558414;
    public static final int store_filter_language_spinner = 2131558416;
    public static final int store_filter_mi_spinner = 2131558415;
    public static final int store_load_layout = 2131558417;
    public static final int store_price_view = 2131558425;
    public static final int terms = 2131558614;
    public static final int terms_dialog_cancel_button = 2131558615;
    public static final int terms_dialog_ok_button = 2131558616;
    public static final int terms_scroll_view = 2131558613;
    public static final int text1 = 2131558578;
    public static final int textView1 = 2131558449;
    public static final int textView2 = 2131558451;
    public static final int titlebar_lock = 2131558617;
    public static final int titlebar_title = 2131558618;
    public static final int tracks = 2131558582;
    public static final int tv_title = 2131558410;
    public static final int vertical = 2131558401;

    /**
     * Only static constants live here; an instance carries no state.
     */
    public R$id() {
    }
}
