/*
 * Holds integer identifiers for drawable resources, one public static final int per image,
 * selector, shape or animation, so code can name a drawable by number when loading it. The class
 * keeps no mutable state and has no behaviour; callers only read its fields. Each field is a
 * compile-time constant, so the Java compiler copies its value into every class that reads it, and
 * a changed value here reaches only classes compiled afterwards. Values rise in the same order as
 * the names sort alphabetically, with gaps between some neighbours, and no two fields share a
 * value.
 */
package com.dorrerix.push;

/**
 * Being final with only a private constructor, the class can be neither extended nor instantiated,
 * so its fields are read statically, for example R$drawable.abc_vector_test.
 */
public final class R$drawable {
  /**
   * The lowest value in the class is 0x7f070006, so 0x7f070000 through 0x7f070005 match no field
   * here; from this field on, each value is one more than the one before until the first gap after
   * abc_vector_test.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070006;

  /**
   * Compare ids against these fields rather than against copied literals such as 0x7f070007,
   * because a literal copied elsewhere will not follow the field if its value here changes.
   */
  public static final int abc_action_bar_item_background_material = 0x7f070007;

  public static final int abc_btn_borderless_material = 0x7f070008;

  public static final int abc_btn_check_material = 0x7f070009;

  public static final int abc_btn_check_material_anim = 0x7f07000a;

  /**
   * In this run, consecutive fields differ by exactly one, for example 0x7f07000b here and
   * 0x7f07000c on the next field, but that step does not hold across the whole class.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07000b;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07000c;

  public static final int abc_btn_colored_material = 0x7f07000d;

  public static final int abc_btn_default_mtrl_shape = 0x7f07000e;

  public static final int abc_btn_radio_material = 0x7f07000f;

  public static final int abc_btn_radio_material_anim = 0x7f070010;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f070011;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070012;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070013;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070014;

  public static final int abc_cab_background_internal_bg = 0x7f070015;

  public static final int abc_cab_background_top_material = 0x7f070016;

  public static final int abc_cab_background_top_mtrl_alpha = 0x7f070017;

  public static final int abc_control_background_material = 0x7f070018;

  public static final int abc_dialog_material_background = 0x7f070019;

  public static final int abc_edit_text_material = 0x7f07001a;

  public static final int abc_ic_ab_back_material = 0x7f07001b;

  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07001c;

  public static final int abc_ic_clear_material = 0x7f07001d;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f07001e;

  public static final int abc_ic_go_search_api_material = 0x7f07001f;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f070020;

  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f070021;

  public static final int abc_ic_menu_overflow_material = 0x7f070022;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070023;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070024;

  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070025;

  public static final int abc_ic_search_api_material = 0x7f070026;

  public static final int abc_ic_star_black_16dp = 0x7f070027;

  public static final int abc_ic_star_black_36dp = 0x7f070028;

  public static final int abc_ic_star_black_48dp = 0x7f070029;

  public static final int abc_ic_star_half_black_16dp = 0x7f07002a;

  public static final int abc_ic_star_half_black_36dp = 0x7f07002b;

  public static final int abc_ic_star_half_black_48dp = 0x7f07002c;

  public static final int abc_ic_voice_search_api_material = 0x7f07002d;

  public static final int abc_item_background_holo_dark = 0x7f07002e;

  public static final int abc_item_background_holo_light = 0x7f07002f;

  public static final int abc_list_divider_material = 0x7f070030;

  public static final int abc_list_divider_mtrl_alpha = 0x7f070031;

  public static final int abc_list_focused_holo = 0x7f070032;

  public static final int abc_list_longpressed_holo = 0x7f070033;

  public static final int abc_list_pressed_holo_dark = 0x7f070034;

  public static final int abc_list_pressed_holo_light = 0x7f070035;

  public static final int abc_list_selector_background_transition_holo_dark = 0x7f070036;

  public static final int abc_list_selector_background_transition_holo_light = 0x7f070037;

  public static final int abc_list_selector_disabled_holo_dark = 0x7f070038;

  public static final int abc_list_selector_disabled_holo_light = 0x7f070039;

  public static final int abc_list_selector_holo_dark = 0x7f07003a;

  public static final int abc_list_selector_holo_light = 0x7f07003b;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f07003c;

  public static final int abc_popup_background_mtrl_mult = 0x7f07003d;

  public static final int abc_ratingbar_indicator_material = 0x7f07003e;

  public static final int abc_ratingbar_material = 0x7f07003f;

  public static final int abc_ratingbar_small_material = 0x7f070040;

  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f070041;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070042;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070043;

  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070044;

  public static final int abc_scrubber_track_mtrl_alpha = 0x7f070045;

  public static final int abc_seekbar_thumb_material = 0x7f070046;

  public static final int abc_seekbar_tick_mark_material = 0x7f070047;

  public static final int abc_seekbar_track_material = 0x7f070048;

  public static final int abc_spinner_mtrl_am_alpha = 0x7f070049;

  public static final int abc_spinner_textfield_background_material = 0x7f07004a;

  public static final int abc_switch_thumb_material = 0x7f07004b;

  public static final int abc_switch_track_mtrl_alpha = 0x7f07004c;

  public static final int abc_tab_indicator_material = 0x7f07004d;

  public static final int abc_tab_indicator_mtrl_alpha = 0x7f07004e;

  public static final int abc_text_cursor_material = 0x7f07004f;

  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f070050;

  public static final int abc_text_select_handle_left_mtrl_light = 0x7f070051;

  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f070052;

  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f070053;

  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f070054;

  public static final int abc_text_select_handle_right_mtrl_light = 0x7f070055;

  public static final int abc_textfield_activated_mtrl_alpha = 0x7f070056;

  public static final int abc_textfield_default_mtrl_alpha = 0x7f070057;

  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070058;

  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070059;

  public static final int abc_textfield_search_material = 0x7f07005a;

  /**
   * After this value, 0x7f07005b, the next field jumps to 0x7f070064, leaving the eight values
   * 0x7f07005c through 0x7f070063 unmatched; code must not reach a neighbouring drawable by adding
   * one to a field.
   */
  public static final int abc_vector_test = 0x7f07005b;

