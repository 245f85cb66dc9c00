/*
 * Holds named int constants in a final class that cannot be instantiated. Most are set in their
 * declarations as compile-time constants. Twelve are blank finals set once in the static
 * initializer, so those are read from this class at run time instead of being copied into callers.
 */
package app.resources;

public final class AnimatorIds {
  public static final int design_appbar_state_list_animator = 2130837504;

  public static final int design_fab_hide_motion_spec = 2130837505;

  public static final int design_fab_show_motion_spec = 2130837506;

  /**
   * This and the next three fields are blank finals, so none of them is a constant expression or
   * can be a switch case label; the static block sets them to 2130837513 through 2130837516, which
   * fall between 2130837506 above and 2130837517 below.
   */
  public static final int linear_indeterminate_line1_head_interpolator;

  public static final int linear_indeterminate_line1_tail_interpolator;

  public static final int linear_indeterminate_line2_head_interpolator;

  public static final int linear_indeterminate_line2_tail_interpolator;

  public static final int m3_btn_elevated_btn_state_list_anim = 2130837517;

  public static final int m3_btn_state_list_anim = 2130837518;

  public static final int m3_card_elevated_state_list_anim = 2130837519;

  public static final int m3_card_state_list_anim = 2130837520;

  public static final int m3_chip_state_list_anim = 2130837521;

  public static final int m3_elevated_chip_state_list_anim = 2130837522;

  public static final int mtrl_btn_state_list_anim = 2130837523;

  public static final int mtrl_btn_unelevated_state_list_anim = 2130837524;

  public static final int mtrl_card_state_list_anim = 2130837525;

  public static final int mtrl_chip_state_list_anim = 2130837526;

  public static final int mtrl_extended_fab_change_size_collapse_motion_spec;

  public static final int mtrl_extended_fab_change_size_expand_motion_spec;

  public static final int mtrl_extended_fab_hide_motion_spec;

  public static final int mtrl_extended_fab_show_motion_spec;

  public static final int mtrl_extended_fab_state_list_animator = 2130837531;

  public static final int mtrl_fab_hide_motion_spec;

  public static final int mtrl_fab_show_motion_spec;

  public static final int mtrl_fab_transformation_sheet_collapse_spec;

  public static final int mtrl_fab_transformation_sheet_expand_spec;

  /**
   * Private constructor; since the class is also final, no instance or subclass can exist.
   */
  private AnimatorIds() {
  }

  static {
    // Each blank final must be assigned exactly once by the end of this block, or compilation
    // fails. These values fill the gaps between the inline ones: for example, 2130837531 lies
    // between 2130837527–2130837530 here and 2130837532 below.
    linear_indeterminate_line1_head_interpolator = 2130837513;
    linear_indeterminate_line1_tail_interpolator = 2130837514;
    linear_indeterminate_line2_head_interpolator = 2130837515;
    linear_indeterminate_line2_tail_interpolator = 2130837516;
    mtrl_extended_fab_change_size_collapse_motion_spec = 2130837527;
    mtrl_extended_fab_change_size_expand_motion_spec = 2130837528;
    mtrl_extended_fab_hide_motion_spec = 2130837529;
    mtrl_extended_fab_show_motion_spec = 2130837530;
    mtrl_fab_hide_motion_spec = 2130837532;
    mtrl_fab_show_motion_spec = 2130837533;
    mtrl_fab_transformation_sheet_collapse_spec = 2130837534;
    mtrl_fab_transformation_sheet_expand_spec = 2130837535;
  }
}
