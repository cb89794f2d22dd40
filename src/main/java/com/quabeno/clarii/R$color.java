package com.quabeno.clarii;

/**
 * Holds only color ids; each is a compile-time constant, so using code keeps its own copy of the
 * number.
 */
public final class R$color {
    private R$color() {
    }

    /**
     * 2131099681 is 0x7F060021: package 0x7F, type 0x06, entry 33.
     */
    public static final int background_upgrade_txtcolor = 2131099681;
    public static final int black = 2131099682;
    public static final int color_a6a6a6 = 2131099693;
    public static final int color_eeeeee = 2131099694;
    public static final int common_background = 2131099695;
    public static final int dialog_seperator = 2131099707;
    public static final int text_action = 2131099755;
    public static final int text_color_black = 2131099756;
    public static final int text_color_hint = 2131099757;
    public static final int text_input_background = 2131099758;
    public static final int text_link = 2131099759;
    public static final int transparent = 2131099762;
    public static final int white = 2131099765;
}
