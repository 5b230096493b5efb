/*
 * Represents a web server bit-width code that sorts by its numeric value and takes its display
 * text from resources under the WEB_SERVER_BITS_ prefix.
 */
package com.sydalia.web.setup.components.types.bits;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;

public class WebServerBits extends Code implements Comparable<WebServerBits> {

	protected WebServerBits(String name) throws PssInternalException {
		super(name);
	}

	// Codes are numeric strings and are ordered by their numeric value
	public int compareTo(WebServerBits bits) {
		// A code that is not numeric throws NumberFormatException here. "64" sorts before "100",
		// although string order would put "100" first.
		Integer curr = new Integer(this.getCode());
		Integer other = new Integer(bits.getCode());

		return curr.compareTo(other);
	}

	@Override
	protected String getResourceTextPrefix() {
		return "WEB_SERVER_BITS_";
	}
}
