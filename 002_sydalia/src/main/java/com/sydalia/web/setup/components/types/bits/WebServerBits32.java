/*
 * Bitness value "32", passed to WebServerBits.
 */
package com.sydalia.web.setup.components.types.bits;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A 32 bit web server.
 */
public class WebServerBits32 extends WebServerBits {

	public WebServerBits32() throws PssInternalException {
		super("32");
	}
}
