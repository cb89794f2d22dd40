/*
 * Copies a window of an image buffer into a buffer of its own when built, lets callers change that
 * copy, and writes the whole window back on write(). Every access uses absolute positions, so
 * neither buffer's position ever moves.
 */
package fat;

import java.nio.ByteBuffer;

/**
 * A copy of the bytes at offset in an image; changes reach the image on write().
 */
public class FatSector
{
  private final ByteBuffer image;
  private final int offset;
  private final ByteBuffer buffer;

  public FatSector(ByteBuffer image, int offset, int size)
  {
    this.image = image;
    this.offset = offset;
    buffer = ByteBuffer.allocate(size);
    // offset + size must lie within the image, or this copy throws IndexOutOfBoundsException.
    for (int i = 0; i < size; i++) buffer.put(i, image.get(offset + i));
  }

  /**
   * Only the low 8 bits of value are kept: 300 stores 44.
   */
  public void writeByte(int pos, int value) {buffer.put(pos, (byte) value);}
  // A first byte of 0 marks an entry never used.
  public boolean isFree() {return buffer.get(0) == 0;}
  public int getOffset() {return offset;}
  public ByteBuffer getBuffer() {return buffer;}

  public void write()
  {
    // Writes back every byte, changed or not, over the same range it was read from.
    for (int i = 0; i < buffer.capacity(); i++) image.put(offset + i, buffer.get(i));
  }
}
