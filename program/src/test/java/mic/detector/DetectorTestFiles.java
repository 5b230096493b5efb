package mic.detector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Inputs for the detector tests: files, jars and requests to a local port. */
public class DetectorTestFiles {
	/** A stateless session bean (id Session_1) and an entity bean (id Entity_1) */
	public static final String BEANS = "<ejb-jar><enterprise-beans>"
			+ "<session id=\"Session_1\"><ejb-name>Hello</ejb-name><home>shop.HelloHome</home><remote>shop.Hello</remote>"
			+ "<ejb-class>shop.HelloBean</ejb-class><session-type>Stateless</session-type></session>"
			+ "<entity id=\"Entity_1\"><ejb-name>Account</ejb-name><home>shop.AccountHome</home><remote>shop.Account</remote>"
			+ "<ejb-class>shop.AccountBean</ejb-class></entity></enterprise-beans></ejb-jar>";

	/**
	 * Creates missing parent folders and writes the text as UTF-8, replacing any existing file.
	 */
	public static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** A jar of name, text pairs */
	public static File jar(File file, String... entries) throws IOException {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// Arguments alternate entry name and text. An odd count throws at the last name.
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		return file;
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port. Once the socket is closed, another process may
		// take the port before the test binds it.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Sends a raw request to a local port and returns the whole answer */
	public static String request(int port, String request) throws IOException {
		Socket socket = new Socket("localhost", port);
		try {
			socket.getOutputStream().write(request.getBytes("UTF-8"));
			// Shutting the output signals the end of the request. The read below then runs until
			// the server closes the connection.
			socket.shutdownOutput();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;)
				answer.write(b);
			return answer.toString("UTF-8");
		} finally {
			socket.close();
		}
	}
}
