/*
 * Boots the PW focal point process and stops it on request. main starts run on a thread inside a
 * logging thread group. run loads the logger, exits if another focal point answers a status probe,
 * then starts listeners and borrows a "pw" pooled connection for dbStartup. After that it starts
 * the controller, the monitor threads and the scheduler manager, and moves the shared
 * WarehouseStatus from STARTING to START. dbStartup refreshes the general-information row, resets
 * jobs, loads DDML and normalization caches, runs repair and starts RunScheduler, polling the
 * database once a second when SQL or pool errors occur. The static logger, pool manager and
 * scheduler are shared with serverClassFunction and StopService, which need them already set.
 */
package com.sydalia.pw.manager;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.loggerimp.I3LoggerWrapper;
import com.sydalia.pw.maintain.Maintain;
import com.sydalia.pw.scheduler.RunScheduler;
import com.sydalia.pw.scheduler.Scheduler;
import com.sydalia.pw.summary.Summary;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.downtime.DownTimeCache;
import com.sydalia.shared.dbms.jobHistory.CurrentInMemoryJobGroupsHolder;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.normalize.NormalizedCache;
import com.sydalia.shared.dbms.utils.SequenceGenerator;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.NormalizedTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.pw.PwFocalPointNotifier;
import com.sydalia.shared.util.agents.JvmUtil;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.logger.ProductJavaLog;
import com.sydalia.shared.util.scheduler.SchedulerManager;

import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Serves both as the startup Runnable and as the server class whose serverClassFunction shuts the
 * process down.
 */
public class StartWarehouse implements ServerClassInterface, Runnable {

    /**
     * Assigned at the start of run, before checkRunning or dbStartup log anything through it.
     */
    private static Logger m_logger             = null;
    /**
     * Number of status probes checkRunning sends before it concludes that no focal point is
     * running.
     */
    public static final int    NUM_OF_TRIES_STATUS    	= 3;
    /**
     * Set only by startScheduler; serverClassFunction and StopService call stopScheduler on it, so
     * they require dbStartup to have reached that step.
     */
    private static RunScheduler	rsc = null;
    /**
     * Set in run from ConnectionManager.getInstance; every connection here comes from its "pw"
     * pool, and the shutdown paths release it.
     */
    private static ConnectionManager		m_cm= null;
    /**
     * Assigned in dbStartup just before loadNormalizationTables, which iterates its normalized
     * tables.
     */
    private static DdmlFilesReader ddml = null;
    /**
     * This is the singleton that WarehouseStatus.serverClassFunction prints, so every status
     * change made here is what status requests report.
     */
    private static WarehouseStatus pwStatus = WarehouseStatus.getInstance();
    private static final String CONTROLLER_CONFIGURATION_FILE = "products/pw/etc/controller/settings.xml";

    /**
     * main returns as soon as the thread starts; all startup work and every System.exit happen in
     * run.
     */
    public static void main(String[] args) throws Exception {

        String productLogFile = "pw.fp";
        ThreadGroup pssThreadGroup =
            new LogThreadGroupExtension(
                productLogFile,
                "PW",
                "FP",
                null,
                null);

        new Thread(pssThreadGroup, new StartWarehouse()).start();
    }

