package mic.webserver.http;

/**
 * Thrown when the server cannot build a response to a request; the client gets 400.
 */
public class HttpServerException extends Exception {
  /**
   * The message is the only detail this exception carries; no cause is kept.
   */
  public HttpServerException(String message) {
    super(message);
  }
}
