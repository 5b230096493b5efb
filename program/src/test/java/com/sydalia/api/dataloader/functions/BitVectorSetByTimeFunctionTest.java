package com.sydalia.api.dataloader.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.api.dataloader.infra.record.DefaultRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.utilities.BitVector;

import org.junit.jupiter.api.Test;

class BitVectorSetByTimeFunctionTest {

	private static BitVectorSetByTimeFunction function() {
		BitVectorSetByTimeFunction function = new BitVectorSetByTimeFunction();
		function.in = "bits";
		function.out = "bits";
		function.startTimeFieldName = "start";
		function.eventTimeFieldName = "event";
		function.bitVectorPeriodStr = "300000";
		return function;
	}

	@Test
	void eventsSetTheirSecondAndAnEarlierEventMovesTheWindowBack() {
		Record record = new DefaultRecord(new String[0], new String[] {"start", "event"}, new String[0],
				new String[] {"bits"}, new String[0], "bit-vector-test");
		record.setLongValue("start", 3_000_000L);
		BitVectorSetByTimeFunction function = function();

		record.setLongValue("event", 3_060_000L);
		function.doFunc(record, record);
		BitVector bits = (BitVector) record.getObjectValue("bits");
		assertTrue(bits.get(60));
		assertEquals(1, bits.cardinality());

		// 2950 s lies in the slice before the one starting at 3000 s: the new vector starts at
		// 2700 s, so the event is bit 250 and the earlier bit 60 moves to 300 + 60.
		record.setLongValue("event", 2_950_000L);
		function.doFunc(record, record);
		bits = (BitVector) record.getObjectValue("bits");
		assertTrue(bits.get(250));
		assertTrue(bits.get(360));
		assertFalse(bits.get(60));
	}

	@Test
	void textFormIsReadBackByTheParser() {
		BitVector bits = new BitVector(8);
		bits.setBit(0);
		bits.setBit(5);
		assertEquals("84", bits.toString());
		assertEquals(bits, new BitVector().hexToBitVector("84".toCharArray()));
		assertEquals("4", bits.createSubVector(4, 4).toString());
	}
}