	// exits if a focal point is already answering status requests
	private static void checkRunning() throws InterruptedException {

			ClientData cd = new ClientData( null, null ) ;
			ClientRequestor cr = null;
			PortsData pd = new PortsData();
			int PWport;
			int                i = 0 ;
			boolean            firstTime = true;

			// Each failed probe sleeps one second, so with three tries a down focal point delays
			// startup by about three seconds plus the time spent on each failed connection
			// attempt; after the third failure the method simply returns.
			while( i < NUM_OF_TRIES_STATUS )
			{
			   try
			   {
					PWport = pd.getProductPort("PW");

					// Asks for "pw-focal-status" on the local bind address at the port configured
					// for PW, waiting up to 30 seconds for a reply.
					cr = new ClientRequestor(
						   "pw-focal-status",
						   SiteConfigParms.getLocalBindAddress(),
						   PWport);

				   cr.setTimeout(30*1000);

				   cr.sendAndReceive( cd ) ;

				   m_logger.info("2000003", null, null);

				   // Any reply means another focal point already owns the port, so this process
				   // exits with status 0 before binding its own listeners.
				   System.exit(0);
			   }
			   catch( CommunicationException ce )
			   {
				   // An interrupted exchange also ends the process with status 0 instead of
				   // counting as a failed try.
				   if( ce.isInterrupted() )
				   {
					  m_logger.info( "2000002", null, null, ce ) ;
					  System.exit( 0 ) ;
				   }
				   else
				   {
					  // no answer, no focal point is running
					  i++;

					  // firstTime makes only the first failure get logged, whichever catch handles
					  // it.
					  if (firstTime)
					  {
						  m_logger.finer("PMDB FocalPoint is down " + ce);
						  firstTime = false;
					  }
					  Thread.sleep(1000);
				   }
			   }
			   catch( Exception cce )
			   {
				   // Any other exception, such as a port lookup failure, counts as a failed try
				   // exactly like a missing reply.
				   i++;

				   if (firstTime)
				   {
					   m_logger.finer("PMDB FocalPoint is down " + cce);
					   firstTime = false;
				   }
				   Thread.sleep(1000);
			   }
			}
	}

    public void serverClassFunction(ServerClassDataInterface myData) {
        try {
            // The request body is read to its end in 1000-byte chunks and discarded; only the
            // arrival of the request matters.
            byte[] b = new byte[1000];
            InputStream is = myData.getInputStream();
            while (is.read(b) != -1);

            m_logger.finer("Stopping the scheduler");
            // Shutdown order is scheduler, then listeners, then connection pools; the listeners
            // are reached by attaching to the running PW server.
            rsc.stopScheduler();

            PreciseServer ps = new PreciseServer("PW");
            ps.attach();
            ps.stopListeners();

            m_logger.finer("Releasing the connection Pools");
 		    m_cm.release();
		    m_logger.finer("Releasing the connection Pool");
            System.out.println("+OK");

            m_logger.info("2000004", null, null);
            // The process exits with -1 both after a successful shutdown and when any step throws.
            System.exit(-1);
        } catch (Throwable t) {
            System.exit(-1);
        }
    }