  public static final int avd_hide_password = 0x7f070064;

  public static final int avd_show_password = 0x7f070065;

  /**
   * Another gap sits here: the four values 0x7f070066 through 0x7f070069 lie between
   * avd_show_password and this field.
   */
  public static final int bg_common_dialog = 0x7f07006a;

  public static final int bg_loading_dialog = 0x7f07006b;

  /**
   * Two values, 0x7f07006c and 0x7f07006d, are skipped between bg_loading_dialog and this field.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f07006e;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f07006f;

  public static final int btn_checkbox_unchecked_mtrl = 0x7f070070;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f070071;

  public static final int btn_radio_off_mtrl = 0x7f070072;

  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f070073;

  public static final int btn_radio_on_mtrl = 0x7f070074;

  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f070075;

  public static final int design_bottom_navigation_item_background = 0x7f070076;

  public static final int design_fab_background = 0x7f070077;

  public static final int design_ic_visibility = 0x7f070078;

  public static final int design_ic_visibility_off = 0x7f070079;

  public static final int design_password_eye = 0x7f07007a;

  public static final int design_snackbar_background = 0x7f07007b;

  public static final int dialog_full_btn_bg = 0x7f07007c;

  public static final int dialog_left_btn_bg = 0x7f07007d;

  public static final int dialog_right_btn_bg = 0x7f07007e;

  /**
   * Three values are skipped before this field, after dialog_right_btn_bg at 0x7f07007e, and three
   * more before ic_keyboard_black_24dp at 0x7f070086.
   */
  public static final int ic_clock_black_24dp = 0x7f070082;

  public static final int ic_keyboard_black_24dp = 0x7f070086;

  public static final int ic_mtrl_checked_circle = 0x7f070087;

  public static final int ic_mtrl_chip_checked_black = 0x7f070088;

  public static final int ic_mtrl_chip_checked_circle = 0x7f070089;

  public static final int ic_mtrl_chip_close_circle = 0x7f07008a;

  /**
   * The widest gap in the class is here: between 0x7f07008a and 0x7f070096, the eleven values
   * 0x7f07008b through 0x7f070095 match no field.
   */
  public static final int material_cursor_drawable = 0x7f070096;

  public static final int material_ic_calendar_black_24dp = 0x7f070097;

  public static final int material_ic_clear_black_24dp = 0x7f070098;

  public static final int material_ic_edit_black_24dp = 0x7f070099;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f07009a;

  public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f07009b;

  public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f07009c;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f07009d;

  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f07009e;

  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f07009f;

  /**
   * Five values, 0x7f0700a0 through 0x7f0700a4, separate this field from
   * material_ic_menu_arrow_up_black_24dp.
   */
  public static final int mtrl_dialog_background = 0x7f0700a5;

  public static final int mtrl_dropdown_arrow = 0x7f0700a6;

  public static final int mtrl_ic_arrow_drop_down = 0x7f0700a7;

  public static final int mtrl_ic_arrow_drop_up = 0x7f0700a8;

  public static final int mtrl_ic_cancel = 0x7f0700a9;

  public static final int mtrl_ic_error = 0x7f0700aa;

  public static final int mtrl_popupmenu_background = 0x7f0700ab;

  public static final int mtrl_popupmenu_background_dark = 0x7f0700ac;

  public static final int mtrl_tabs_default_indicator = 0x7f0700ad;

  public static final int navigation_empty_icon = 0x7f0700ae;

  /**
   * From here to notify_panel_notification_icon_bg the values run without a gap, 0x7f0700af
   * through 0x7f0700ba across twelve fields, so this sorted block of names maps to a contiguous
   * block of numbers.
   */
  public static final int notification_action_background = 0x7f0700af;

  public static final int notification_bg = 0x7f0700b0;

  public static final int notification_bg_low = 0x7f0700b1;

  public static final int notification_bg_low_normal = 0x7f0700b2;

  public static final int notification_bg_low_pressed = 0x7f0700b3;

  public static final int notification_bg_normal = 0x7f0700b4;

  public static final int notification_bg_normal_pressed = 0x7f0700b5;

  public static final int notification_icon_background = 0x7f0700b6;

  public static final int notification_template_icon_bg = 0x7f0700b7;

  public static final int notification_template_icon_low_bg = 0x7f0700b8;

  public static final int notification_tile_bg = 0x7f0700b9;

  public static final int notify_panel_notification_icon_bg = 0x7f0700ba;

  public static final int permissionx_default_dialog_bg = 0x7f0700bb;

  public static final int permissionx_ic_alert = 0x7f0700bc;

  public static final int permissionx_ic_location = 0x7f0700bd;

  public static final int permissionx_ic_setting = 0x7f0700be;

  public static final int permissionx_ic_storage = 0x7f0700bf;

  /**
   * A single value, 0x7f0700c0, is skipped before this field; the largest value in the class
   * follows at 0x7f0700c3, on tooltip_frame_light.
   */
  public static final int test_custom_background = 0x7f0700c1;

  public static final int tooltip_frame_dark = 0x7f0700c2;

  public static final int tooltip_frame_light = 0x7f0700c3;

  /**
   * Empty and private, so no code outside the class can create an instance; none is needed,
   * because every field is static.
   */
  private R$drawable() {}
}
