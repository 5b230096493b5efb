package com.sydalia.shared.util.logger;

import com.javelin.util.logging.LogRecord;

import java.util.Date;

/**
 * One event a line: time, level, the server, product, instance and technology of the record,
 * the message id and the message, separated by '|'.
 */
public class EventFormatter extends PssFormatter {

	public String format(LogRecord record) {
		StringBuffer buf = new StringBuffer();
		synchronized (sf) {
			buf.append(sf.format(new Date(record.getMillis())));
		}
		buf.append('|').append(record.getLevel());
		// Plain records carry no product fields or message id: only the time, level and message
		// are written.
		if (record instanceof PssLogRecord) {
			PssLogRecord pssRecord = (PssLogRecord)record;
			ProductDataHolder data = pssRecord.getProductDataHolder();
			// Without product data the four product fields are left out, not written blank, so the
			// number of fields varies.
			if (data != null) {
				buf.append('|').append(data.getServerName()).append('|').append(data.getProductCode());
				buf.append('|').append(data.getInstanceName()).append('|').append(data.getTechnologyCode());
			}
			buf.append('|').append(pssRecord.getResourceID());
		}
		buf.append('|').append(record.getMessage());
		return buf.append(DELIMETER).toString();
	}
}
