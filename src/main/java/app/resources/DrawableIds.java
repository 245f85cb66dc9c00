/*
 * Gathers named int constants in a final class with a private constructor, so they are reached
 * only through static field access. Most fields carry a literal in their declaration, which makes
 * them compile-time constants that the compiler copies into every class that reads them. Eight
 * fields are blank finals whose values are set in the static initializer at the end, so reading
 * one of them loads and initializes this class at run time. The values are all distinct and rise
 * in the order the fields are declared, including the ones assigned later.
 */
package app.resources;

public final class DrawableIds {
  /**
   * Because this value is a constant expression, callers embed 2131230809 directly; changing it
   * here without recompiling those callers leaves them with the old number.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230809;

  public static final int abc_action_bar_item_background_material = 2131230810;

  public static final int abc_btn_borderless_material = 2131230811;

  public static final int abc_btn_check_material = 2131230812;

  public static final int abc_btn_check_material_anim = 2131230813;

  public static final int abc_btn_check_to_on_mtrl_000 = 2131230814;

  public static final int abc_btn_check_to_on_mtrl_015 = 2131230815;

  public static final int abc_btn_colored_material = 2131230816;

  public static final int abc_btn_default_mtrl_shape = 2131230817;

  public static final int abc_btn_radio_material = 2131230818;

  public static final int abc_btn_radio_material_anim = 2131230819;

  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230820;

  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230821;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230822;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230823;

  public static final int abc_cab_background_internal_bg = 2131230824;

  public static final int abc_cab_background_top_material = 2131230825;

  public static final int abc_cab_background_top_mtrl_alpha = 2131230826;

  public static final int abc_control_background_material = 2131230827;

  public static final int abc_dialog_material_background = 2131230828;

  public static final int abc_edit_text_material = 2131230829;

  public static final int abc_ic_ab_back_material = 2131230830;

  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230831;

  public static final int abc_ic_clear_material = 2131230832;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230833;

  public static final int abc_ic_go_search_api_material = 2131230834;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230835;

  public static final int abc_ic_menu_cut_mtrl_alpha = 2131230836;

  public static final int abc_ic_menu_overflow_material = 2131230837;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230838;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230839;

  public static final int abc_ic_menu_share_mtrl_alpha = 2131230840;

  public static final int abc_ic_search_api_material = 2131230841;

  public static final int abc_ic_voice_search_api_material = 2131230842;

  public static final int abc_item_background_holo_dark = 2131230843;

  public static final int abc_item_background_holo_light = 2131230844;

  public static final int abc_list_divider_material = 2131230845;

  public static final int abc_list_divider_mtrl_alpha = 2131230846;

  public static final int abc_list_focused_holo = 2131230847;

  public static final int abc_list_longpressed_holo = 2131230848;

  public static final int abc_list_pressed_holo_dark = 2131230849;

  public static final int abc_list_pressed_holo_light = 2131230850;

  public static final int abc_list_selector_background_transition_holo_dark = 2131230851;

  public static final int abc_list_selector_background_transition_holo_light = 2131230852;

  public static final int abc_list_selector_disabled_holo_dark = 2131230853;

  public static final int abc_list_selector_disabled_holo_light = 2131230854;

  public static final int abc_list_selector_holo_dark = 2131230855;

  public static final int abc_list_selector_holo_light = 2131230856;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230857;

  public static final int abc_popup_background_mtrl_mult = 2131230858;

  public static final int abc_ratingbar_indicator_material = 2131230859;

  public static final int abc_ratingbar_material = 2131230860;

  public static final int abc_ratingbar_small_material = 2131230861;

  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230862;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230863;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230864;

  public static final int abc_scrubber_primary_mtrl_alpha = 2131230865;

  public static final int abc_scrubber_track_mtrl_alpha = 2131230866;

  public static final int abc_seekbar_thumb_material = 2131230867;

  public static final int abc_seekbar_tick_mark_material = 2131230868;

  public static final int abc_seekbar_track_material = 2131230869;

  public static final int abc_spinner_mtrl_am_alpha = 2131230870;

  public static final int abc_spinner_textfield_background_material = 2131230871;

  /**
   * Values climb by one per field up to 2131230871 above and then continue at 2131230874.
   * Neighbouring fields are therefore not certain to differ by exactly one, and no constant should
   * be computed from another.
   */
  public static final int abc_switch_thumb_material = 2131230874;

  public static final int abc_switch_track_mtrl_alpha = 2131230875;

  public static final int abc_tab_indicator_material = 2131230876;

  public static final int abc_tab_indicator_mtrl_alpha = 2131230877;

  public static final int abc_text_cursor_material = 2131230878;

  public static final int abc_textfield_activated_mtrl_alpha = 2131230882;

  public static final int abc_textfield_default_mtrl_alpha = 2131230883;

  public static final int abc_textfield_search_activated_mtrl_alpha = 2131230884;

  public static final int abc_textfield_search_default_mtrl_alpha = 2131230885;

  public static final int abc_textfield_search_material = 2131230886;

  public static final int abc_vector_test = 2131230887;

  public static final int avd_hide_password = 2131230889;

  public static final int avd_show_password = 2131230890;

  public static final int btn_checkbox_checked_mtrl = 2131230895;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230896;

  public static final int btn_checkbox_unchecked_mtrl = 2131230897;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230898;

  public static final int btn_radio_off_mtrl = 2131230899;

  public static final int btn_radio_off_to_on_mtrl_animation = 2131230900;

