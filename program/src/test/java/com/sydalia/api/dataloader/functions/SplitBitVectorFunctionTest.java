/*
 * Builds the split function through InstanceFactory from a functions XML file, takes the manager's
 * first function and applies it to a record holding a 900-bit vector with two split orders, then
 * checks what the function's main prints.
 */
package com.sydalia.api.dataloader.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sydalia.api.dataloader.infra.record.DefaultRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.BitVector;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The split function as a normalization step's functions manager makes it from its settings: the
 * split order picks one period of the vector (300 s, one bit a second); an order below 1 gives no
 * vector. Its trial main prints the second period of a vector with bits 2, 400, 777 and 997.
 */
class SplitBitVectorFunctionTest {

	@Test
	void theSplitOrderPicksOnePeriodOfTheVector(@TempDir File dir) throws Exception {
		File file = new File(dir, "functions.xml");
		// out binds to slice, in to bits and the split order to the order field; the period source
		// carries 300000 as its bind name.
		Files.write(file.toPath(), ("<functions class-name='com.sydalia.api.dataloader.functions.FunctionsManager'><fields>"
				+ "<field class-name='com.sydalia.api.dataloader.functions.SplitBitVectorFunction' name='out' bind-name='slice'>"
				+ "<sources><source name='in' bind-name='bits'/><source name='splitOrderField' bind-name='order'/>"
				+ "<source name='bitVectorPeriodStr' bind-name='300000'/></sources></field></fields></functions>").getBytes("UTF-8"));
		FunctionInterface split = ((FunctionsManager) InstanceFactory.newInstance(ConfFactory.createXMLConf(file.getPath()))).getIterator().next();
		Record record = new DefaultRecord(new String[0], new String[] {"order"}, new String[0], new String[] {"bits", "slice"},
				new String[0], "split-test");
		// 900 bits make three periods of 300, with set bits on both sides of each period boundary.
		BitVector bits = new BitVector(900);
		for (int bit : new int[] {2, 299, 300, 400, 599, 600})
			bits.setBit(bit);
		record.setObjectValue("bits", bits);

		// Order 2 picks bits 300 to 599: 300, 400 and 599 become 0, 100 and 299, while 299 and 600
		// fall outside.
		record.setLongValue("order", 2);
		split.doFunc(record, record);
		BitVector slice = (BitVector) record.getObjectValue("slice");
		assertEquals("[0, 100, 299]", Arrays.toString(slice.stream().toArray()));

		record.setLongValue("order", 0);
		split.doFunc(record, record);
		assertNull(record.getObjectValue("slice"));
	}

	@Test
	void mainPrintsTheSecondPeriodOfItsVector(@TempDir Path dir) throws Exception {
		BitVector second = new BitVector(300);
		second.setBit(100);
		// The expected text prints a 300-bit vector with only bit 100 set, the main's bit 400 less
		// one period.
		assertEquals("resultVector: " + second, InstalledRoot.run(dir, SplitBitVectorFunction.class));
	}
}
