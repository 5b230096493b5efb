package com.sydalia.javaperf.lib.cpu.sun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A handler answers 0 for its first sample and then the share of the machine that this JVM used since its last one. */
class CPUDataHandlerForSunJVMTest {

	@Test
	void theSecondSampleMeasuresTheWorkDoneSinceTheFirst() {
		CPUDataHandlerForSunJVM handler = new CPUDataHandlerForSunJVM();
		assertEquals(0.0, handler.getJVMCpuUtilizationPercent());
		long sum = 0;
		// Busy work for 300 ms, so CPU time accrues between the two samples; sum goes into the
		// failure message, so the work's result is used.
		for (long end = System.nanoTime() + 300000000L; System.nanoTime() < end;) sum += System.identityHashCode(new Object());
		double percent = handler.getJVMCpuUtilizationPercent();
		assertTrue(percent > 0 && percent <= 100, percent + " " + sum);
	}
}
