package com.sydalia.shared.util.logger;

import com.javelin.util.logging.LogRecord;

/**
 * Suppresses repeated warning-or-higher records from the same logger within one message cycle.
 */
public class DuplicateErrorMessageFilter extends absDuplicateFilter 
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
		
		// The key joins the logger name with the record's hash, so duplicates are recognised only
		// when that hash repeats.
		String key = record.getLoggerName() + Integer.toString(record.hashCode()) ;
					
		// The returned count is stored on the record so the output can show how many times it was
		// hit.
		long checker = updateCallTime(key, record.getMillis(), record.getMsgCycle());
		//up to two hits within the cycle are logged, further duplicates are dropped
		if (checker <= 2L){
			record.setCallTime(checker);
			return true;
		}	
		
		return false;		
	}
	
}
