/*
 * Returns the first argument unless it is null, else the second.
 */
package codec;

public class Defaults {

  public static <T> T firstNonNull(T first, T second) {
    return first != null ? first : second;
  }

}
