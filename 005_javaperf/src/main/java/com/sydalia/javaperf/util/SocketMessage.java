package com.sydalia.javaperf.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * This simple class is used to send messages to a given host on a given port.  The socket
 * functionality is used mainly for sending/requesting status to/from the server.
 * The protocol for sending requests and responses is currently a simple string-based,
 * terminated-by-new-line, protocol.
 */
public class SocketMessage {
	private Socket _socket = null;
	/**
	 * These defaults are always overwritten by the constructor.
	 */
	private int _portNumber = 8181;
	private String _hostName = "localhost";
	private PrintWriter _out;

	/**
	 * Constructs a socket connection to the host on the defined port.
	 * @param host is the machine to send the message.
	 * @param port is the port number for a server on the host.
	 */
	public SocketMessage(String host, int port) throws IOException {
		_hostName = host;
		_portNumber = port;
		// Connects at construction, so an unreachable host fails here with an IOException.
		_socket = new Socket(_hostName, _portNumber);
	}

	/**
	 * send a message to a socket opened by this object for the lifetime of the object.
	 * Avoid this unless the client stays connected permanently.
	 */
	public void sendMessage(String message) throws IOException {
		// The writer is created once with auto-flush, so every println is sent at once.
		if ( _out == null ) {
			_out = new PrintWriter(_socket.getOutputStream(),true);
		}
		_out.println(message);
	}

	/**
	 * Sends a message to a socket opened by this object.
	 * Will close the socket and the socket stream after the message
	 * has been sent and the bytes the server returns have been read.
	 */
	public String sendMessageAndClose(String message) throws IOException {
		StringBuffer response = new StringBuffer();
		PrintWriter out = new PrintWriter(_socket.getOutputStream(),true);
		try {
			out.println(message);
			// Reads until the server closes its side; a server that keeps the connection open
			// blocks this call.
			return toString(_socket.getInputStream());
		}
		finally {
			// Closing the writer closes the socket's output stream and with it the socket, before
			// the explicit close.
			out.close();
			_socket.close();
		}
	}

	/**
	 * Closes the socket and its streams.
	 */
	public void cleanup() {
		if ( _out != null ) _out.close();
		try {
			if ( _socket != null ) _socket.close();
		}
		catch ( IOException ioe ) {
			System.err.println("SocketMessage: Unable to close socket.");
		}
	}

	protected String toString(InputStream in) throws IOException {
		StringBuffer response = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			line = reader.readLine();
			while ( line != null ) {
				// Line breaks are dropped, so a multi-line reply comes back as one joined string.
				response.append(line);
				line = reader.readLine();
			}
		}
		finally {
			if ( reader != null ) {
				try {
					reader.close();
				}
				catch ( IOException ioe ) {
					System.err.println("SocketMessage: Error closing input : " + ioe.getMessage());
				}
			}
		}
		return response.toString();
	}

	public static void main(String args[]) {
		if ( args.length < 1 ) {
			System.out.println("Usage: java SocketMessage <message>");
			System.exit(0);
		}
		String msg = args[0];
		try {
			// The command-line client always targets localhost on port 20761.
			SocketMessage message = new SocketMessage("localhost",20761);
			System.err.println( message.sendMessageAndClose(msg) );
		}
		catch (IOException ioe) {	
			ioe.printStackTrace();
		}
	}
}
