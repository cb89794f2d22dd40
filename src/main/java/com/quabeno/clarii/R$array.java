package com.quabeno.clarii;

public final class R$array {
    private R$array() {
    }

    /**
     * 2130903040 is 0x7F030000, the first entry of resource type 0x03.
     */
    public static final int uuidListForInputCharacteristic = 2130903040;
    public static final int uuidListForOutputCharacteristic = 2130903041;
    public static final int uuidListForService = 2130903042;
    public static final int uuidListForServiceSingle = 2130903043;
}
