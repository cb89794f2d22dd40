package fat;

/**
 * The directory that holds a set of entries.
 */
public class FatDirectory
{
}