	public void run() {

		Connection con = null;
		try{
			Thread.currentThread().setName("PMDB Main Procedure");
			pwStatus.setStatus(WarehouseStatus.STARTING_STATUS);

			// The logger is loaded first because checkRunning and every later step log through
			// m_logger.
			m_logger = LogService.loadLogger("com.sydalia.pw.manager", null, "PW", "FP" ,null, null, false, null);
			com.sydalia.api.sharedutil.utilities.Logger.init("pw.controller", new I3LoggerWrapper( m_logger )) ;
			ProductJavaLog.setOutLogPath("logs/pw.fp.out");
	        CurrentInMemoryJobGroupsHolder.init();
	        PwFocalPointNotifier.inPwFP = true;
			// Runs before startListeners, so a second copy exits before it tries to bind the ports
			// a running focal point holds.
			checkRunning();

			m_logger.finer("Starting PMDB Focal Point...");

			m_logger.finer("Starting precise server");
			PreciseServer ps = new PreciseServer("PW");
			ps.startListeners();

			m_logger.finer("Starting Connection pool for the PMDB");
			m_logger.finer("running dbStartup");
			m_logger.finer("getting instance of the connection manager");

			m_cm = ConnectionManager.getInstance();
			m_cm.isPoolDefined("pw");
			// This connection is used only by dbStartup; the finally block returns it to the pool.
			con=m_cm.getConnection("pw");

			// dbStartup may not return for a long time: while the database stays unreachable it
			// keeps retrying once a second.
			dbStartup(con);

			startController();

			m_logger.finer("starting the listener");
			Thread t = new Thread(new CheckThreads());
			t.setName("PMDB Manager - Check Threads");
			t.setDaemon(true);
			t.start();

			String dbms = m_cm.getPoolType("pw");
			// The STS purge monitor starts only when the "pw" pool type is mssql, compared
			// case-insensitively.
			if(dbms.equalsIgnoreCase("mssql"))
			{
				m_logger.finer("checking the STS purge process");
				Thread tStsPurge = new Thread(new CheckSTSPurge());
				tStsPurge.setName("PMDB Manager - Check STS purge process");
				tStsPurge.setDaemon(true);
				tStsPurge.start();
			}

	        SchedulerManager.startScheduler("PW");

			// Setting START also clears any PW_DB_IS_DOWN diagnostic that dbStartup set while it
			// waited for the database.
			pwStatus.setStatus(WarehouseStatus.START_STATUS);
			m_logger.info("2000006", null, null);

            JvmUtil.announceJVMUp("PMDB Focal point",
				    "-        PW DBMS : " + m_cm.getPoolInformation("pw"));

		}
		catch( Exception e )
		{
			// Any startup failure is logged and ends the process with -1.
			m_logger.log(Level.SEVERE, "2000005", null, null, e);
			System.exit( -1 ) ;
		}
		finally
		{
			// m_cm is still null if the failure happened before getInstance; con may be null if
			// getConnection failed.
			if (m_cm != null)
				m_cm.freeConnection(con);
		}

	}

