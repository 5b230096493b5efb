package com.sydalia.shared.util.streams.resource;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A reader of lines that can give back the last line read, so that the next read returns it
 * again.
 */
public interface ResourceStreamReaderInterface {

	/**
	 * @return the next line, or null at the end
	 */
	public String readLine() throws PssInternalException;

	/**
	 * Gives back only the last line read, so the next readLine returns it again.
	 */
	public void rollbackLine() throws PssInternalException;
}
