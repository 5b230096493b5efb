package com.sydalia.shared.util.files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the files of a folder tree whose names start with a prefix.
 */
public class FilesEnumerator {
	private File m_root;
	private String m_prefix = null;

	public FilesEnumerator(String root) {
		m_root = new File(root);
	}

	/**
	 * @param prefix the start of the wanted names, case sensitive; null for every file
	 */
	public void setSearchPrefix(String prefix) {
		m_prefix = prefix;
	}

	/**
	 * @return the matching files of the root folder and every folder under it; none when the
	 * root is missing
	 */
	public File[] filesInTree() {
		List<File> found = new ArrayList<File>();
		addFiles(m_root, found);
		return found.toArray(new File[found.size()]);
	}

	private void addFiles(File folder, List<File> found) {
		File[] children = folder.listFiles();
		// listFiles gives null for a missing path, a plain file or an unreadable folder. Such a
		// folder adds nothing.
		if (children == null) {
			return;
		}
		for (File child : children) {
			// Folders are searched but never returned, whatever their name.
			if (child.isDirectory()) {
				addFiles(child, found);
			} else if (m_prefix == null || child.getName().startsWith(m_prefix)) {
				found.add(child);
			}
		}
	}
}
