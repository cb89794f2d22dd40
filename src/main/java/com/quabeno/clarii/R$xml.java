package com.quabeno.clarii;

public final class R$xml {
    private R$xml() {
    }

    /**
     * 2131820544 is 0x7F110000, the first entry of type 0x11.
     */
    public static final int backup_rules = 2131820544;
    public static final int data_extraction_rules = 2131820545;
    public static final int network_security_config = 2131820547;
    public static final int provider_paths = 2131820548;
}
