/*
 * Expects ClassModel to report a byte-code bloat of 50.000 for 1000 bytes before instrumentation,
 * 1200 after and a 300-byte metrics class: (1200 + 300 − 1000) / 1000 is 50 percent, the metrics
 * class added once.
 */
package com.sydalia.javaperf.heatseeker.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.javaperf.heatseeker.console.DataObject;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ClassModelTest {

	@Test
	void theBloatCountsTheMetricsClassOnce() {
		ClassModel classModel = new ClassModel("a.A", null);
		classModel.setByteCodeLengthBeforeInstrumentation(1000);
		classModel.setByteCodeLengthAfterInstrumentation(1200);
		classModel.setByteCodeLengthOfMetricsClass(300);

		assertEquals(new BigDecimal("50.000"), classModel.getValue(DataObject.ID_BYTE_CODE_BLOAT));
	}
}
