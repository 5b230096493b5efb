package com.sydalia.shared.util.logger;

import com.javelin.util.logging.Filter;
import com.javelin.util.logging.LogRecord;

/**
 * Lets through only the records whose message comes from a resource id (not "-1"); other
 * records are let through as well when they opted out of filtering.
 */
public class ResourceIDFilter implements Filter {

	public boolean isLoggable(LogRecord record) {
		// Records of other classes carry no resource id or opt-out, so they always pass.
		if (!(record instanceof PssLogRecord)) {
			return true;
		}
		PssLogRecord pssRecord = (PssLogRecord)record;
		// Opting out wins, whatever the resource id.
		return !pssRecord.useFilter() || !"-1".equals(pssRecord.getResourceID());
	}
}
