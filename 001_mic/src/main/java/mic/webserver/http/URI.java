package mic.webserver.http;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The URI of a request, with its query split into parameters.
 */
public class URI {
  private java.net.URI uri;

  /**
   * The text must already be a valid URI; its escapes stay raw until getQueryList decodes them.
   */
  public URI(String uri) throws ParseException {
    try {
      this.uri = new java.net.URI(uri);
    } catch (URISyntaxException ex) {
      throw new ParseException(ex.getMessage());
    }
  }

  /**
   * Returns the query parameters, decoded, e.g. "?id=2&name=a.B" gives id=2 and name=a.B, or
   * null when the URI has no query.
   */
  public Properties getQueryList() {
    String query = uri.getRawQuery();
    if (query == null) {
      return null;
    }
    Properties list = new Properties();
    StringTokenizer st = new StringTokenizer(query, "&");
    while (st.hasMoreTokens()) {
      String pair = st.nextToken();
      // Only the first '=' splits a pair, so "a=b=c" gives a = "b=c".
      int eq = pair.indexOf('=');
      if (eq == -1) {
        // A name without '=', e.g. "?debug", maps to an empty value. A repeated name keeps its
        // last value.
        list.put(URLDecoder.decode(pair), "");
      } else {
        list.put(URLDecoder.decode(pair.substring(0, eq)), URLDecoder.decode(pair.substring(eq + 1)));
      }
    }
    return list;
  }
}
