/*
 * Static helpers that read and write fixed-width integers in big-endian order, most significant
 * byte first, at an offset in a byte array. Signed reads sign-extend their result; unsigned reads
 * mask each byte with 0xff and widen where needed, so the value never turns negative.
 */
package codec;

public class BigEndianBytes {
  public static char readChar(byte[] b, int offset) {
    int ch1 = (b[offset + 0] & 0xff);
    int ch2 = (b[offset + 1] & 0xff);
    return (char) ((ch1 << 8) | ch2);
  }

  public static int readShort(byte[] b, int offset) {
    int ch1 = (b[offset + 0] & 0xff);
    int ch2 = (b[offset + 1] & 0xff);
    // The short cast sign-extends, so bytes 0xFF 0xFE give -2 here, while readUnsignedShort gives
    // 65534 for the same bytes.
    return (short) ((ch1 << 8) | ch2);
  }

  public static int readInt(byte[] bytes, int offset) {
    int ch1 = (bytes[offset + 0] & 0xff);
    int ch2 = (bytes[offset + 1] & 0xff);
    int ch3 = (bytes[offset + 2] & 0xff);
    int ch4 = (bytes[offset + 3] & 0xff);
    // A set top bit in the first byte makes the int negative; readUnsignedInt widens to long to
    // keep such values positive.
    return ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | ch4);
  }

  public static long readLong(byte[] bytes, int offset) {
    // Each byte is cast to long before shifting because an int shift uses only the low five bits
    // of the count, so an int shifted by 56 would actually shift by 24.
    return (((long) (bytes[offset + 0] & 0xff) << 56) |
        ((long) (bytes[offset + 1] & 0xff) << 48) |
        ((long) (bytes[offset + 2] & 0xff) << 40) |
        ((long) (bytes[offset + 3] & 0xff) << 32) |
        ((long) (bytes[offset + 4] & 0xff) << 24) |
        ((long) (bytes[offset + 5] & 0xff) << 16) |
        ((long) (bytes[offset + 6] & 0xff) << 8) |
        ((long) (bytes[offset + 7] & 0xff)));
  }

  public static int readSignedByte(byte[] bytes, int offset) {
    return bytes[offset];
  }

  public static int readUnsignedShort(byte[] bytes, int offset) {
    int ch1 = (bytes[offset + 0] & 0xff);
    int ch2 = (bytes[offset + 1] & 0xff);
    return ((ch1 << 8) | ch2);
  }

  public static long readUnsignedInt(byte[] bytes, int offset) {
    // Long locals keep ch1 << 24 from reaching the int sign bit: bytes 0xFF 0x00 0x00 0x00 give
    // 4278190080, not a negative number.
    long ch1 = (bytes[offset + 0] & 0xff);
    long ch2 = (bytes[offset + 1] & 0xff);
    long ch3 = (bytes[offset + 2] & 0xff);
    long ch4 = (bytes[offset + 3] & 0xff);
    return ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | ch4);
  }

  public static int readUnsignedByte(byte[] bytes, int offset) {
    return (bytes[offset] & 0xff);
  }

  public static void writeChar(byte[] buf, int offset, char v) {
    // Only the low 16 bits of the char are stored, high byte at offset and low byte at offset + 1.
    buf[offset + 1] = (byte) (v & 0xff);
    buf[offset + 0] = (byte) ((v >>> 8) & 0xff);
  }

  public static void writeShort(byte[] buf, int offset, int s) {
    // Bits above the low 16 are dropped: 0x12345 writes 0x23 then 0x45.
    buf[offset + 1] = (byte) (s & 0xff);
    buf[offset + 0] = (byte) ((s >>> 8) & 0xff);
  }

  public static void writeInt(byte[] buf, int offset, int i) {
    buf[offset + 3] = (byte) (i & 0xff);
    buf[offset + 2] = (byte) ((i >>> 8) & 0xff);
    buf[offset + 1] = (byte) ((i >>> 16) & 0xff);
    buf[offset + 0] = (byte) ((i >>> 24) & 0xff);
  }
}
