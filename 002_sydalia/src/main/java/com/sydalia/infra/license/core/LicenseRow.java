package com.sydalia.infra.license.core;

import com.sydalia.shared.util.collection.Code;

/**
 * The text a license row holds for a code: the code itself, or "*" where the license holds for
 * any.
 */
public class LicenseRow {
	public static final String ANY = "*";

	public static String getData(Code code) {
		// A null code is written as "*", meaning the license holds for any.
		if (code == null) {
			return ANY;
		}
		return code.getCode();
	}
}
