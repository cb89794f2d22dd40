/*
 * Classifies a device from the family and type strings of its DeviceData and keeps the codes used
 * for those fields. The enum pairs each result with a product number, 1 to 3 or -1 for unknown.
 * The byte constants spell the same codes one character at a time: '0' and '1' make "01", and the
 * colour bytes match the colour strings.
 */
package com.quabeno.clarii.bluetooth.midi.constant;

import com.quabeno.clarii.bluetooth.midi.device.DeviceData;

public class DeviceTypeConstant {

    public final static String DEVICE_TYPE_R1 = "01";
    public final static String DEVICE_TYPE_MINI = "02";
    public final static String DEVICE_TYPE_PRO = "03";

    public enum QuabenoDeviceType {
        R1(1),
        mini(2),
        PRO(3),
        /**
         * -1 keeps unknown apart from the real product numbers 1 to 3.
         */
        unknown(-1);
        private final int productType;

        QuabenoDeviceType(int productType) {
            this.productType = productType;
        }

        public int getProductType() {
            return productType;
        }

    }

    public static final int DEVICE_SN_LENGTH = 5;
    public static final int DEVICE_SN_LENGTH_R1 = 8;

    public final static String DEVICE_COLOR_WHITE = "1";
    public final static String DEVICE_COLOR_BLACK = "2";
    public final static String DEVICE_COLOR_PURPLE = "3";
    public final static String DEVICE_COLOR_GOLD = "4";

    public final static String DEVICE_FAMILY_WIND_SYNTHESIZER = "01";

    /**
     * Each byte is the character code of its colour string, so '1' matches DEVICE_COLOR_WHITE "1".
     */
    public final static byte DEVICE_COLOR_WHITE_CODE = '1';
    public final static byte DEVICE_COLOR_BLACK_CODE = '2';
    public final static byte DEVICE_COLOR_PURPLE_CODE = '3';
    public final static byte DEVICE_COLOR_GOLD_CODE = '4';

    public final static byte DEVICE_TYPE_R1_CODE_0 = '0';
    public final static byte DEVICE_TYPE_R1_CODE_1 = '1';

    public final static byte DEVICE_TYPE_MINI_CODE_0 = '0';
    public final static byte DEVICE_TYPE_MINI_CODE_1 = '2';

    public final static byte DEVICE_TYPE_PRO_CODE_0 = '0';
    public final static byte DEVICE_TYPE_PRO_CODE_1 = '3';

    public final static int DEVICE_COLOR_INDEX_CODE = 4;
    public final static int DEVICE_FAMILY_INDEX_CODE_0 = 0;
    public final static int DEVICE_FAMILY_INDEX_CODE_1 = 1;
    public final static int DEVICE_TYPE_INDEX_CODE_0 = 2;
    public final static int DEVICE_TYPE_INDEX_CODE_1 = 3;



    /**
     * Returns unknown for a null record, a null family or a null type, which are needed because a
     * switch on a null String throws NullPointerException. Family "01" with type "02" gives mini,
     * while family "02" with type "01" gives unknown. Matching is exact, so "1" or " 01" also
     * gives unknown.
     */
    public static QuabenoDeviceType getQuabenoDeviceType(DeviceData deviceData){
        if (deviceData == null)
            return QuabenoDeviceType.unknown;
        if (deviceData.getFamily() == null)
            return QuabenoDeviceType.unknown;
        if (deviceData.getType() == null)
            return QuabenoDeviceType.unknown;

        if (DEVICE_FAMILY_WIND_SYNTHESIZER.equals(deviceData.getFamily())) {
            switch (deviceData.getType()) {
                case DEVICE_TYPE_R1:
                    return QuabenoDeviceType.R1;
                case DEVICE_TYPE_MINI:
                    return QuabenoDeviceType.mini;
                case DEVICE_TYPE_PRO:
                    return QuabenoDeviceType.PRO;
            }
        }
        return QuabenoDeviceType.unknown;
    }

}
