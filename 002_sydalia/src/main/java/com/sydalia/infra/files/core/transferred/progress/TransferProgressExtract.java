/*
 * Weights extraction progress at five times the base file weight for a given size.
 */
package com.sydalia.infra.files.core.transferred.progress;

public class TransferProgressExtract extends TransferProgress {

	@Override
	public int getProgress(long size) {
		return 5 * getFileWeight(size);
	}
}
