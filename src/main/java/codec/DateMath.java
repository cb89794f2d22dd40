/*
 * Converts a date and time, with months counted from 1, to milliseconds since 1970-01-01 with no
 * time-zone offset.
 */
package codec;

public class DateMath {
  public static long toEpochMillis(int year, int mon, int day, int hour, int min, int sec) {
    int m = mon - 2;
    if (m <= 0) {
        m += 12;
        year--;
    }
    long days = year / 4 - year / 100 + year / 400 + 367 * m / 12 + day + year * 365 - 719499;
    return ((((days * 24 + hour) * 60 + min) * 60 + sec) * 1000);
  }
}