  public static final int btn_radio_on_mtrl = 2131230901;

  public static final int btn_radio_on_to_off_mtrl_animation = 2131230902;

  public static final int design_fab_background = 2131230905;

  public static final int design_ic_visibility = 2131230906;

  public static final int design_ic_visibility_off = 2131230907;

  /**
   * Declared without an initializer, so it is not a compile-time constant and cannot be a switch
   * case label. Its value, 2131230908, lies between 2131230907 above and 2131230909 below and is
   * set only when the static block runs.
   */
  public static final int design_password_eye;

  public static final int design_snackbar_background = 2131230909;

  public static final int ic_clock_black_24dp = 2131230913;

  public static final int ic_keyboard_black_24dp = 2131230938;

  public static final int ic_m3_chip_check = 2131230939;

  public static final int ic_m3_chip_checked_circle = 2131230940;

  public static final int ic_m3_chip_close = 2131230941;

  public static final int ic_mtrl_checked_circle = 2131230953;

  public static final int ic_mtrl_chip_checked_black = 2131230954;

  public static final int ic_mtrl_chip_checked_circle = 2131230955;

  public static final int ic_mtrl_chip_close_circle = 2131230956;

  public static final int m3_appbar_background = 2131230998;

  public static final int m3_popupmenu_background_overlay = 2131230999;

  public static final int m3_radiobutton_ripple = 2131231000;

  public static final int m3_selection_control_ripple = 2131231001;

  public static final int m3_tabs_background = 2131231002;

  public static final int m3_tabs_line_indicator = 2131231003;

  public static final int m3_tabs_rounded_line_indicator = 2131231004;

  public static final int m3_tabs_transparent_background = 2131231005;

  public static final int material_cursor_drawable = 2131231006;

  /**
   * Blank final that the static block sets to 2131231007, between the 2131231006 and 2131231008
   * around it.
   */
  public static final int material_ic_calendar_black_24dp;

  public static final int material_ic_clear_black_24dp = 2131231008;

  /**
   * Blank final set to 2131231009 in the static block, which keeps the run from 2131231008 to
   * 2131231010 unbroken.
   */
  public static final int material_ic_edit_black_24dp;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231010;

  public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231011;

  public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231012;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231013;

  public static final int material_ic_menu_arrow_down_black_24dp = 2131231014;

  public static final int material_ic_menu_arrow_up_black_24dp = 2131231015;

  public static final int mtrl_dialog_background = 2131231018;

  /**
   * This field and the next are blank finals set to 2131231019 and 2131231020, directly after
   * 2131231018 above and before 2131231021 below.
   */
  public static final int mtrl_dropdown_arrow;

  public static final int mtrl_ic_arrow_drop_down;

  public static final int mtrl_ic_arrow_drop_up = 2131231021;

  /**
   * Blank final set to 2131231022 in the static block, between 2131231021 and 2131231023.
   */
  public static final int mtrl_ic_cancel;

  public static final int mtrl_ic_error = 2131231023;

  /**
   * Blank final set to 2131231024 in the static block, between 2131231023 and 2131231025.
   */
  public static final int mtrl_navigation_bar_item_background;

  public static final int mtrl_popupmenu_background = 2131231025;

  public static final int mtrl_popupmenu_background_overlay = 2131231026;

  public static final int mtrl_tabs_default_indicator = 2131231027;

  /**
   * Blank final set to 2131231028 in the static block, just before 2131231029 below.
   */
  public static final int navigation_empty_icon;

  public static final int notification_action_background = 2131231029;

  public static final int notification_bg = 2131231030;

  public static final int notification_bg_low = 2131231031;

  public static final int notification_bg_low_normal = 2131231032;

  public static final int notification_bg_low_pressed = 2131231033;

  public static final int notification_bg_normal = 2131231034;

  public static final int notification_bg_normal_pressed = 2131231035;

  public static final int notification_icon_background = 2131231036;

  public static final int notification_template_icon_bg = 2131231037;

  public static final int notification_template_icon_low_bg = 2131231038;

  public static final int notification_tile_bg = 2131231039;

  public static final int notify_panel_notification_icon_bg = 2131231040;

  /**
   * The value jumps from 2131231040 above to 2131231315 here; the order is still strictly
   * ascending, so every constant stays distinct.
   */
  public static final int test_custom_background = 2131231315;

  /**
   * This value and the next, 2131231318 and 2131231319, are the largest in the class.
   */
  public static final int tooltip_frame_dark = 2131231318;

  public static final int tooltip_frame_light = 2131231319;

  /**
   * Private and empty, so no instance can be created and the class serves only its static fields;
   * because the class is final, it also cannot be subclassed.
   */
  private DrawableIds() {
  }

  static {
    // Runs once when the class is initialized, before other classes can read any of these eight
    // fields. Java requires each blank final above to be assigned exactly once by the end of this
    // block, so removing or duplicating a line causes a compile error rather than leaving a
    // default of zero.
    design_password_eye = 2131230908;
    material_ic_calendar_black_24dp = 2131231007;
    material_ic_edit_black_24dp = 2131231009;
    // The order of these assignments does not change the result, since none of them reads another
    // field.
    mtrl_dropdown_arrow = 2131231019;
    mtrl_ic_arrow_drop_down = 2131231020;
    mtrl_ic_cancel = 2131231022;
    mtrl_navigation_bar_item_background = 2131231024;
    navigation_empty_icon = 2131231028;
  }
}
