package mic.webserver.http;

/**
 * Thrown when a text is not a valid URI.
 */
public class ParseException extends Exception {
  /**
   * This is checked and separate from HttpServerException, so callers of URI must handle it
   * themselves.
   */
  public ParseException(String message) {
    super(message);
  }
}
