package com.sydalia.infra.files.core.transferred.progress;

/**
 * Progress monitoring for files that are transferred to GUI server
 * This class gives double weight to the transfer to GUI server
 *
 */
public class TransferProgressCopyGuiFilePut extends TransferProgress {

	@Override
	public int getProgress(long fileSize) {
		// Counts twice the file weight, so this step weighs double a plain move.
		return 2 * getFileWeight( fileSize );
	}

}
