/*
 * Behaves as StringTokenizer, but passes each token returned by nextToken() through
 * RegistryUtils.convertToValidXMLElementName first.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.registry.RegistryUtils;

import java.util.StringTokenizer;

public class ElementNameTokenizer extends StringTokenizer {
	public ElementNameTokenizer(String str, String delim, boolean returnDelims) {
		super(str, delim, returnDelims);
	}

	public ElementNameTokenizer(String str, String delim) {
		super(str, delim);
	}

	public ElementNameTokenizer(String str) {
		super(str);
	}

	/**
	 * When returnDelims is true, delimiter tokens also pass through this conversion.
	 */
	public String nextToken() {
		String string = super.nextToken();
		string = RegistryUtils.convertToValidXMLElementName(string);
		return string;
	}
}
