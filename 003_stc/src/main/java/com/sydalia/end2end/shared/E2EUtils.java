package com.sydalia.end2end.shared;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigInteger;

import org.jdom.Document;

/**
 * Helpers of the end-to-end (smartlink) data: numbers and objects as they travel in byte arrays,
 * and requests to a listener.
 */
public class E2EUtils {

	/**
	 * The 64-bit value read as unsigned, in decimal, as instance ids appear in colors.
	 */
	public static String bigIntToString(long aValue) {
		BigInteger value = BigInteger.valueOf(aValue);
		// Negative longs have 2^64 added. For example, -1 becomes 18446744073709551615.
		if (aValue < 0) {
			value = value.add(BigInteger.ONE.shiftLeft(64));
		}
		return value.toString();
	}

	/**
	 * The int of four bytes, most significant first.
	 */
	public static int byteArrayToInt(byte[] aBytes) {
		// Masking with 0xff stops negative bytes from sign-extending. For example, {0, 0, 1, 0xff}
		// gives 511. The array needs at least four bytes, and only the first four are read.
		return ((aBytes[0] & 0xff) << 24) | ((aBytes[1] & 0xff) << 16) | ((aBytes[2] & 0xff) << 8) | (aBytes[3] & 0xff);
	}

	/**
	 * The object serialized in the bytes.
	 */
	public static Object byteArrayToObject(byte[] aBytes) throws IOException, ClassNotFoundException {
		// The finally block closes the stream even when readObject throws.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(aBytes));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static boolean isStrEmptyOrNull(String aString) {
		return aString == null || aString.length() == 0;
	}

	/**
	 * Sends the document as the request aServiceId to the listener at anAlias (such as
	 * "/product_n_code/IS/FP") and returns its answer.
	 */
	public static Document sendToListenerX(String anAlias, String aServiceId, Document aRequest) throws PssInternalException {
		// A new requestor is built for each call; none is kept between requests.
		ClientRequestor requestor = new ClientRequestor(aServiceId, anAlias);
		ClientData response = requestor.sendAndReceive(new ClientData(aRequest));
		return response.getReturnedXml();
	}
}
