package com.sydalia.shared.util.requests;

import java.io.InputStream;

/**
 * A request class that a Handler registers under a request type. Besides its answer, a request
 * may hand back a binary stream that is sent after the answer.
 */
public interface InterfaceRequestBinaryStream {

	/**
	 * @return the stream sent after the answer, or null when there is none
	 */
	public InputStream getReturnedStream() throws Throwable;
}
