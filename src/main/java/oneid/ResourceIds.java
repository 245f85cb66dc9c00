/*
 * Holds int resource identifiers as compile-time constants. The names are in alphabetical order
 * and the values rise with them. A private constructor keeps the class from being instantiated.
 */
package oneid;

/**
 * Every field is a static final int with a constant initializer, so Java copies the values into
 * each class that uses them at compile time. Changing a number here therefore needs those classes
 * rebuilt as well.
 */
public final class ResourceIds {
    /**
     * The abc_ names take the unbroken run 2131820546 to 2131820572, twenty-seven values, one per
     * name in alphabetical order.
     */
    public static final int abc_action_bar_home_description = 2131820546;
    public static final int abc_action_bar_up_description = 2131820547;
    public static final int abc_action_menu_overflow_description = 2131820548;
    public static final int abc_action_mode_done = 2131820549;
    public static final int abc_activity_chooser_view_see_all = 2131820550;
    public static final int abc_activitychooserview_choose_application = 2131820551;
    public static final int abc_capital_off = 2131820552;
    public static final int abc_capital_on = 2131820553;
    public static final int abc_menu_alt_shortcut_label = 2131820554;
    public static final int abc_menu_ctrl_shortcut_label = 2131820555;
    public static final int abc_menu_delete_shortcut_label = 2131820556;
    public static final int abc_menu_enter_shortcut_label = 2131820557;
    public static final int abc_menu_function_shortcut_label = 2131820558;
    public static final int abc_menu_meta_shortcut_label = 2131820559;
    public static final int abc_menu_shift_shortcut_label = 2131820560;
    public static final int abc_menu_space_shortcut_label = 2131820561;
    public static final int abc_menu_sym_shortcut_label = 2131820562;
    public static final int abc_prepend_shortcut_label = 2131820563;
    public static final int abc_search_hint = 2131820564;
    public static final int abc_searchview_description_clear = 2131820565;
    public static final int abc_searchview_description_query = 2131820566;
    public static final int abc_searchview_description_search = 2131820567;
    public static final int abc_searchview_description_submit = 2131820568;
    public static final int abc_searchview_description_voice = 2131820569;
    public static final int abc_shareactionprovider_share_with = 2131820570;
    public static final int abc_shareactionprovider_share_with_application = 2131820571;
    public static final int abc_toolbar_collapse_description = 2131820572;
    /**
     * The values jump from 2131820572 to 2131820581 here, so the eight numbers in between belong
     * to no name in this class.
     */
    public static final int app_name = 2131820581;
    /**
     * From here to the m3_ group the values are sparse: 581, 586, 592, 593 and 599 to 602 as the
     * last three digits, each step skipping the numbers not listed.
     */
    public static final int appbar_scrolling_view_behavior = 2131820586;
    public static final int bottom_sheet_behavior = 2131820592;
    public static final int bottomsheet_action_expand_halfway = 2131820593;
    public static final int character_counter_content_description = 2131820599;
    public static final int character_counter_overflowed_content_description = 2131820600;
    public static final int character_counter_pattern = 2131820601;
    public static final int chip_text = 2131820602;
    /**
     * Skips 2131820603; then 604, 618, 621 to 623, 636, 639, 643 and 647 follow, with the numbers
     * between them unused here.
     */
    public static final int clear_text_end_icon_content_description = 2131820604;
    public static final int error_icon_content_description = 2131820618;
    public static final int exposed_dropdown_menu_content_description = 2131820621;
    public static final int fab_transformation_scrim_behavior = 2131820622;
    public static final int fab_transformation_sheet_behavior = 2131820623;
    public static final int hide_bottom_view_on_scroll_behavior = 2131820636;
    public static final int icon_content_description = 2131820639;
    public static final int item_view_role_description = 2131820643;
    public static final int label = 2131820647;
    /**
     * The m3_ names fill the consecutive values 2131820655 to 2131820669, fifteen entries.
     */
    public static final int m3_ref_typeface_brand_medium = 2131820655;
    public static final int m3_ref_typeface_brand_regular = 2131820656;
    public static final int m3_ref_typeface_plain_medium = 2131820657;
    public static final int m3_ref_typeface_plain_regular = 2131820658;
    public static final int m3_sys_motion_easing_emphasized = 2131820659;
    public static final int m3_sys_motion_easing_emphasized_accelerate = 2131820660;
    public static final int m3_sys_motion_easing_emphasized_decelerate = 2131820661;
    public static final int m3_sys_motion_easing_emphasized_path_data = 2131820662;
    public static final int m3_sys_motion_easing_legacy = 2131820663;
    public static final int m3_sys_motion_easing_legacy_accelerate = 2131820664;
    public static final int m3_sys_motion_easing_legacy_decelerate = 2131820665;
    public static final int m3_sys_motion_easing_linear = 2131820666;
    public static final int m3_sys_motion_easing_standard = 2131820667;
    public static final int m3_sys_motion_easing_standard_accelerate = 2131820668;
    public static final int m3_sys_motion_easing_standard_decelerate = 2131820669;
    /**
     * 2131820670 is skipped; the material_ names then run without gaps from 2131820671 to
     * 2131820690, twenty entries.
     */
    public static final int material_clock_display_divider = 2131820671;
    public static final int material_clock_toggle_content_description = 2131820672;
    public static final int material_hour_selection = 2131820673;
    public static final int material_hour_suffix = 2131820674;
    public static final int material_minute_selection = 2131820675;
    public static final int material_minute_suffix = 2131820676;
    public static final int material_motion_easing_accelerated = 2131820677;
    public static final int material_motion_easing_decelerated = 2131820678;
    public static final int material_motion_easing_emphasized = 2131820679;
    public static final int material_motion_easing_linear = 2131820680;
    public static final int material_motion_easing_standard = 2131820681;
    public static final int material_slider_range_end = 2131820682;
    public static final int material_slider_range_start = 2131820683;
    public static final int material_timepicker_am = 2131820684;
    public static final int material_timepicker_clock_mode_description = 2131820685;
    public static final int material_timepicker_hour = 2131820686;
    public static final int material_timepicker_minute = 2131820687;
    public static final int material_timepicker_pm = 2131820688;
    public static final int material_timepicker_select_time = 2131820689;
    public static final int material_timepicker_text_input_mode_description = 2131820690;
    /**
     * After three unused values the mtrl_ names take 2131820694 through 2131820729, thirty-six
     * consecutive entries.
     */
    public static final int mtrl_badge_numberless_content_description = 2131820694;
    public static final int mtrl_chip_close_icon_content_description = 2131820695;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131820696;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131820697;
    public static final int mtrl_picker_a11y_next_month = 2131820698;
    public static final int mtrl_picker_a11y_prev_month = 2131820699;
    public static final int mtrl_picker_announce_current_selection = 2131820700;
    public static final int mtrl_picker_cancel = 2131820701;
    public static final int mtrl_picker_confirm = 2131820702;
    public static final int mtrl_picker_date_header_selected = 2131820703;
    public static final int mtrl_picker_date_header_title = 2131820704;
    public static final int mtrl_picker_date_header_unselected = 2131820705;
    public static final int mtrl_picker_day_of_week_column_header = 2131820706;
    public static final int mtrl_picker_invalid_format = 2131820707;
    public static final int mtrl_picker_invalid_format_example = 2131820708;
    public static final int mtrl_picker_invalid_format_use = 2131820709;
    public static final int mtrl_picker_invalid_range = 2131820710;
    public static final int mtrl_picker_navigate_to_year_description = 2131820711;
    public static final int mtrl_picker_out_of_range = 2131820712;
    public static final int mtrl_picker_range_header_only_end_selected = 2131820713;
    public static final int mtrl_picker_range_header_only_start_selected = 2131820714;
    public static final int mtrl_picker_range_header_selected = 2131820715;
    public static final int mtrl_picker_range_header_title = 2131820716;
    public static final int mtrl_picker_range_header_unselected = 2131820717;
    public static final int mtrl_picker_save = 2131820718;
    public static final int mtrl_picker_text_input_date_hint = 2131820719;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131820720;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131820721;
    public static final int mtrl_picker_text_input_day_abbr = 2131820722;
    public static final int mtrl_picker_text_input_month_abbr = 2131820723;
    public static final int mtrl_picker_text_input_year_abbr = 2131820724;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131820725;
    public static final int mtrl_picker_toggle_to_day_selection = 2131820726;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131820727;
    public static final int mtrl_picker_toggle_to_year_selection = 2131820728;
    public static final int mtrl_timepicker_confirm = 2131820729;
    /**
     * From here to the end the values are sparse again: 742, 770, 775 to 778, 823 and 845 as the
     * last three digits.
     */
    public static final int oneid_process_name = 2131820742;
    public static final int password_toggle_content_description = 2131820770;
    public static final int path_password_eye = 2131820775;
    public static final int path_password_eye_mask_strike_through = 2131820776;
    public static final int path_password_eye_mask_visible = 2131820777;
    public static final int path_password_strike_through = 2131820778;
    public static final int search_menu_title = 2131820823;
    public static final int status_bar_notification_info_overflow = 2131820845;

    /**
     * Private and empty, so no other class can create an instance and every field is reached
     * statically.
     */
    private ResourceIds() {
    }
}
