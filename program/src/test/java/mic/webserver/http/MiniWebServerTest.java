/*
 * Starts a MiniWebServer on a free local port with a handler that echoes what it receives, then
 * sends raw HTTP requests and compares the whole replies.
 */
package mic.webserver.http;

import static mic.detector.DetectorTestFiles.freePort;
import static mic.detector.DetectorTestFiles.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiniWebServerTest {

	@Test
	void passesGetAndPostRequestsToItsHandler(@TempDir File logs) throws Exception {
		int port = freePort();
		// Points the server's log folder at the temporary folder before the server starts.
		System.setProperty("mercury.log.dir", logs.getPath());
		new MiniWebServer(port, "/", new NetDataHandler() {
			public byte[] retrieveResponseData(Properties query) {
				return ("asked for " + query.getProperty("name")).getBytes();
			}

			public byte[] postRequestData(Properties query, byte[] data) {
				return ("got " + new String(data)).getBytes();
			}
		});

		// With id=2 a GET calls retrieveResponseData with the query decoded: + becomes a space and
		// %26 an ampersand, so name is a.B c&d. The 17-byte body gets Content-Length and text/html
		// headers, and the reply keeps the request's HTTP version.
		assertEquals("HTTP/1.0 200 OK\r\nContent-Length: 17\r\nContent-Type: text/html\r\n\r\nasked for a.B c&d",
				request(port, "GET /?id=2&type=0&name=a.B+c%26d HTTP/1.0\r\nUser-Agent: test\r\n\r\n"));
		// With id=3 a POST hands the Content-Length bytes to postRequestData, and that reply
		// carries no headers.
		assertEquals("HTTP/1.1 200 OK\r\n\r\ngot 12345", request(port, "POST /?id=3 HTTP/1.1\r\nContent-Length: 5\r\n\r\n12345"));
		// id=201 answers an empty 200.
		assertEquals("HTTP/1.0 200 OK\r\n\r\n", request(port, "GET /?id=201 HTTP/1.0\r\n\r\n"));

		assertEquals("HTTP/1.0 200 OK\r\nContent-Length: 14\r\nContent-Type: text/html\r\n\r\nasked for null", request(port, "GET /?id=2 HTTP/1.0\r\n\r\n"));
		// A request with no query gets 400, as does a path containing a bar, or a POST whose body
		// is shorter than its Content-Length.
		assertTrue(request(port, "GET / HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 400 "));
		assertTrue(request(port, "GET /a|b?id=201 HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 400 "));
		assertTrue(request(port, "POST /?id=3 HTTP/1.0\r\nContent-Length: 9\r\n\r\n12345").startsWith("HTTP/1.0 400 Http request could not be processed"));
	}
}
