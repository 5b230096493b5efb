package com.sydalia.shared.util.logger;

import com.javelin.util.logging.LogRecord;

/**
 * Unlike the error filters, this applies to records at every level.
 */
public class DuplicateMessageFilter extends absDuplicateFilter
{
	public boolean isLoggable(LogRecord record)
	{
		if (record instanceof TimeCycleLogRecord)
		{
			return msgChecker((TimeCycleLogRecord) record);
		}

		return true;
	}

	private boolean msgChecker(TimeCycleLogRecord record)
	{
		// records that opt out of filtering are always logged
		if (!record.useFilter())
		{
			return true;
		}

		// Key is logger name plus record hash, as in DuplicateErrorMessageFilter.
		String key = record.getLoggerName() + Integer.toString(record.hashCode());

		long checker = updateCallTime(key, record.getMillis(), record.getMsgCycle());

		//up to two hits within the cycle are logged,
		//further duplicates are dropped
		if (checker <= 2L)
		{
			record.setCallTime(checker);
			return true;
		}

		return false;
	}
}
