package com.sydalia.infra.files.core.transferred.progress;

/**
 * Progress monitoring for files that are moved to the GUI server
 *
 */
public class TransferProgressCopyGuiMove extends TransferProgress {

	@Override
	public int getProgress(long fileSize) {
		// Counts the file weight once.
		return getFileWeight( fileSize );
	}

}
