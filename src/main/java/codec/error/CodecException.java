/*
 * An IOException subtype that carries only a message string.
 */
package codec.error;

import java.io.IOException;

public class CodecException extends IOException {
  private static final long serialVersionUID = 1L;

  public CodecException(String message) {
    super(message);
  }
}
