package com.quabeno.clarii;

/**
 * Holds only animation resource ids; the private constructor keeps anyone from creating an
 * instance.
 */
public final class R$anim {
    private R$anim() {
    }

    /**
     * 2130771993 is 0x7F010019: package 0x7F, type 0x01, entry 25.
     */
    public static final int slide_in_bottom = 2130771993;
    public static final int slide_in_out_no = 2130771994;
    public static final int slide_out_bottom = 2130771995;
}
