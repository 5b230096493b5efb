package mic.webserver.http;

/**
 * Thrown when a request could not be read as an http request.
 */
public class MalformedRequestException extends HttpServerException {
  /**
   * Handlers that catch HttpServerException also catch this, being its subclass.
   */
  public MalformedRequestException(String message) {
    super(message);
  }
}
