/*
 * Checks that a DefaultRecord, initialised from a record settings file written to a temporary
 * folder, fills a java.util.Date field from its default-value although nothing sets that field.
 */
package com.sydalia.api.dataloader.infra.record;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.time.PsDateFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultRecordTest {

	@Test
	void aConfiguredDefaultFillsADateField(@TempDir File dir) throws Exception {
		File settings = new File(dir, "record.xml");
		Files.write(settings.toPath(), ("<record-data contains-default=\"true\"><record-name>defaults-test</record-name><fields>"
				+ "<field name=\"since\" type=\"java.util.Date\" default-value=\"2024-03-01 10:15:00\"/>"
				+ "</fields></record-data>").getBytes(StandardCharsets.UTF_8));
		// Conf is built from an xml-conf element whose file attribute points at the settings file.
		Element signature = new Element("xml-conf");
		signature.setAttribute("file", settings.getPath());
		DefaultRecord record = new DefaultRecord();
		record.init(new Conf(signature));
		// The expected milliseconds come from PsDateFormat.parse of the same text, not from a
		// fixed number.
		assertEquals(PsDateFormat.parse("2024-03-01 10:15:00").getTime(), record.getDateValueAsLong("since"));
	}
}
