/*
 * Builds the "." or ".." entry from another entry by copying its cluster, date and time, with zero
 * size and new short and long names.
 */
package fat;

public class FatDotDirEntry extends FatAbstractDirEntry
{
 
  public FatDotDirEntry(FatDirectory parent, boolean dotdot, FatAbstractDirEntry entry,int index)
  {
    super(parent);
    
    // init dot entry
    fat32Dot(entry,index);
    // For "..", the name ends at position 1, so the second dot written below completes it.
    setNameEnd(dotdot ? 1 : 0);
    if (dotdot)
      name[1] = (char) 0x2E;

    updateName();
  }
  
  public final void fat32Dot(FatAbstractDirEntry entry,int index)
  {
    setShortName(new FatShortName());
    setLongName(new FatLongName());
    clearTimes();
    setCluster(entry.getCluster());
    clearName();

    name[0] = (char) 0x2E;
    
    setDate(entry.getDate());
    setTime(entry.getTime());
    setIndex(index);
    setSize(0L);
  }
}
