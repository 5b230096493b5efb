/*
 * Checks that DateToGMTStringDateOutputParser formats a record's date in GMT even when the JVM's
 * default zone is not GMT.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.api.dataloader.infra.record.DefaultRecord;
import com.sydalia.api.dataloader.infra.record.Record;

import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateToGMTStringDateOutputParserTest {

	@Test
	void writesTheDateInGmtWhateverTheServersZone() {
		Record record = new DefaultRecord(new String[0], new String[0], new String[0], new String[0], new String[] {"time"},
				"gmt-date-test");
		record.setDateValue("time", new Date(0));
		DateToGMTStringDateOutputParser parser = new DateToGMTStringDateOutputParser();
		parser.recordFieldName = "time";
		TimeZone zone = TimeZone.getDefault();
		try {
			// Tokyo is nine hours ahead of GMT, so formatting in the default zone would give 09:00
			// for epoch 0. The old zone is restored in finally for the tests that follow.
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			assertEquals("1970-01-01 00:00:00.000", parser.parse(record));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
