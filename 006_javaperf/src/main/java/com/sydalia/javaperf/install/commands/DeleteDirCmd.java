package com.sydalia.javaperf.install.commands;

import com.sydalia.javaperf.install.AbstractCommand;

import java.io.File;

/**
 * Base of the commands that delete a directory of the installation.
 */
public abstract class DeleteDirCmd extends AbstractCommand {

    static final long serialVersionUID = 1L;

    public DeleteDirCmd()
		throws Exception {
		super();
	}

    /**
     * Deletes the directory with everything it holds.
     *
     * @return true when the directory no longer exists
     */
    protected boolean deleteDir(File dir) {
        // listFiles gives null when dir is not a directory or cannot be read; nothing inside is
        // then deleted.
        File[] files = dir.listFiles();
        int fileCount = (files != null) ? files.length : 0;
        for (int ifile = 0; ifile < fileCount; ifile++) {
            if (files[ifile].isDirectory()) {
                // Children go first, since File.delete fails on a non-empty directory; their
                // results are ignored and only the final check reports.
                deleteDir(files[ifile]);
            } else {
                files[ifile].delete();
            }
        }
        dir.delete();
        // Existence, not delete's result, decides the answer, so a directory that is already gone
        // counts as deleted.
        return !dir.exists();
    }
}
