package com.quabeno.clarii;

public final class R$layout {
    private R$layout() {
    }

    /**
     * 2131492892 is 0x7F0C001C: type 0x0C, entry 28; every layout here shares that type byte.
     */
    public static final int activity_camera = 2131492892;
    public static final int activity_login = 2131492894;
    public static final int activity_main = 2131492895;
    public static final int activity_storage_upgrade = 2131492896;
    public static final int activity_web = 2131492897;
    public static final int call_phone_dialog = 2131492898;
    public static final int dialog_one_button = 2131492902;
    public static final int dialog_two_button = 2131492903;
    public static final int fragment_camera = 2131492904;
    public static final int view_normal_toast = 2131492932;
    public static final int view_normal_vertical_toast = 2131492933;
    public static final int view_two_lines_toast = 2131492934;
}
