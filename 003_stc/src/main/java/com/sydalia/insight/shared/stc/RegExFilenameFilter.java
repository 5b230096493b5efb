/*
 * File-name filter that accepts a name only when a compiled regular expression matches it in full.
 * It can optionally match the directory path joined to the name instead.
 */
package com.sydalia.insight.shared.stc;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * FilenameFilter using regular expressions.
 */
class RegExFilenameFilter implements FilenameFilter {
	Pattern tegExPatter;

	boolean isIncludePath = false;

	public RegExFilenameFilter(String aRegEx) {
		tegExPatter = Pattern.compile(aRegEx);
	}

	public RegExFilenameFilter(String aRegEx, boolean aIsIncludePath) {
		tegExPatter = Pattern.compile(aRegEx);
		isIncludePath = aIsIncludePath;
	}

	/** Will be called by the listFiles() to use the filter. */
	public boolean accept(File aDir, String aName) {
		// The path and name are joined with no separator, so directory "dir" and name "a.txt" are
		// matched as "dira.txt".
		if (isIncludePath)
			return tegExPatter.matcher(aDir.getPath() + aName).matches();
		else
			return tegExPatter.matcher(aName).matches();
	}

}