	/**
	 * The order matters: the general-information row and job reset come first, DDML must be read
	 * before normalization tables, and the scheduler starts only after repair and the top-N map. A
	 * DownTimeCache failure is logged and skipped.
	 */
	public void dbStartup(Connection con) throws Exception
	{
		try {
			m_logger.finer("Updating GMT differences");
			updateGMTDifference(con);

            m_logger.finer("Reset job status");
			Scheduler.resetJobStatus(con);

		    m_logger.finer("reading ddml files");
	        ddml = DdmlFilesReader.getInstance("pw");

	        m_logger.finer("Load Normalization Tables");
	        loadNormalizationTables();

            try
            {
                DownTimeCache.getInstance();
            }
            catch (Exception e)
            {
                m_logger.log(Level.SEVERE, "2000007", null, null, e);
            }

		    m_logger.finer("Creating new job group");
	        // A job group produced with -1 is passed to autoRepair and then stamped with its end
	        // time.
	        JobGroup jobGroup = JobGroup.produce(-1);

		    m_logger.finer("Calling Maintain.autoRepair");
	        Maintain.autoRepair(jobGroup, false, null, null );

		    m_logger.finer("Update End Time");
	        jobGroup.updateEndTime();

		    m_logger.finer("Summary - setTopnMap");
	        Summary.setTopnMap();

		    m_logger.finer("Start Scheduler");
	        startScheduler();
		}
		catch (SQLException sqle)
		{
			// The SQL error code is logged so the checks below can be traced.
			m_logger.log(Level.SEVERE, "2000095", null, new Object[]{new Integer(sqle.getErrorCode())},sqle);
			ErrorCodesHolder ech = ErrorCodesHolder.getInstance();
			// Out-of-space and transaction-log-full codes for the pool's DBMS type are rethrown to
			// run, which exits with -1 instead of polling.
			if(ech.isNotEnoughSpaceSqlCode(m_cm.getPoolType("pw"), "pw", sqle.getErrorCode()) ){
				throw sqle;
			}
			//In case Transaction log full exeption
			if(ech.isTransactionLogFullSqlCode(m_cm.getPoolType("pw"), "pw", sqle.getErrorCode()) ){
				throw sqle;
			}
			Statement stmt = null;
	        boolean shutdown = true;
	        // The fault is recorded before polling so status requests report that the database is
	        // down while this loop runs.
	        pwStatus.setFaultStatus(WarehouseStatus.PW_DB_IS_DOWN);
	        // Each pass borrows a fresh connection and runs a count query. shutdown is cleared
	        // only after that query succeeds, so a failure of the recursive dbStartup is rethrown
	        // rather than retried. If the database answers on the fifth probe, startup restarts
	        // after about four seconds of sleeping.
	        while (shutdown) {
	            try {
	                con = m_cm.getConnection("pw");
	                stmt = con.createStatement();
	                stmt.executeQuery( "select count(*) from PW_PWGI_GENERAL_INFORMATION" );
	                stmt.close();
	                shutdown = false;	   // db did not fail
	                // The recursive call runs the whole sequence again on the new connection, and
	                // its own catches can start another polling loop.
	                dbStartup(con);
	                stmt = null;
	                // Only the probe connection is freed here; the connection passed in is freed
	                // by run's finally block.
	                m_cm.freeConnection(con);
	            } catch (Exception e2) {
	            	if (stmt != null)
	            		stmt.close();
	                if (con != null)
	                	m_cm.freeConnection(con);
	                con = null;
	                if (!shutdown)
	                	throw e2;
	                Thread.sleep( 1000 ) ;   // wait 1 sec and retry
	            }
	        }
		}
		catch( ConnectionPoolException cpe )
		{
			// Pool failures poll the same way, but without the space or log-full error code
			// checks.
			m_logger.log(Level.SEVERE, "2000005", null, null, cpe);
			pwStatus.setFaultStatus(WarehouseStatus.PW_DB_IS_DOWN);

			Statement stmt = null;
	        boolean shutdown = true;
	        while (shutdown) {
	            try {
	                con = m_cm.getConnection("pw");
	                stmt = con.createStatement();
	                stmt.executeQuery("select count(*) from PW_PWGI_GENERAL_INFORMATION");
	                stmt.close();
	                shutdown = false;	   // db did not fail
	                dbStartup(con);
	                stmt = null;
	                m_cm.freeConnection(con);
	            } catch (Exception e2) {
	            	if (stmt != null)
	            		stmt.close();
	                if (con != null)
	                	m_cm.freeConnection(con);
	                con = null;
	                if (!shutdown)
	                	throw e2;
	                Thread.sleep( 1000 ) ;   // wait 1 sec and retry
	            }
	        }

		}
		catch( Exception ex )
		{
			// Any other failure frees the connection and exits the process with -1.
			m_logger.log(Level.SEVERE, "2000005", null, null, ex);
			if ( con != null )
				m_cm.freeConnection( con );
			System.exit( -1 ) ;
		}
	}

	public void startScheduler() throws Exception
	{
		m_logger.finer("Starting precise scheduler");
		rsc = new RunScheduler("PW");
	    rsc.setName( "Scheduler Main" ) ;
	    rsc.setDaemon( true ) ;
	    rsc.start();

	    // CheckDB receives the same pool manager and the scheduler just started; both threads are
	    // daemons, so they do not keep the JVM alive.
	    Thread t = new Thread( new CheckDB(m_cm, rsc) ) ;
	    t.setName( "PW Manager - DBMS is Up" ) ;
	    t.setDaemon( true ) ;
	    t.start() ;
	}

	/**
	 * Stops the same components as serverClassFunction but does not exit. A listener stop failure
	 * is logged, and the pools are still released.
	 */
	public static void StopService()
	{
		m_logger.finer("Stopping the scheduler");
	    rsc.stopScheduler();

	    try
	    {
	        PreciseServer ps = new PreciseServer("PW");
	        ps.attach();
	        ps.stopListeners();

	    }
	    catch(Exception e)
	    {
	        m_logger.log(Level.SEVERE, "2000009", null, null, e);
	    }

	    m_logger.finer("Releasing the connection Pools");
	    m_cm.release();

	    m_logger.finer("Releasing the connection Pool");

	    Timestamp sysdate = new Timestamp(new Date().getTime());
	    System.out.println("service stopped ... " + sysdate);

	}


