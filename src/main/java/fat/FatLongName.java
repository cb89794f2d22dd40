package fat;

/**
 * The long (VFAT) name of an entry.
 */
public class FatLongName
{
}
