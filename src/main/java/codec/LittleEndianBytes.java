/*
 * Static helpers that read and write integers of one to eight bytes in little-endian order, least
 * significant byte first, at an offset in a byte array. The signed 3- and 6-byte readers place the
 * bytes at the top of an int or long and arithmetic-shift them back down to sign-extend, while the
 * unsigned readers mask each byte with 0xff and return values that are never negative.
 */
package codec;

public class LittleEndianBytes {
  public static int readShort(byte[] b, int offset) {
    int ch1 = (b[offset + 0] & 0xff);
    int ch2 = (b[offset + 1] & 0xff);
    // The short cast sign-extends: bytes 0xFE 0xFF give -2, and readUnsignedShort gives 65534 for
    // the same bytes.
    return (short) ((ch2 << 8) | ch1);
  }

  public static int readMediumSigned(byte[] bytes, int offset) {
    int ch1 = (bytes[offset + 0] & 0xff);
    int ch2 = (bytes[offset + 1] & 0xff);
    int ch3 = (bytes[offset + 2] & 0xff);
    // The bytes fill the upper 24 bits, then >> 8 copies the top bit down: 0xFF 0xFF 0xFF becomes
    // 0xFFFFFF00 >> 8 = -1, while 0x01 0x00 0x00 becomes 1.
    return (((ch3 << 24) | (ch2 << 16) | (ch1 << 8)) >> 8);
  }

  public static int readInt(byte[] bytes, int offset) {
    int ch1 = (bytes[offset + 0] & 0xff);
    int ch2 = (bytes[offset + 1] & 0xff);
    int ch3 = (bytes[offset + 2] & 0xff);
    int ch4 = (bytes[offset + 3] & 0xff);
    // The last byte's top bit becomes the int's sign bit.
    return ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | ch1);
  }

  public static long readInt48(byte[] bytes, int offset) {
    long ch1 = (bytes[offset + 0] & 0xff);
    long ch2 = (bytes[offset + 1] & 0xff);
    long ch3 = (bytes[offset + 2] & 0xff);
    long ch4 = (bytes[offset + 3] & 0xff);
    long ch5 = (bytes[offset + 4] & 0xff);
    long ch6 = (bytes[offset + 5] & 0xff);
    // The same trick in 64 bits: the six bytes fill the top 48 bits, and >> 16 sign-extends from
    // bit 47, so six 0xFF bytes give -1.
    return (((ch6 << 56) | (ch5 << 48) | (ch4 << 40) | (ch3 << 32) | (ch2 << 24) | (ch1 << 16)) >> 16);
  }

  public static long readLong(byte[] bytes, int offset) {
    long ch1 = (bytes[offset + 0] & 0xff);
    long ch2 = (bytes[offset + 1] & 0xff);
    long ch3 = (bytes[offset + 2] & 0xff);
    long ch4 = (bytes[offset + 3] & 0xff);
    long ch5 = (bytes[offset + 4] & 0xff);
    long ch6 = (bytes[offset + 5] & 0xff);
    long ch7 = (bytes[offset + 6] & 0xff);
    long ch8 = (bytes[offset + 7] & 0xff);
    // All eight bytes fill the long, so the last byte's top bit is the sign.
    return (ch8 << 56) | (ch7 << 48) | (ch6 << 40) | (ch5 << 32) | (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1);
  }

  public static int readByte(byte[] bytes, int offset) {
    // Sign-extends: 0x80 reads as -128 here but as 128 from readUnsignedByte.
    return bytes[offset];
  }

  public static int readUnsignedShort(byte[] bytes, int offset) {
    int ch1 = (bytes[offset + 0] & 0xff);
    int ch2 = (bytes[offset + 1] & 0xff);
    return ((ch2 << 8) | ch1);
  }

  public static int readUnsignedMedium(byte[] bytes, int offset) {
    int ch1 = (bytes[offset + 0] & 0xff);
    int ch2 = (bytes[offset + 1] & 0xff);
    int ch3 = (bytes[offset + 2] & 0xff);
    // The result ranges from 0 to 16777215.
    return ((ch3 << 16) | (ch2 << 8) | (ch1));
  }

  public static long readUnsignedInt(byte[] bytes, int offset) {
    // Long locals keep ch4 << 24 from going negative: a last byte of 0x80 gives 2147483648.
    long ch1 = (bytes[offset + 0] & 0xff);
    long ch2 = (bytes[offset + 1] & 0xff);
    long ch3 = (bytes[offset + 2] & 0xff);
    long ch4 = (bytes[offset + 3] & 0xff);
    return ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | ch1);
  }

  public static long readUnsignedInt48(byte[] bytes, int offset) {
    long ch1 = (bytes[offset + 0] & 0xff);
    long ch2 = (bytes[offset + 1] & 0xff);
    long ch3 = (bytes[offset + 2] & 0xff);
    long ch4 = (bytes[offset + 3] & 0xff);
    long ch5 = (bytes[offset + 4] & 0xff);
    long ch6 = (bytes[offset + 5] & 0xff);
    // ch6 << 40 stays below bit 48, so the result ranges from 0 to 2^48 - 1.
    return ((ch6 << 40) | (ch5 << 32) | (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | ch1);
  }

  public static int readUnsignedByte(byte[] bytes, int offset) {
    return (bytes[offset] & 0xff);
  }

  public static void writeShort(byte[] buf, int offset, int s) {
    // Only the low 16 bits are written, low byte first.
    buf[offset + 0] = (byte) (s & 0xff);
    buf[offset + 1] = (byte) ((s >>> 8) & 0xff);
  }

  public static void writeInt(byte[] buf, int offset, int i) {
    buf[offset + 0] = (byte) (i & 0xff);
    buf[offset + 1] = (byte) ((i >>> 8) & 0xff);
    buf[offset + 2] = (byte) ((i >>> 16) & 0xff);
    buf[offset + 3] = (byte) ((i >>> 24) & 0xff);
  }

  public static void writeByte(byte[] bytes, int offset, int value) {
    // Keeps only the low 8 bits: 256 writes 0, -1 writes 0xFF.
    bytes[offset] = (byte) (value);
  }
}