	/**
	 * For each normalized table, creates a sequence named with the table shortcut plus "_NORM" and
	 * loads its NormalizedCache. One failing table does not stop the rest unless the failure is a
	 * pool error.
	 */
	private void loadNormalizationTables(){
		Table	table = null;
		SQLException lastException = null;
        Iterator<NormalizedTable> i = ddml.getNormalizedTables().iterator();

        while( i.hasNext() )
        {
            try
            {
                table = i.next();

                SequenceGenerator.create(table.getShortcut()+"_NORM", 1L, 1, 100);

                // call cache
				NormalizedCache.getCache(table);
            }
            catch (SQLException ex)
            {
                // Repeated codes are logged quietly. If three tables in a row fail with the same
                // code, the first is logged SEVERE and the next two FINE; a different code is
                // SEVERE again and becomes the new comparison point.
                if ( lastException!=null && (lastException.getErrorCode() == ex.getErrorCode()) )
                {
                    m_logger.log(Level.FINE, "-1", "Got a repetitive SQL exception: " + "Error while trying to initalize DB normalization cache for table:"+table.getName() , null, ex);
                }
                else
                {
                    m_logger.log(Level.SEVERE, "2000077", null, new Object[]{" for table:"+table.getName()}, ex);
                }
                lastException = ex;
            }
            catch (ConnectionPoolException ex)
            {
                 // A pool error abandons the remaining tables, but it returns instead of throwing,
                 // so dbStartup carries on.
                 m_logger.log(Level.SEVERE, "2050073", null, new Object[] {"pw"}, ex);
                 return;
            }
            catch( Exception e )
            {
                m_logger.log(Level.SEVERE, "2000010", null, new Object[]{ (table != null ? " for table:"+table.getName() : "")}, e);
            }
        }
    }

    /**
     * Deletes every row and inserts one holding a version string and the current hour offset, so
     * the table keeps a single row. An SQLException reaches dbStartup's SQL handler.
     */
    public static void updateGMTDifference(Connection conn) throws SQLException {
        PreparedStatement pstmt = null;
        Statement         stmt  = null;
        try
        {
            stmt = conn.createStatement();
            stmt.execute("delete from PW_PWGI_GENERAL_INFORMATION");
            stmt.close();

            pstmt = conn.prepareStatement("insert into PW_PWGI_GENERAL_INFORMATION  (PWGI_VERSION, PWGI_GMT_DIFFERENCE) values (?,?)");
            pstmt.setString(1,"9.6.3");
            pstmt.setFloat(2,HourOfOffSet.getHourOfOffSet());

            pstmt.executeUpdate();
            pstmt.close();
        }
        finally
        {
	        // Close errors are swallowed so they cannot hide an exception thrown in the try block.
	        if( stmt != null )
	        {
		        try
		        {
			    stmt.close();
		        }
		        catch( Exception ex )
		        {
		        }
	        }
	        try
	        {
	            if( pstmt != null )
	            {
		            pstmt.close();
	            }
	        }
	        catch( SQLException sqle )
	        {
	        }
       }
    }

