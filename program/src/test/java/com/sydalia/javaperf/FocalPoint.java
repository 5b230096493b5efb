package com.sydalia.javaperf;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

/**
 * For tests of the tools that talk to the platform's focal point: a loopback listener in the
 * focal point's place (plain HTTP 1.0, no encryption, the listener's trailer after each answer)
 * and an i3 root whose site settings point at it. Its registry holds nothing and takes every
 * change; other services answer what the test's function gives.
 */
public class FocalPoint implements Closeable {

	/** What the tool sent, "MSGCODE request-xml" each. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final File root;
	private final ServerSocket server;
	private final BiFunction<String, String, String> answers;

	public FocalPoint(File root, BiFunction<String, String, String> answers) throws IOException {
		this.root = root;
		this.answers = answers;
		// Port 0 takes any free port; bound to loopback, so only processes on this machine reach
		// it.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		File etc = new File(root, "infra/listener/etc");
		// Creating crypt also creates etc, so both files below find their folder.
		new File(etc, "crypt").mkdirs();
		// The tool reads these site settings to find its focal point: the port is this listener's.
		write(new File(etc, "i3fp.xml"), "<i3fp><address>localhost</address><port>" + server.getLocalPort()
			+ "</port><hash>7A3F09B2</hash><local-machine>localhost</local-machine></i3fp>");
		// Crypt type none makes the tool send its requests unencrypted.
		write(new File(etc, "crypt/crypt.xml"), "<crypt-config reload=\"3600000\"><crypt type=\"none\"/></crypt-config>");
		Thread listener = new Thread(this::serve);
		// Daemon, so the test JVM can end while serve still waits in accept.
		listener.setDaemon(true);
		listener.start();
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve() {
		while (true) {
			// One request per connection, as in HTTP 1.0: the socket closes after each answer.
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				String header = "";
				// Byte by byte, so nothing past the blank line is taken from the stream; each byte
				// becomes one char.
				for (int c; !header.endsWith("\r\n\r\n") && (c = in.read()) >= 0;) header += (char) c;
				// The match is case-sensitive. With no Content-length the whole header stays,
				// parseInt throws, and the connection is dropped unanswered.
				String length = header.replaceAll("(?s).*Content-length: (\\d+).*", "$1");
				byte[] body = new byte[Integer.parseInt(length)];
				for (int n = 0; n < body.length;) n += in.read(body, n, body.length - n);
				// The code runs up to the next '&'; with no MSGCODE, the code is the whole header.
				String code = header.replaceAll("(?s).*MSGCODE=([^&]+).*", "$1");
				String request = new String(body, StandardCharsets.UTF_8);
				requests.add(code + " " + request);
				// Registry: each get gets an error under the get's own id, and every other request
				// gets an empty response.
				String answer = !code.equals("in-registry") ? answers.apply(code, request) : request.contains("<get ")
					? "<response><get id=\"" + request.replaceAll("(?s).*<get id=\"(\\d+)\".*", "$1") + "\"><error><code>11182</code><description>no such path</description></error></get></response>"
					: "<response/>";
				byte[] xml = answer.getBytes(StandardCharsets.UTF_8);
				OutputStream out = socket.getOutputStream();
				// The length counts UTF-8 bytes, not chars.
				out.write(("HTTP/1.0 200 OK\r\nRETURNED_XML_LEN: " + xml.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(xml);
				// The trailer follows the counted body.
				out.write("LiStEnEr".getBytes(StandardCharsets.UTF_8));
			} catch (IOException closed) {
				// Any IOException ends the listener, including accept failing once close() closes
				// the socket.
				return;
			} catch (RuntimeException notARequest) {
				// a connection that ended before its request: wait for the next one
			}
		}
	}

	/** Runs a main in a JVM of its own, started in the i3 root; returns its output. */
	public String run(String[] options, String mainClass, String... arguments) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		command.addAll(Arrays.asList(options));
		command.add(mainClass);
		command.addAll(Arrays.asList(arguments));
		// The child works in the i3 root, so its relative paths such as infra/listener/etc resolve
		// there. Its error output is merged in.
		Process process = new ProcessBuilder(command).directory(root).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[4096];
		// Reads to end of stream before waiting, so the child never blocks on a full pipe.
		for (int n; (n = in.read(buffer)) > 0;) output.write(buffer, 0, n);
		// At most 60 seconds; a child still running then is left running.
		process.waitFor(60, TimeUnit.SECONDS);
		return output.toString("UTF-8");
	}

	public void close() throws IOException {
		server.close();
	}
}
