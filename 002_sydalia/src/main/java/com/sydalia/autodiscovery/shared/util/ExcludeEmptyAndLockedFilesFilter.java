package com.sydalia.autodiscovery.shared.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filters out any zero length files and files ending with ".lck".
 */
public class ExcludeEmptyAndLockedFilesFilter implements FilenameFilter {

	public boolean accept(File dir, String name) {
		boolean rc = true;
		if( name.endsWith(".lck") ){
			rc = false;
		}else{
			// Names ending in ".lck" are rejected without touching the filesystem.
			File f = new File(dir.getAbsolutePath()+File.separatorChar+name);
			// Directories always pass, because only regular files are checked for zero length.
			if( f.isFile() && (f.length() == 0) ){
				rc = false;
			}
		}
		return rc;
	}

}
