/*
 * Adapts device-based MIDI input callbacks into callbacks keyed by device address. Each forwarded
 * event is relayed to every registered OnMidiActionListener in registration order, with the
 * sending MidiInputDevice replaced by its address string. Only note on/off, control change,
 * program change, pitch wheel, polyphonic aftertouch, reset, system exclusive and raw data events
 * are forwarded; the remaining callbacks are accepted and dropped. Listeners are held in a plain
 * list, so add and remove calls change which listeners see later events, and a listener added
 * twice receives each event twice.
 */
package com.quabeno.clarii.bluetooth.midi.listener;

import com.quabeno.clarii.bluetooth.midi.device.MidiInputDevice;

import java.util.ArrayList;
import java.util.List;

public class BleMidiListener implements OnMidiInputEventListener {

    /**
     * Registered receivers; an ArrayList, so duplicates are kept and iteration follows the order
     * of addition.
     */
    private final List<OnMidiActionListener> onMidiActionListener = new ArrayList<>();

    public void addOnMidiActionListener(OnMidiActionListener onMidiActionListener) {
        this.onMidiActionListener.add(onMidiActionListener);
    }

    /**
     * Active sensing is not forwarded, and the same holds for every other empty override in this
     * class.
     */
    @Override
    public void onMidiActiveSensing(MidiInputDevice sender) {

    }

    @Override
    public void onMidiChannelAftertouch(MidiInputDevice sender, int channel, int pressure) {

    }

    @Override
    public void onMidiContinue(MidiInputDevice sender) {

    }

    @Override
    public void onMidiControlChange(MidiInputDevice sender, int channel, int function, int value) {
        for (OnMidiActionListener ml : onMidiActionListener) {
            // Values pass through unchanged; the receiver sees the sender only as its device
            // address.
            ml.onMidiControlChange(sender.getDeviceAddress(), channel, function, value);
        }
    }

    @Override
    public void onMidiNoteOff(MidiInputDevice sender, int channel, int key, int velocity) {
        for (OnMidiActionListener ml : onMidiActionListener) {
            ml.onMidiNoteOff(sender.getDeviceAddress(), channel, key, velocity);
        }
    }

    @Override
    public void onMidiNoteOn(MidiInputDevice sender, int channel, int key, int velocity) {
        for (OnMidiActionListener ml : onMidiActionListener) {
            ml.onMidiNoteOn(sender.getDeviceAddress(), channel, key, velocity);
        }
    }

    @Override
    public void onMidiOriginData(MidiInputDevice sender, byte[] data) {
        for (OnMidiActionListener ml : onMidiActionListener) {
            // The whole array is passed as one span: offset 0, count data.length, and timestamp 0
            // because this callback carries no time. A null array throws here once any listener is
            // registered.
            ml.onMidiOriginData(sender.getDeviceAddress(), data, 0, data.length, 0);
        }
    }

    @Override
    public void onMidiPitchWheel(MidiInputDevice sender, int channel, int amount) {
        for (OnMidiActionListener ml : onMidiActionListener) {
            ml.onMidiPitchWheel(sender.getDeviceAddress(), channel, amount);
        }
    }

    @Override
    public void onMidiPolyphonicAftertouch(MidiInputDevice sender, int channel, int key, int pressure) {
        for (OnMidiActionListener ml : onMidiActionListener) {
            ml.onMidiPolyphonicAfterTouch(sender.getDeviceAddress(), channel, key, pressure);
        }
    }

    @Override
    public void onMidiProgramChange(MidiInputDevice sender, int channel, int program) {
        for (OnMidiActionListener ml : onMidiActionListener) {
            ml.onMidiProgramChange(sender.getDeviceAddress(), channel, program);
        }
    }

    @Override
    public void onMidiReset(MidiInputDevice sender) {
        for (OnMidiActionListener ml : onMidiActionListener) {
            ml.onMidiReset(sender.getDeviceAddress());
        }
    }

    @Override
    public void onMidiSongPositionPointer(MidiInputDevice sender, int position) {

    }

    @Override
    public void onMidiSongSelect(MidiInputDevice sender, int song) {

    }

    @Override
    public void onMidiStart(MidiInputDevice sender) {

    }

    @Override
    public void onMidiStop(MidiInputDevice sender) {

    }

    @Override
    public void onMidiSystemExclusive(MidiInputDevice sender, byte[] systemExclusive) {
        for (OnMidiActionListener ml : onMidiActionListener) {
            // The array is handed over as received, so every listener sees the same array
            // instance.
            ml.onMidiSystemExclusive(sender.getDeviceAddress(), systemExclusive);
        }
    }

    @Override
    public void onMidiTimeCodeQuarterFrame(MidiInputDevice sender, int timing) {

    }

    @Override
    public void onMidiTimingClock(MidiInputDevice sender) {

    }

    @Override
    public void onMidiTuneRequest(MidiInputDevice sender) {

    }

    @Override
    public void onNRPNMessage(MidiInputDevice sender, int channel, int function, int value) {

    }

    @Override
    public void onRPNMessage(MidiInputDevice sender, int channel, int function, int value) {

    }

    public void removeMidiActionListener(OnMidiActionListener onMidiActionListener) {
        // ArrayList.remove drops only the first matching entry by equals, so a listener added
        // twice stays registered once.
        this.onMidiActionListener.remove(onMidiActionListener);
    }
}
