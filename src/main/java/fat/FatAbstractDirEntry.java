/*
 * Keeps one directory entry's decoded fields in memory, with links to its parent and to its short
 * and long name objects. The name exists in two forms: the name array is edited in place, and
 * updateName must run after name or nameEnd changes before getName reflects it.
 */
package fat;

import java.util.Arrays;

/**
 * What every directory entry holds: its names, times and dates, first cluster, index and size.
 */
public abstract class FatAbstractDirEntry
{
  public final FatDirectory parent;
  // The 8.3 name characters; the name runs from index 0 to nameEnd.
  public final char[] name = new char[11];
  /**
   * Inclusive index of the last name character: nameEnd 7 gives an 8-character name from indices 0
   * to 7. It must stay within 0 to 10, since -1 gives "" and 11 makes updateName throw.
   */
  private int nameEnd;
  /**
   * Empty until updateName first runs; getName returns this cached copy, not the array.
   */
  private String fullName = "";
  private FatShortName shortName;
  private FatLongName longName;
  private int time;
  private int date;
  private long cluster;
  private int index;
  private long size;

  public FatAbstractDirEntry(FatDirectory parent)
  {
    this.parent = parent;
  }

  public void setShortName(FatShortName shortName) {this.shortName = shortName;}
  public void setLongName(FatLongName longName) {this.longName = longName;}
  public void setNameEnd(int nameEnd) {this.nameEnd = nameEnd;}
  /**
   * Pads all 11 places with spaces, as an 8.3 name is padded on disk; fullName keeps its old value
   * until updateName.
   */
  public void clearName() {Arrays.fill(name, ' ');}
  /**
   * Copies name[0] through name[nameEnd], so the length is nameEnd + 1.
   */
  public void updateName() {fullName = new String(name, 0, nameEnd + 1);}
  public String getName() {return fullName;}

  /**
   * Time and date are kept as raw ints; nothing here encodes or decodes them.
   */
  public void clearTimes()
  {
    time = 0;
    date = 0;
  }
  public int getTime() {return time;}
  public void setTime(int time) {this.time = time;}
  public int getDate() {return date;}
  public void setDate(int date) {this.date = date;}
  public long getCluster() {return cluster;}
  public void setCluster(long cluster) {this.cluster = cluster;}
  public void setIndex(int index) {this.index = index;}
  public void setSize(long size) {this.size = size;}
}
