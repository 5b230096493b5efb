/*
 * Entry point of the Foresight focal point process. main runs run on a new thread inside a log
 * thread group. run first pings an FS/FP listener and, if one answers, only logs that the
 * scheduler is already running. Otherwise it sets up the connection pool, refreshes the tables,
 * builds the UDR object tree and starts the report scheduler, then starts the FS listeners and the
 * FS scheduler manager. If either stage fails it prints +FAIL and exits with -1.
 */
package com.sydalia.fs.fp;

import com.sydalia.fs.repgen.udr.ObjectTree;
import com.sydalia.fs.scheduler.RunReportScheduler;
import com.sydalia.fs.util.TablesDataRefresh;
import com.sydalia.fs.util.TablesRefreshException;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.logger.ProductJavaLog;
import com.sydalia.shared.util.scheduler.SchedulerManager;

import java.sql.Timestamp;
import java.util.Date;

public class ForesightFocalPointMain implements Runnable
{
	/**
	 * These static fields are shared with StopService. logger is set in run and rsc in
	 * startForesight, so both stay null until startup reaches those points.
	 */
	private static Logger                  logger               = null;
	private static RunReportScheduler      rsc                  = null;
	private static ConnectionManager       cm                   = null;
	/**
	 * Static flag exposed through setIsUtilityExecuting and isUtilityExecuting.
	 */
	private static boolean                 m_isUtilityExecuting = false;
	
	public static void main(String[] args) throws Exception
	{
		ThreadGroup pssThreadGroup = new LogThreadGroupExtension( "foresight.fp", "FS", "FP", null, null );
		ProductJavaLog.setOutLogPath( "logs/foresight.fp.out" );
		new Thread( pssThreadGroup, new ForesightFocalPointMain() ).start();
	}
	
	public void run()
	{
		logger = LogService.loadLoggerUniqueComponent( "com.sydalia.fs", "FS", "FP", null );
		// The ping runs before any startup work, so a second process does not start another pool,
		// scheduler and listener set.
		if ( checkRunning() )
		{
			logger.info( "2510005", "Foresight report scheduler is already running." , null );
		}
		else
		{
			if( ! startForesight() )
			{
				System.out.println( "+FAIL" );
				System.exit(-1);
			}
			// Listeners start only after startForesight has succeeded, so requests are not
			// accepted before the scheduler is running.
			if( ! startServer() )
			{
				System.out.println( "+FAIL" );
				System.exit(-1);
			}
			logger.info( "2510065", "Foresight Focal Point initialization finished.", null );
			SchedulerManager.startScheduler( "FS" );
		}
	}
	
	private boolean checkRunning( )
	{
		try
		{
			// Any reply means another instance answers at FS/FP. Any exception, including the case
			// of no listener, is taken as not running.
			ClientRequestor cr = new ClientRequestor( "in-ping-pong", "/product_n_code/FS/FP" );
			ClientData cd = new ClientData( null, null );
			cr.sendAndReceive( cd );
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}
	
	private boolean startServer( )
	{
		PreciseServer ps;
		try
		{
			ps = new PreciseServer( "FS" );
			ps.startListeners();
		}
		catch ( CommunicationException exp )
		{
			logger.log( Level.SEVERE, "2510035", "Error starting Foresight Report Scheduler.", null, exp );
			return false;
		}
		return true;
	}
	
	private boolean startForesight( )
	{
		logger.info( "2510010", "Starting Foresight Report Scheduler.", null );
		
		try
		{
			logger.info( "2510030", "Starting Connection pool to PMDB.", null );
			cm = ConnectionManager.getInstance();
			cm.isPoolDefined( "pw" );
			// A failure to get the connection manager, check the pw pool or refresh the tables
			// ends startup with false, each logged under its own message id.
			TablesDataRefresh.getInstance().refreshAll( true );
		}
		catch ( ConnectionPoolException exp )
		{
			logger.log( Level.SEVERE, "2510025", "Error Starting Connection pool to PMDB.", null, exp );
			return false;
		}
		catch ( TablesRefreshException e )
		{
			logger.log( Level.SEVERE, "2510248", "Error refreshing environments contents table.", null, e );
			return false;
		}
		
		try
		{
			// Building the UDR object tree is the last step that can fail here; if it fails, the
			// report scheduler is never started.
			ObjectTree.instance();
		}
		catch ( PssInternalException exp )
		{
			logger.log( Level.SEVERE, "2510110", "Error creating Objects tree for UDR reports.", null, exp );
			return false;
		}
		
		// start report scheduler
		rsc = RunReportScheduler.getInstance();
		rsc.start();
		logger.info( "2510015", "Foresight Report Scheduler started." + rsc, null );
		Timestamp sysdate = new Timestamp( new Date().getTime() );
		System.out.println( "service started ... " + sysdate );
		return true;
	}
	
	public static void setIsUtilityExecuting( boolean isUtilityExecuting )
	{
		m_isUtilityExecuting = isUtilityExecuting;
	}

	public static boolean isUtilityExecuting()
	{
		return m_isUtilityExecuting;
	}
	
	/**
	 * Call this only after a successful run, because it dereferences logger and rsc. Failures
	 * while stopping the listeners are logged, and the stopped message is still printed.
	 */
	public static void StopService()
	{
		logger.finer( "Stopping the scheduler" );
		rsc.stopScheduler();
		
		try
		{
			PreciseServer ps = new PreciseServer( "FS" );
			ps.attach();
			ps.stopListeners();
		}
		catch ( Exception e )
		{
			logger.log( Level.SEVERE, "2000009", null, null, e );
		}
		Timestamp sysdate = new Timestamp( new Date().getTime() );
		System.out.println( "service stopped ... " + sysdate );
	}
}
