package com.sydalia.javaperf.tac.config;

import java.io.File;

/**
 * Base class for TAC configuration source loaders.
 */
public abstract class TACSourceLoader {

	/**
	 * True only for a non-null file that exists and is readable; a readable directory also passes.
	 */
	protected static boolean isValid(File file) {
		boolean isValid = false;

		if (file != null && file.exists() && file.canRead()) {
			isValid = true;
		}

		return isValid;
	}
}