	/**
	 * Finds upgrade groups whose status contains '/' and sends one pw-gui-run-upgrade request for
	 * all of them. Any failure is logged as a warning, and the connection is returned in finally.
	 */
	protected void restartUpgradeProcess()
		{
		   String instance = null;
		   String srcInstance = null;
		   String appTier = null;
		   String status = null;

		   Statement stmt = null;

		   ConnectionManager cm = null;
		   Connection conn = null;
		   try
		   {
			 cm = ConnectionManager.getInstance();
			 conn = cm.getConnection("pw");
			 ((ConnectionTimestamp)conn).setActivatePres(true);
			 stmt = conn.createStatement();

			 // Groups rows by destination, source and tier. When none of the label branches match,
			 // the status becomes "x/y": x counts rows with status 3 or 4, and y counts rows with
			 // a status other than 0.
			 String sql = "SELECT\t"+
						  "PWUT_DST_INSTANCE_ID INSTANCE_ID, PWUT_SRC_INSTANCE_ID SRC_INSTANCE_ID, PWUT_APP_TIER APP_TIER, "+
						  "{pss decode(min(PWUT_UPGRADE_STATUS),-1,'Stopped', "+
						  "{pss decode(sum({pss decode(PWUT_UPGRADE_STATUS,0,1,0)}), count(*),'Not Started',  "+
						  "{pss decode(sum({pss decode(PWUT_UPGRADE_STATUS,3,1,4,1,0)}), "+
						  "sum({pss decode(PWUT_UPGRADE_STATUS,0,0,1)}), "+
						  "{pss decode(max(PWUT_UPGRADE_STATUS),3,'Completed',4,'Failed')}, "+
						  "{pss concat({pss to_char(sum({pss decode(PWUT_UPGRADE_STATUS,3,1,4,1,0)}))},'/', "+
						  "{pss to_char(sum({pss decode(PWUT_UPGRADE_STATUS,0,0,1)}))} "+
						  ")"+
						  "} " +
						  ")}"+
						  ")}"+
						  ")} UPGRADE_STATUS"+
						  " from PS_PWUT_UPGRADE_DATA_TYPES "+
						  "group by  PWUT_DST_INSTANCE_ID, PWUT_SRC_INSTANCE_ID, PWUT_APP_TIER";

			  ResultSet rs = stmt.executeQuery(sql);
			  String request = "";
			  while(rs.next())
			  {
				 instance = rs.getString("INSTANCE_ID");
				 srcInstance = rs.getString("SRC_INSTANCE_ID");
				 appTier = rs.getString("APP_TIER");
				 status = rs.getString("UPGRADE_STATUS");

				 if (status.indexOf('/') == -1) // status is not completed/total
					continue;
				 // A row with source A, destination B and tier T appends "A^B^T^ ^ ^"; rows are
				 // concatenated with no separator between them.
				 request = request + srcInstance + "^" + instance + "^" + appTier + "^ ^ ^";

			  }

			  // Nothing is sent when no group had a "x/y" status.
			  if (!request.equals(""))
			  {
				  String message = "<root name=\"GUI\">" +
							"<user id=\"15\"/>"+
							"<request id=\"_run_upgrade\" desc=\"run upgrade\" code=\"pw-gui-run-upgrade\" product=\"PW/FP\">"+
							"<instructions>"+
							  "G" + request + "$" +
							"</instructions>"+
							"</request>"+
						"</root>";

				   SAXBuilder builder = new SAXBuilder();
				   // The message is parsed into a JDOM document because ClientData is built from a
				   // Document.
				   Document doc = builder.build(new StringReader(message));
				   ClientData data = new ClientData(doc);

				   ClientRequestor requestor = new ClientRequestor("pw-gui-run-upgrade", "/product_n_code/PW/FP");
				   requestor.sendAndReceive(data);
			  }
			  stmt.close();

		   }
		   catch (Exception e)
		   {
				 m_logger.log(Level.WARNING, "2000068", null, null,  e);
				 try
				 {
					if (stmt != null) stmt.close();
				 }
				 catch (SQLException sqle)
				 {
				 }
		   }
		   finally
		   {
			  if (cm != null) cm.freeConnection("pw", conn);
		   }
		}

	/**
	 * Loads the controller's XML settings and initialises the Controller singleton; a failure is
	 * logged, and startup continues without it.
	 */
	private void startController() {
        try {
            final Conf controllerConfiguration = ConfFactory.createXMLConf(CONTROLLER_CONFIGURATION_FILE);
            Controller.getInstance().init(controllerConfiguration);
        } catch(Exception ex) {
            m_logger.log(Level.SEVERE, "2000701", "", null, ex);
        }
    }

}
