/*
 * Round-trips an STS unit: a unit with two columns and two rows is printed into an StsUnitStream,
 * and its bytes are read back through SeperatedFieldsInputStream. There, produce reads the unit's
 * header and loadRows its rows. A second test shows that the field reader rejects input that ends
 * part-way through a field.
 */
package com.sydalia.infra.sts.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderTypeMemory;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsEntryProperties;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class StsUnitTest {

	@Test
	void aUnitPrintedForSendingIsReadBackWithItsColumnsAndRows() throws Exception {
		StsEntryProperties properties = new StsEntryProperties("PW_TEST", 7, 1700000000000L, StsEntryPropertiesType.INSTANCE, null);
		StsUnit unit = new StsUnit(properties, new String[] { "NAME", "VALUE" });
		unit.addRow("a", "1");
		unit.addRow("b", "2");
		StsUnitStream stream = new StsUnitStream(2);
		unit.print(stream);

		// produce reads only the header (columns, entity id, unique id) and leaves the rows in the
		// stream for loadRows, so the two calls must come in this order on the same input.
		SeperatedFieldsInputStream input = new SeperatedFieldsInputStream(new ByteArrayInputStream(stream.getAllData()));
		StsUnit read = StsUnit.produce(input);
		assertArrayEquals(new String[] { "NAME", "VALUE" }, read.getColumns());
		assertEquals(7, read.getEntityId());
		assertEquals(unit.getUniqueId(), read.getUniqueId());
		// Rows come back in the order they were added, so row 1 is the second one, b and 2.
		assertTrue(read.loadRows(input, new StsLoaderTypeMemory()));
		assertEquals(2, read.getRows().size());
		assertArrayEquals(new String[] { "b", "2" }, read.getRows().get(1).getData());
		// With the single unit consumed, produce on the exhausted stream returns null instead of
		// throwing.
		assertNull(StsUnit.produce(input));
	}

	@Test
	void aStreamThatEndsInsideAFieldIsReportedAsCorrupted() throws Exception {
		// The first field, a, is complete; the text after it ends with no terminator, so the
		// second read reaches the end inside a field and throws.
		SeperatedFieldsInputStream input = new SeperatedFieldsInputStream(new ByteArrayInputStream("a$LF$\nb".getBytes("UTF-8")));
		assertEquals("a", input.getNextField(true));
		assertThrows(PssInternalException.class, () -> input.getNextField(false));
	}
}
