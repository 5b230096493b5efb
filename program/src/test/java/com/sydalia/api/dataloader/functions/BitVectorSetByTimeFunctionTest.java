/*
 * Checks that the function sets, in a bit vector of 300-second periods, the bit for an event's
 * seconds after the vector's start. An event before the start shifts the window back by whole
 * periods and moves the set bits up. The tests also check the vector's hex text form and the
 * function's own main, run in a child JVM.
 */
package com.sydalia.api.dataloader.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.api.dataloader.infra.record.DefaultRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.utilities.BitVector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BitVectorSetByTimeFunctionTest {

	private static BitVectorSetByTimeFunction function() {
		BitVectorSetByTimeFunction function = new BitVectorSetByTimeFunction();
		// Input and output are the same field, so each call works on the vector the previous call
		// stored; 300000 ms gives 300 one-second bits a period.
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
		// Start 3000 s and event 3060 s give bit 60, as 3060 - 3000 = 60.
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
		// Bits count from the highest bit of the first hex digit: bit 0 gives the 8, bit 5 the
		// 0100 of the second digit.
		assertEquals("84", bits.toString());
		assertEquals(bits, new BitVector().hexToBitVector("84".toCharArray()));
		// Bits 4 to 7 hold only bit 5, which is bit 1 of the sub-vector, printed as 4.
		assertEquals("4", bits.createSubVector(4, 4).toString());
	}

	/** The set bits of a printed vector, read from its hex digits (first bit highest). */
	private static List<Integer> bitsOf(String line) {
		String hex = line.substring(line.lastIndexOf(": ") + 2).trim();
		List<Integer> bits = new ArrayList<Integer>();
		for (int i = 0; i < hex.length() * 4; i++) {
			// Digit i/4 holds bit i under mask 8 >> (i % 4): for "84", i = 0 hits the 8 and i = 5
			// hits 0100, giving [0, 5].
			if ((Character.digit(hex.charAt(i / 4), 16) & (8 >> (i % 4))) != 0) {
				bits.add(i);
			}
		}
		return bits;
	}

	@Test
	void mainPrintsTheVectorsOfItsThreeEvents(@TempDir File dir) throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), BitVectorSetByTimeFunction.class.getName()).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] bytes = new byte[4096];
		// Read to the end before waitFor so a full output pipe cannot block the child.
		for (int n; (n = in.read(bytes)) > 0;) {
			buffer.write(bytes, 0, n);
		}
		assertEquals(0, process.waitFor());
		String[] lines = buffer.toString().trim().split("\\r?\\n");
		assertEquals(3, lines.length, buffer.toString());
		assertTrue(lines[2].startsWith("Start: 09:16 Event 09:01: "), lines[2]);
		// Start 09:16 rounds down to 09:15; the seconds are the clock's, the same in every time.
		int first = bitsOf(lines[0]).get(0);
		// The clock's seconds put the first bit anywhere in a 60-bit range, so the later lines are
		// checked against it; first - 2280 then falls in 60 to 119.
		assertTrue(first >= 2340 && first < 2400, lines[0]);
		assertEquals(Arrays.asList(first), bitsOf(lines[0]));
		assertEquals(Arrays.asList(first, first + 1080), bitsOf(lines[1]));
		// 09:01 moves the window back to 09:00: the old bits move up by 900.
		assertEquals(Arrays.asList(first - 2280, first + 900, first + 1980), bitsOf(lines[2]));
	}
}
