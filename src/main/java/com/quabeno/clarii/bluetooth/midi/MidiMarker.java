/*
 * Declares an empty final class with no fields or methods.
 */
package com.quabeno.clarii.bluetooth.midi;

public final class MidiMarker {

}
