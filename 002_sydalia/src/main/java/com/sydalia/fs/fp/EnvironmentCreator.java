/*
 * Runs one synchronization pass from its constructor and reports the outcome on standard output
 * for the calling process.
 */
package com.sydalia.fs.fp;

import com.sydalia.fs.scheduler.ReportScheduler;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.shared.dbms.utils.SequenceGenerator;

/**
 * This class is used to sync foresight with infra.
 */
public class EnvironmentCreator
{
	public EnvironmentCreator() throws Exception
	{
		try {		
			SequenceGenerator.create( "NEW_ID", 100000L, 1, 5 );
			// Both scheduler flags are cleared before getInstance. The instance is then used to
			// check environments and is shut down straight after.
			ReportScheduler.isWIReady     = false;
			ReportScheduler.isSchedulerStart = false;
			ReportScheduler rs = ReportScheduler.getInstance();
			rs.checkEnvironments();
			rs.shutdown();
		} catch (Exception e) {
			ForesightLogger.log(e, ForesightLogger.SEVERE, "2510204", "Failed to synchronize infra and foresight data.");
			throw e;
		}
	}
	public static void main( String[] args )
	{
		try
		{
			new EnvironmentCreator();
			System.out.println( "+OK" );
		}
		catch ( Exception e )
		{
			System.out.println( "+FAIL" );
			System.out.println( "+256: ERROR" + e.toString() );
		}
		// Exits with 0 on success and failure alike, so callers tell the two apart by the +OK or
		// +FAIL line.
		System.exit( 0 );
	}
}
