package com.quabeno.clarii;

public final class R$style {
    private R$style() {
    }

    /**
     * 2131689477 is 0x7F0F0005: type 0x0F, entry 5.
     */
    public static final int AnimationPicker = 2131689477;
    public static final int Dialog_NoTitle = 2131689635;
    public static final int Theme_MyApplication = 2131689746;
}
