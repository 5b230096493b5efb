/*
 * Frames data on a stream by sending a fixed 10-byte ASCII decimal length before each payload, so
 * a reader knows where a message ends. Readers take the header with readAmountString, or with
 * readAmountStringWithCache when its first byte was already consumed. verifyAmount parses the
 * header and bounds it by maxSize before the payload buffer is allocated. The private read loops
 * until the buffer is full. It reports timeouts separately from other read failures by setting
 * STREAM_TIMEOUT on the exception.
 */
package com.sydalia.infra.thin.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

// the regular stream does not know when data ended for reading
// hence we do use here lengths of chunks of data
public class ThinStreamer {

	/**
	 * Internal-data key set to "true" on the exception thrown for a read timeout.
	 */
	public static final String STREAM_TIMEOUT = "stream_timeout";
	/**
	 * Its length, 10, sets the header width.
	 */
	private static final String PADDING = "0000000000";
	
	public static byte[] readAmountAndBuffer(InputStream input, int maxSize) throws PssInternalException
	{
		// read size of data to be read
		
		int size = readAmount(input, maxSize);
		// Size was already checked against maxSize, so the allocation cannot exceed the caller's
		// limit.
		byte[] buffer = new byte[size];
		read(input, buffer);
		return buffer;
	}

	public static int readAmount(InputStream input, int maxSize) throws PssInternalException 
	{
		String size = readAmountString(input);
		return verifyAmount(size, maxSize);
	}

	public static int verifyAmount(String sizeString, int maxSize) throws InfraException {
		// A header of "0000000042" gives 42. A header with non-digits throws
		// NumberFormatException, which is unchecked, rather than InfraException.
		int size = Integer.parseInt(sizeString);
		if ( size < 0 ) {
			throw new InfraException(null, "invalid size " + size);
		}
		if ( size > maxSize ) {
			throw new InfraException(null, "size " + size + " over limit " + maxSize);
		}
		return size;
	}

	public static String readAmountString(InputStream input) throws PssInternalException 
	{
		byte[] amountBuffer = new byte[PADDING.length()];
		read(input, amountBuffer);
		// Decoded with the platform default charset. The header holds only ASCII digits.
		String amount = new String(amountBuffer);
		return amount;
	}
	
	public static String readAmountStringWithCache(InputStream input, int cache) throws PssInternalException 
	{
		// Reads the remaining 9 bytes. cache, for example '0' (48), becomes the first of the 10.
		byte[] amountTemp = new byte[PADDING.length()-1];
		read(input, amountTemp);
		byte[] amountFull = new byte[PADDING.length()];
		amountFull[0] = (byte)cache;
		System.arraycopy(amountTemp, 0, amountFull, 1, amountTemp.length);
		String amount = new String(amountFull);
		return amount;
	}

	private static void read(InputStream input, byte[] buffer) throws PssInternalException {
		int left = buffer.length;
		int offset = 0;
		// InputStream.read may return fewer bytes than asked, so the loop repeats until the buffer
		// is full.
		while ( left > 0 ) {
			
			int amount;
			try {
				amount = input.read(buffer, offset, left);
			} catch ( Exception ex ) {
				// Socket read timeouts (SocketTimeoutException) are InterruptedIOException
				// subclasses and get the STREAM_TIMEOUT flag.
				if ( ex instanceof InterruptedIOException ) {
					InfraException infraException = new InfraException(ex, "timeout reading to buffer length " + buffer.length + " read only " + offset);
					infraException.setInternalData(STREAM_TIMEOUT, "true");
					throw infraException;
				}
				InfraException infraException = new InfraException(ex, "failed reading to buffer length " + buffer.length + " read only " + offset);
				throw infraException;
			}
			
			// The stream ended before the buffer was full.
			if ( amount == -1 ) {
				throw new InfraException(null, "unexpected EOF");
			}
			left -= amount;
			offset += amount;
		}
	}

	public static void writeAmountAndBuffer(OutputStream output, byte[] buffer, int bufferSize) 
		throws PssInternalException 
	{
		writeAmount(output, bufferSize);
		// Only the first bufferSize bytes of buffer are sent, matching the header.
		write(output, buffer, bufferSize);		
	}

	public static void writeAmount(OutputStream output, int size) throws PssInternalException
	{
		// Size 42 gives "000000000042", and the last 10 characters are "0000000042". Every
		// non-negative int fits, since the largest has 10 digits.
		String amount = (PADDING + size);
		amount = amount.substring(amount.length() - PADDING.length());
		byte[] amountBuffer = EnhancedString.getBytes(amount);
		write(output, amountBuffer, amountBuffer.length);
	}

	private static void write(OutputStream output, byte[] bytes, int bufferSize) throws PssInternalException {
		try {
			output.write(bytes, 0, bufferSize);
		
		} catch ( Exception ex ) {
			// The message reports bytes.length, which can differ from bufferSize.
			throw new InfraException(ex, "failed writing " + bytes.length + " bytes");
		}
	}	

}
