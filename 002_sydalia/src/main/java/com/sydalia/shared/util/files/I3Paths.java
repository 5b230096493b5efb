package com.sydalia.shared.util.files;

import java.io.File;

/**
 * Paths of the product's files, written with "/" in the code, in the form of this machine.
 */
public class I3Paths {

	/**
	 * @return the path with each "/" or "\" replaced by this machine's separator
	 */
	public static String toOsFormat(String path) {
		// Mixed input is accepted. On Windows "conf/a\b" becomes "conf\a\b".
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}
}
