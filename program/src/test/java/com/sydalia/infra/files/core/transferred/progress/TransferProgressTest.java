/*
 * Checks the progress weight that each kind of transfer gives a file: a fixed number of steps for
 * each megabyte begun, with at least one megabyte counted.
 */
package com.sydalia.infra.files.core.transferred.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TransferProgressTest {

	private static final long MB = 1024L * 1024L;

	@Test
	void stepsWeighTheFileByTheMegabytesBegun() {
		// 2 MB and one byte begins a third megabyte, so a move weighs 3; 3 MB weighs 6 for a put
		// and 15 for an extract.
		assertEquals(3, new TransferProgressCopyGuiMove().getProgress(2 * MB + 1));
		assertEquals(6, new TransferProgressCopyGuiFilePut().getProgress(3 * MB));
		assertEquals(15, new TransferProgressExtract().getProgress(3 * MB));
	}

	@Test
	void anEmptyOrUnknownFileStillCounts() {
		assertEquals(1, new TransferProgressCopyGuiMove().getProgress(0));
		assertEquals(2, new TransferProgressCopySelf().getProgress(-1));
	}
}
