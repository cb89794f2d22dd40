package fat;

/**
 * The 8.3 short name of an entry.
 */
public class FatShortName
{
}
