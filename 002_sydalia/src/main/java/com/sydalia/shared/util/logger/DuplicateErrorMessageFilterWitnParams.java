package com.sydalia.shared.util.logger;

import com.javelin.util.logging.LogRecord;

/**
 * Like DuplicateErrorMessageFilter, but records are grouped by their filter global code rather
 * than their hash.
 */
public class DuplicateErrorMessageFilterWitnParams extends absDuplicateFilter 
{

	public boolean isLoggable(LogRecord record) 
	{
		//only time-cycle records are filtered
		if (record instanceof TimeCycleLogRecord){
			return msgChecker((TimeCycleLogRecord)record);
		}
		
		return true;
	}

	
	private boolean msgChecker(TimeCycleLogRecord record)
	{																																	
		//records that opt out of filtering are always logged
		if (!record.useFilter())
			return true;
				
		//check only for warning and above
		if (record.getLevel().intValue() < Level.WARNING.intValue())
			return true;
		
		// Records sharing a global code count as duplicates even if their parameters differ.
		String key = record.getLoggerName() + Integer.toString(record.getFilterGlobalCode());
		
		long callTimes = updateCallTime(key, record.getMillis(), record.getMsgCycle());
		//up to two hits within the cycle are logged, further duplicates are dropped
		if (callTimes <= 2L)
		{
			record.setCallTime(callTimes);
			return true;
		}	
		
		return false;		
	}

}
