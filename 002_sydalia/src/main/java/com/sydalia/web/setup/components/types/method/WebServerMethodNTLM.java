package com.sydalia.web.setup.components.types.method;

/**
 * The NTLM HTTP authentication method.
 */
public class WebServerMethodNTLM extends WebServerMethod {

	public WebServerMethodNTLM() {
		// Basic takes 1, Digest 2 and NTLM 3, so each method keeps a distinct number.
		super("NTLM", 3);
	}
}
