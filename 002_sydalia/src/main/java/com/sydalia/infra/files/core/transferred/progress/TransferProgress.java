package com.sydalia.infra.files.core.transferred.progress;

/**
 * The progress that one step of a file transfer counts, by the size of the file.
 */
public abstract class TransferProgress {
	private static final long BYTES_PER_UNIT = 1024L * 1024L;

	/**
	 * @return the progress units of this step for a file of the size (bytes)
	 */
	public abstract int getProgress(long fileSize);

	/**
	 * @return the weight of a file: a unit for each megabyte begun, at least one, so that an empty
	 *         or unknown file still counts
	 */
	protected int getFileWeight(long fileSize) {
		if (fileSize <= 0) {
			return 1;
		}
		// Rounds up to whole megabytes: 1 byte gives 1, 1,048,576 bytes give 1, and 1,048,577
		// bytes give 2.
		return (int) ((fileSize + BYTES_PER_UNIT - 1) / BYTES_PER_UNIT);
	}
}
