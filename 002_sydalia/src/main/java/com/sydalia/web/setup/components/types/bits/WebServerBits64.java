/*
 * Bitness value "64", passed to WebServerBits.
 */
package com.sydalia.web.setup.components.types.bits;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A 64 bit web server.
 */
public class WebServerBits64 extends WebServerBits {

	public WebServerBits64() throws PssInternalException {
		super("64");
	}
}
