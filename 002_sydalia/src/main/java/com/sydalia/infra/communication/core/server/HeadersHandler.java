/*
 * Writes raw HTTP/1.0 response pieces as UTF-8 to a client's output stream: a 200 status line, a
 * complete 500 response with its body, and single "name: value" header lines. The blank line that
 * ends the headers after a 200 is not written here.
 */
package com.sydalia.infra.communication.core.server;

import java.io.IOException;
import java.io.OutputStream;

class HeadersHandler
{



	static void writeOKHeader(OutputStream threadOutput) throws IOException
	{
		try
		{
			threadOutput.write("HTTP/1.0 200 OK\r\n".getBytes("UTF-8"));
		}
		catch (IOException ex)
		{
			// Rethrows with a hint about the client closing the connection. The original stack
			// trace is copied over, but the original exception is not attached as the cause.
			IOException toThrow = new IOException(ex.getMessage() + ". This is usually caused since the client side has closed the connection. In most cases this is caused due to timeout.");
			toThrow.setStackTrace(ex.getStackTrace());
			throw toThrow;
		}
	}



	static void writeFailHeader(OutputStream threadOutput) throws IOException
	{
		threadOutput.write("HTTP/1.0 500 ERROR\r\n\r\nInternal Server Error Occured\r\n".getBytes("UTF-8"));
	}



	static void addHeader(
		OutputStream threadOutput,
		String name,
		String val) throws IOException
	{
		String header = name + ": " + val + "\r\n";
		byte[] headerBytes = header.getBytes("UTF-8");
		threadOutput.write(headerBytes, 0, headerBytes.length);
		// Each header is flushed as soon as it is written, not held until the response ends.
		threadOutput.flush();
	}
}
