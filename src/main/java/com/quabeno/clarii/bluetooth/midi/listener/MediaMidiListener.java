/*
 * Turns raw MIDI bytes from Android's MidiReceiver into per-message callbacks on registered
 * OnMidiActionListener instances. getMidiFramer hands out one MidiFramer per device id, each
 * wrapping a receiver. That receiver's onSend forwards the raw bytes, optionally logs them, then
 * routes on the first byte: channel status bytes go to sendChannelCommandMessage, everything else
 * to sendSystemCommandMessage. System exclusive messages split over several onSend calls are
 * stitched together in a buffer kept inside that device's receiver. The buffer is passed into
 * sendSystemCommandMessage and replaced by its return value, and removing a device's framer
 * discards it.
 */
package com.quabeno.clarii.bluetooth.midi.listener;

import android.media.midi.MidiReceiver;
import android.util.Log;

import com.quabeno.clarii.bluetooth.midi.util.MidiFramer;
import com.quabeno.clarii.bluetooth.midi.util.MidiPrinter;
import com.quabeno.clarii.utils.HexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaMidiListener {
    private String TAG = "MediaMidi";
    private List<OnMidiActionListener> onMidiActionListener = new ArrayList<>();
    /**
     * Gates all diagnostic logging except the active-sensing line, which is logged regardless.
     */
    private boolean enableLog = false;
    /**
     * Framers keyed by device id, created on first request in getMidiFramer and dropped by
     * removeMidiFramer.
     */
    private Map<String, MidiFramer> mMidiFramer = new HashMap<>();

    /**
     * deviceId is captured so every callback from this receiver is tagged with it, and the
     * receiver's fields below are therefore per device.
     */
    private MidiFramer createMidiFramer(String deviceId) {

        //接收到Midi数据的接收器
        return new MidiFramer(new MidiReceiver() {

            // Conversion constants and timing state used only by the log line; mLastTimeStamp
            // remembers the previous non-zero timestamp.
            long NANOS_PER_MILLISECOND = 1000000L;
            long NANOS_PER_SECOND = NANOS_PER_MILLISECOND * 1000;
            long mStartTime = 0;
            long mLastTimeStamp = 0;

            // Partial SysEx carried between onSend calls; null when no message is pending.
            byte[] systemExclusive = null;

            @Override
            public void onSend(byte[] data, int offset, int count, long timestamp) {
                // Raw bytes reach listeners before parsing, so they see every packet, including
                // ones the parser ignores.
                for (OnMidiActionListener ml : onMidiActionListener) {
                    //回傳原始Midi Data
                    ml.onMidiOriginData(deviceId, data, offset, count, timestamp);
                }
                if (enableLog) {
                    StringBuilder sb = new StringBuilder();
                    // A timestamp of 0 is printed as a fixed marker instead of a time.
                    if (timestamp == 0) {
                        sb.append("-----0----: ");
                    } else {
                        long time = timestamp - mStartTime;
                        // Milliseconds from now until the timestamp: e.g. a timestamp 3,000,000 ns
                        // ahead of System.nanoTime() prints 3, and one already past prints a
                        // negative number.
                        int delayTime = (int) ((timestamp - System.nanoTime()) / NANOS_PER_MILLISECOND);
                        double timeInSeconds = time / (double) NANOS_PER_SECOND;
                        // An asterisk flags a timestamp earlier than the previous one.
                        final String late = timestamp < mLastTimeStamp ? "*" : " ";
                        mLastTimeStamp = timestamp;
                        sb.append(late + String.format(Locale.getDefault(), "%10.3f (%2d): ", timeInSeconds, delayTime));
                    }
                    String s = sb.append(MidiPrinter.formatBytes(data, offset, count)).append(": ").append(MidiPrinter.formatMessage(data, offset, count)).toString();
                    Log.d(TAG, String.format(Locale.getDefault(), "设备【%s】接收到的数据:【%s】", deviceId, s));
                }

                //获取命令数据
                int command = (data[offset] & 0xFF);
                // 0xF0..0xFF are system messages and 0x80..0xEF channel messages. A first byte
                // below 0x80 is a data byte and is treated as the continuation of a pending SysEx.
                if (command >= 0xf0) {//缓存多条系统指令
                    // The returned array replaces the buffer: a new partial SysEx, a longer joined
                    // one, or null once the message is delivered.
                    systemExclusive = sendSystemCommandMessage(deviceId, data, offset, count, timestamp, systemExclusive);
                } else if (command >= 0x80) {  // 通道消息
                    sendChannelCommandMessage(deviceId, data, offset, count, timestamp);
                } else {//其他系统指令
                    systemExclusive = sendSystemCommandMessage(deviceId, data, offset, count, timestamp, systemExclusive);
                }
            }
        });
    }

    //发送通道消息
    private void sendChannelCommandMessage(String deviceId, byte[] data, int offset, int count, long timestamp) {
        // The high nibble picks the message type and the low nibble the channel 0..15; e.g. 0x93
        // gives command 0x90 on channel 3.
        byte command = (byte) (data[offset] & 0xf0);
        byte channel = (byte) (data[offset] & 0x0f);

        switch (command) {
            case (byte) 0x80: // 停止音符
                for (OnMidiActionListener ml : onMidiActionListener) {
                    // The bound is checked against the array end, not offset+count. A message
                    // missing its data bytes is dropped for every listener.
                    if (offset + 2 < data.length) {
                        ml.onMidiNoteOff(deviceId, channel, data[offset + 1], data[offset + 2]);
                    }
                }
                break;
            case (byte) 0x90: // 播放音符
                for (OnMidiActionListener ml : onMidiActionListener) {
                    if (offset + 2 < data.length) {
                        // A Note On with velocity 0 is reported as Note Off, with velocity 0 kept.
                        if (data[offset + 2] == 0) {
                            ml.onMidiNoteOff(deviceId, channel, data[offset + 1], data[offset + 2]);
                        } else {
                            ml.onMidiNoteOn(deviceId, channel, data[offset + 1], data[offset + 2]);
                        }
                    }
                }
                break;
            case (byte) 0xB0: // 控制修改
                for (OnMidiActionListener ml : onMidiActionListener) {
                    if (offset + 2 < data.length) {
                        ml.onMidiControlChange(deviceId, channel, data[offset + 1], data[offset + 2]);
                    }
                }
                break;
            case (byte) 0xC0: // 程式变更
                for (OnMidiActionListener ml : onMidiActionListener) {
                    if (offset + 1 < data.length) {
                        ml.onMidiProgramChange(deviceId, channel, data[offset + 1]);
                    }
                }
                break;
            case (byte) 0xE0: //滑音
                // Returning instead of breaking has the same effect, since nothing follows the
                // switch.
                if (offset + 2 >= data.length)
                    return;
                //滑音值由两个7位数据字节组成
                int amount = (data[offset + 2] << 7) + data[offset + 1];
                for (OnMidiActionListener ml : onMidiActionListener) {
                    ml.onMidiPitchWheel(deviceId, channel, amount);
                }
                break;
            // Other status nibbles, such as 0xA0 and 0xD0, are not forwarded; they are only
            // logged.
            default:
                if (enableLog) {
                    logMidiMessage(data, offset, count);
                }
        }
    }

    //系统指令
    private byte[] sendSystemCommandMessage(String deviceId, byte[] data, int offset, int count, long timestamp, byte[] systemExclusive) {
        // The caller's buffer arrives as systemExclusive, and its new state is returned. The
        // status byte is cast back to byte so the cases compare against signed constants like
        // (byte) 0xF0.
        byte sysCommand = (byte) (data[offset] & 0xff);
        switch (sysCommand) {
            case (byte) 0xF0: {// F0：系统独占消息开始，F7：结束
                // A new F0 starts a fresh buffer, discarding any unfinished one.
                systemExclusive = new byte[count];
                System.arraycopy(data, offset, systemExclusive, 0, count);

                // A SysEx complete in one packet is delivered at once and the buffer cleared;
                // otherwise the copy stays as the pending start.
                if (count > 0 && systemExclusive[count - 1] == (byte) 0xF7) {
                    //异步消息：每次都必须完整的下发
                    if (enableLog) {
                        Log.d(TAG, "发送完整的系统消息:" + HexUtils.INSTANCE.bytesToHex(systemExclusive));
                    }
                    for (OnMidiActionListener ml : onMidiActionListener) {
                        ml.onMidiSystemExclusive(deviceId, systemExclusive);
                    }
                    systemExclusive = null;
                }
            }
            break;
            // Active sensing is logged even with logging off and leaves the buffer untouched.
            case (byte) 0xFE:   // 持续广播，心跳包
                Log.d(TAG, "持续广播:" + "ActiveSensing()");
                break;
            default:
                // Any other first byte, including a continuation whose first byte is a data byte,
                // is appended to a pending SysEx. With nothing pending, the packet is only logged.
                if (systemExclusive != null) {
                    byte[] newSystemExclusive = new byte[count];
                    System.arraycopy(data, offset, newSystemExclusive, 0, count);
                    if (enableLog) {
                        Log.d(TAG, "缓存的系统消息:" + HexUtils.INSTANCE.bytesToHex(systemExclusive));
                    }
                    if (enableLog) {
                        Log.d(TAG, "新的系统消息:" + HexUtils.INSTANCE.bytesToHex(newSystemExclusive));
                    }
                    // Example: a pending 6-byte start plus a 4-byte chunk gives a 10-byte array in
                    // arrival order.
                    byte[] joinedSystemExclusive = new byte[systemExclusive.length + count];
                    System.arraycopy(systemExclusive, 0, joinedSystemExclusive, 0, systemExclusive.length);
                    System.arraycopy(newSystemExclusive, 0, joinedSystemExclusive, systemExclusive.length, count);

                    if (enableLog) {
                        Log.d(TAG, "拼接系统消息:" + HexUtils.INSTANCE.bytesToHex(joinedSystemExclusive));
                    }

                    //异步消息：每次都必须完整的下发
                    if (count > 0 && newSystemExclusive[count - 1] == (byte) 0xF7) {
                        for (OnMidiActionListener ml : onMidiActionListener) {
                            if (enableLog) {
                                Log.d(TAG, "发送完整的系统消息");
                            }
                            ml.onMidiSystemExclusive(deviceId, joinedSystemExclusive);
                        }
                        // Sent whole, so the buffer is cleared like a SysEx that ends in its own packet.
                        joinedSystemExclusive = null;
                    }
                    // An unfinished joined array becomes the new buffer, so the next chunk is
                    // appended after it.
                    systemExclusive = joinedSystemExclusive;
                }
                if (enableLog)
                    logMidiMessage(data, offset, count);
                break;
        }
        return systemExclusive;
    }

    //添加Midi行动监听
    public void addOnMidiActionListener(OnMidiActionListener onMidiActionListener) {
        // Unlike BleMidiListener, duplicates are refused here, so each listener gets each event
        // once.
        if (!this.onMidiActionListener.contains(onMidiActionListener)) {
            this.onMidiActionListener.add(onMidiActionListener);
        }
    }

    /**
     * Lazily creates and caches one framer per device id, so a device's SysEx buffer survives
     * across packets. Synchronized so two concurrent first calls for one id don't build two
     * framers.
     */
    public synchronized MidiFramer getMidiFramer(String deviceId) {
        MidiFramer midiFramer = mMidiFramer.get(deviceId);
        if (midiFramer == null) {
            midiFramer = createMidiFramer(deviceId);
            mMidiFramer.put(deviceId, midiFramer);
        }
        return midiFramer;
    }

    /**
     * Prints each byte as 0xNN; start+length must stay within the array.
     */
    public void logMidiMessage(byte[] data, int start, int length) {
        StringBuilder sb = new StringBuilder("Received: ");
        for (int i = 0; i < length; i++) {
            sb.append(String.format("0x%02X, ", data[start + i]));
        }
        Log.d(TAG, sb.toString());
    }

    public void removeMidiActionListener(OnMidiActionListener onMidiActionListener) {
        this.onMidiActionListener.remove(onMidiActionListener);
    }

    /**
     * Drops the device's framer and with it any half-received SysEx; a later getMidiFramer builds
     * a fresh one.
     */
    public void removeMidiFramer(String deviceId) {
        mMidiFramer.remove(deviceId);
    }
}
