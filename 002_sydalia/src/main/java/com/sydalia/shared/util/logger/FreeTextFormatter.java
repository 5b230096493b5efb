/*
 * Formats a record as the shared delimiter, its millisecond timestamp and a space, followed by its
 * message if one is set.
 */
package com.sydalia.shared.util.logger;

import com.javelin.util.logging.LogRecord;

public class FreeTextFormatter  extends PssFormatter 
{
	
	public String format(LogRecord logRecord)
	{
		StringBuffer buf = new StringBuffer(DELIMETER);

		buf.append(logRecord.getMillis() + " ");	

		
		if (logRecord.getMessage() != null)
		{
			buf.append(logRecord.getMessage());
		}
		
		return buf.toString();
	}

}
