/*
 * Represents one directory slot as its parent directory, the sector holding its bytes and its
 * index, together with active and deleted flags. The four-argument constructor sets the flags from
 * the slot's first byte. markDeleted writes the 0xE5 marker into byte 0 and then updates the
 * flags. flush writes the sector out through the sector's own write method.
 */
package fat;

import java.nio.ByteBuffer;

//there is no distinction between long names and dot entries

public class FatDirEntry
{
    
  public FatDirEntry(FatDirectory dir, FatSector sector, int entryNo, int signature)
  {
    this(dir, sector, entryNo);
    
    // A signature of 0xE5 means deleted, and any other value counts as active, so this constructor
    // never sets both flags.
    if(signature == 0xE5){
      deleted = true;
    } else{
      active = true;
    }
  }
  public FatDirEntry(FatDirectory dir, FatSector sector, int entryNo)
  {
    parent = dir;
    this.sector = sector;
    index = entryNo;
  }
  public final FatDirectory parent;
  public final FatSector sector;
  
  
  public int index;
  public boolean active = false;
  public boolean deleted = false;
  
  public void markDeleted(){
    // This byte 0 marker is the same 0xE5 value that the signature constructor tests for.
    sector.writeByte(0,0xE5);
    deleted = true;
    active = false;
  }
  public boolean isFree(){return sector.isFree();}
  public boolean isDeleted() {return deleted;}
  public boolean isActive() {return active;}
  public boolean isDot() {return false;}
  public boolean isLongName() {return false;}
  
  public int getOffset()
  {
    return sector.getOffset();
  }

  public void setIndex(int index) {
    if(index < 0) throw new IllegalArgumentException("value<0");
    this.index = index;
  }
  public int getIndex() {return index;}
  /**
   * Unlike markDeleted, this touches neither the active flag nor the sector bytes.
   */
  public void setDeleted(boolean b) {
    deleted = b;
  
  }

  @Override
  public String toString() {
    return String.format("FatDirEntry [%s] index:%d",sector,index);
  }

  public FatDirectory getParent() {
    return parent;
  }

  public ByteBuffer getBuffer() {
    return sector.getBuffer();
  }

  public void flush() {
    sector.write();
  }
}
