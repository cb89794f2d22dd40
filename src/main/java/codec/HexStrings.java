/*
 * Formats numbers and byte arrays as uppercase hexadecimal. appendHex writes digits with no
 * leading zeros, padOrTrim fixes the width by zero-padding on the left or keeping only the
 * rightmost digits, and toHexDump prints each byte as two digits, separated by spaces, starting a
 * new line every 16 bytes.
 */
package codec;

public class HexStrings {
  public static String toPaddedHex(int value, int length) {
    StringBuilder sb = new StringBuilder(length);
    appendHex(sb, value);
    // Example: 0xABC with length 2 gives "BC", with length 5 gives "00ABC".
    return padOrTrim(sb, length);
  }

  public static String toPaddedHex(long value, int length) {
    StringBuilder sb = new StringBuilder(length);
    appendHex(sb, value);
    return padOrTrim(sb, length);
  }

  public static String toHexString(byte[] bytes) {
    return toHexDump(bytes, 0, bytes.length);
  }

  public static String toHexDump(byte[] bytes, int offset, int size) {
    StringBuilder sb = new StringBuilder(3 * size);

    for (int i = 0; i < size; i++) {
      // A separator comes before every byte after the first; bytes 16, 32 and so on begin a new
      // line instead of following a space.
      if (i > 0) {
        if (i % 16 == 0) {
          sb.append('\n');
        } else {
          sb.append(' ');
        }
      }
      // Masking turns a negative byte into 0..255, so -1 prints as "FF".
      sb.append(HexStrings.toPaddedHex((bytes[offset + i] & 0xff), 2));
    }
    return sb.toString();
  }

  public static void appendHex(StringBuilder sb, int value) {
    int rem = value & 0xf;
    // The unsigned shift feeds zeros in from the left, so a negative value still reaches zero: -1
    // prints as eight F digits instead of recursing forever.
    int quot = value >>> 4;

    // Recursing first emits the higher digits before this one; zero writes a single "0".
    if (quot != 0) {
      appendHex(sb, quot);
    }

    if (rem < 10) {
      sb.append((char) (rem + '0'));
    } else {
      sb.append((char) (rem + ('A' - 10)));
    }
  }

  public static void appendHex(StringBuilder sb, long value) {
    int rem = (int) (0xf & value);
    long quot = value >>> 4;

    if (quot != 0) {
      appendHex(sb, quot);
    }

    if (rem < 10) {
      sb.append((char) (rem + '0'));
    } else {
      sb.append((char) (rem + ('A' - 10)));
    }
  }

  public static String padOrTrim(StringBuilder sb, int length) {
    if (sb.length() > length) {
      // Trimming keeps the low-order digits and drops the high ones.
      return sb.substring(sb.length() - length);
    }
    while (sb.length() < length) {
      sb.insert(0, '0');
    }
    return sb.toString();
  }
}
