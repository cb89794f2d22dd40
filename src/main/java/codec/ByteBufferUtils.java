/*
 * Copies a ByteBuffer's remaining bytes out and can put them back later. A Snapshot records
 * position and limit, then reads the remaining bytes, which moves position up to limit; restore
 * resets both marks and writes the copy back over the same range.
 */
package codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferUtils {

  /**
   * Consumes the buffer: position ends equal to limit.
   */
  public static byte[] readRemaining(ByteBuffer bb) {
    byte[] bytes = new byte[bb.remaining()];
    bb.get(bytes);
    return bytes;
  }

  public static Snapshot capture(ByteBuffer bb) {
    return new Snapshot(bb);
  }

  public static class Snapshot {
    public ByteBuffer bb;
    public int position;
    public int limit;
    public byte[] data;

    public Snapshot(ByteBuffer bb) {
      this.bb = bb;
      this.position = bb.position();
      this.limit = bb.limit();
      this.data = ByteBufferUtils.readRemaining(bb);
    }

    /**
     * Restore needs a writable buffer, since put throws on a read-only one.
     */
    public void restore() {
      ((Buffer) bb).position(position);
      ((Buffer) bb).limit(limit);
      // After the put, position sits at the saved limit again, the same state the buffer had just
      // after capture.
      bb.put(data);
    }

    public byte[] getData() {
      return this.data;
    }
  }
}
