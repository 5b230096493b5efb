package com.sydalia.api.sharedutil.utilities.fileutilimp;

import java.io.File;

/**
 * Deletes the files left behind by an interrupted write or load.
 */
public class FileCleanupUtil {

	/**
	 * Deletes each file of dirPath that ends with fileExt, is older than period milliseconds and
	 * has no companion file of the same name ending with companionExt.
	 */
	public static void deleteLeftedFiles(String dirPath, String fileExt, String companionExt, long period) {
		// listFiles returns null when dirPath is not a readable folder, and then nothing is
		// deleted.
		File[] oldFiles = new File(dirPath).listFiles(new OldFileFilter(period));
		if (oldFiles == null)
			return;
		for (File file : oldFiles) {
			String path = file.getPath();
			if (!path.endsWith(fileExt))
				continue;
			// For example, a.tmp with fileExt ".tmp" and companionExt ".done" is kept only while
			// a.done exists.
			File companion = new File(path.substring(0, path.length() - fileExt.length()) + companionExt);
			if (!companion.exists())
				file.delete();
		}
	}
}
