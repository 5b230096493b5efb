package com.sydalia.infra.files.core.transferred.progress;

/**
 * Progress monitoring for self extract installation files
 *
 */
public class TransferProgressCopySelf extends TransferProgress {

	@Override
	public int getProgress( long fileSize ) {
		// Counts twice the file weight.
		return 2 * getFileWeight( fileSize );
	}

}
