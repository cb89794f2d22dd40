package com.quabeno.clarii;

/**
 * View ids; each must equal the id the inflated view carries, otherwise findViewById finds no view
 * and returns null.
 */
public final class R$id {
    private R$id() {
    }

    /**
     * 2131296364 is 0x7F09006C: package 0x7F, type 0x09, entry 108.
     */
    public static final int browseButton = 2131296364;
    public static final int bt_login = 2131296365;
    public static final int button_layout = 2131296367;
    public static final int button_text = 2131296369;
    public static final int camera_container = 2131296372;
    public static final int cb_agree = 2131296374;
    public static final int close = 2131296384;
    public static final int content = 2131296391;
    public static final int contentView = 2131296393;
    public static final int d_webview = 2131296399;
    public static final int drag = 2131296416;
    public static final int et_number = 2131296433;
    public static final int et_verify = 2131296434;
    public static final int fragment_container = 2131296445;
    public static final int hide = 2131296455;
    /**
     * ic_back also exists in R$drawable with a different number, 0x7F08... against 0x7F09..., so
     * the same name in two types never clashes.
     */
    public static final int ic_back = 2131296462;
    public static final int iv_toast = 2131296482;
    public static final int left_button_text = 2131296497;
    public static final int main_content = 2131296508;
    public static final int mask = 2131296509;
    public static final int offline = 2131296527;
    public static final int right_button_text = 2131296600;
    public static final int serverIP = 2131296621;
    public static final int split_line = 2131296635;
    public static final int text = 2131296667;
    public static final int title = 2131296673;
    public static final int tologin = 2131296677;
    public static final int tv_call = 2131296685;
    public static final int tv_cancel = 2131296686;
    public static final int tv_copyright = 2131296687;
    public static final int tv_desc = 2131296688;
    public static final int tv_error = 2131296689;
    public static final int tv_get_verify = 2131296690;
    public static final int tv_login_contact_second = 2131296691;
    public static final int tv_phone = 2131296692;
    public static final int tv_protocol = 2131296693;
    public static final int tv_toast = 2131296694;
    public static final int tv_toast_two = 2131296695;
    public static final int tv_verify_countdown = 2131296696;
    public static final int tv_version = 2131296697;
    public static final int uploadLogan = 2131296701;
    public static final int v_line = 2131296704;
    public static final int video = 2131296706;
    public static final int view_finder = 2131296707;
    public static final int webview = 2131296715;
}
