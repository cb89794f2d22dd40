package com.quabeno.clarii;

/**
 * All drawable ids share the type byte 0x08; the entry part rises with the alphabetical order of
 * the names.
 */
public final class R$drawable {
    private R$drawable() {
    }

    /**
     * 2131230807 is 0x7F080057, so background_dialog is entry 87 of that type.
     */
    public static final int background_dialog = 2131230807;
    public static final int background_login_confirm = 2131230808;
    public static final int background_text_input = 2131230809;
    public static final int background_upgrade_bg = 2131230810;
    public static final int box_check = 2131230811;
    public static final int box_normal = 2131230812;
    public static final int check_box_login = 2131230821;
    public static final int close_bg = 2131230822;
    public static final int dialog_from_bottom_bg = 2131230842;
    public static final int ic_back = 2131230845;
    public static final int ic_launcher = 2131230852;
    public static final int ic_launcher_round_corner = 2131230853;
    public static final int lower_corner = 2131230862;
    public static final int outline_highlight_off_white = 2131230876;
    public static final int toast_bg = 2131230879;
    public static final int upgrade_down_res = 2131230882;
    public static final int upgrade_step_one = 2131230883;
    public static final int upgrade_step_three = 2131230884;
    public static final int upgrade_step_two = 2131230885;
    public static final int upper_corner = 2131230886;
}
