package com.sydalia.web.setup.components.types.method;

/**
 * The Basic HTTP authentication method.
 */
public class WebServerMethodBasic extends WebServerMethod {

	public WebServerMethodBasic() {
		// Basic takes 1, Digest 2 and NTLM 3, so each method keeps a distinct number.
		super("BASIC", 1);
	}
}
