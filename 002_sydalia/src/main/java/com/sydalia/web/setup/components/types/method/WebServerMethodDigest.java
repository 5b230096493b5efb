package com.sydalia.web.setup.components.types.method;

/**
 * The Digest HTTP authentication method.
 */
public class WebServerMethodDigest extends WebServerMethod {

	public WebServerMethodDigest() {
		// Basic takes 1, Digest 2 and NTLM 3, so each method keeps a distinct number.
		super("DIGEST", 2);
	}
}
