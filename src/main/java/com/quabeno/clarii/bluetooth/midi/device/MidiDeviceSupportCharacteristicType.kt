package com.quabeno.clarii.bluetooth.midi.device

/**
 * Kinds of GATT characteristic property a device can list as supported.
 */
enum class MidiDeviceSupportCharacteristicType {
    PROPERTY_READ,
    PROPERTY_WRITE,
    PROPERTY_WRITE_NO_RESPONSE,
    PROPERTY_NOTIFY,
    PROPERTY_INDICATE
}
