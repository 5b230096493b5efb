package com.sydalia.shared.connectionpool;

import com.sydalia.shared.connectionpool.trace.ConnectionTrace;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.time.PsDateFormat;

import java.lang.reflect.Constructor;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * Represents a pool of connections (free and used). Responsible for holding
 * the database connection pool.
 */
public final class ConnectionPool implements Runnable 
{
	/**
	 * The logger is created per instance with fixed product and component codes.
	 */
	protected Logger log = LogService.loadLogger("com.sydalia.shared.connectionpool", null, "IN", "INBA", null, null, false, null);
    
	private boolean m_removeThread = false;
	private Object m_object = new Object();
	private String m_name;
	private String m_URL;
	private String m_user;
	private String m_password;
	private int m_maxConn;
	private int m_minConn;
	/**
	 * m_timeout is public and is set from the constructor; nothing here reads it.
	 */
	public int m_timeout;
	private int m_timeToKeepConnection;
	private int m_isolation;
	private int m_checkConnection = -1;
	private int m_keepAlive = 1;    
	private String[] m_initializeCommands = null;
	private Properties m_properties = null;
    
	// connection lists
	private ArrayList<ConnectionTimestamp> freeConnections = new ArrayList<ConnectionTimestamp>();
	private ArrayList<ConnectionTimestamp> usedConnections = new ArrayList<ConnectionTimestamp>();
  
	private ArrayList<ConnectionTimestamp> m_timeoutConnections = new ArrayList<ConnectionTimestamp>(); 
    private static final String KILL_SESSION = "begin sys.Precise_Kill_I4o_Session(?); end;";
    
	/**
	 * Creates new connection pool.
	 * @param name The name of this pool.
	 * @param URL The JDBC url for the database.
	 * @param user The user used to connect to the database.
	 * @param password The password used to connect to the database.
	 * @param maxConn The max number of connections in this pool.
	 * @param minConn The min number of connections in this pool.
	 * @param timeout Timeout to keep the connection opened.
	 * @param timeToKeepConnection Time to keep the connection opened.
	 * @param isolation Transaction isolation level.
	 * @param checkConnection Connection check setting passed to each connection.
	 * @param keepAlive Try to keep the connection alive.
	 * @param initializeCommands Commands that initialize each connection.
	 * @param properties Contains the properties to be set on the connection.
	 */
	public ConnectionPool( String name, String URL, String user,
                           String password, int maxConn, int minConn,
                           int timeout, int timeToKeepConnection,
                           int isolation, int checkConnection, int keepAlive,
                           String[] initializeCommands, Properties properties ) 
	{
		m_name = name;
		m_URL = URL;
		m_user = user;
		m_password = password;
		m_maxConn = maxConn;
		m_minConn = minConn;
		m_timeout = timeout;
		m_timeToKeepConnection = timeToKeepConnection;
		m_isolation = isolation;
		m_checkConnection = checkConnection;
		m_keepAlive = keepAlive;
		m_initializeCommands = initializeCommands;
        
		if( properties != null )
			m_properties = properties;
		else
			m_properties = new Properties();
      
		// start the thread that responsible to clean extra connections
		Thread t = new Thread( (Runnable ) this );
		// As a daemon thread, the cleanup thread does not keep the JVM alive; release() stops it
		// on its next wake.
		t.setDaemon( true );
		t.setName( "ConnectionPool-" + name );
		t.start();
	}
   
	/** 
	 * Creates the minimum number of connections.
	 */  
	public void createMinConnections() throws ConnectionPoolException
	{
		ArrayList<Connection> list = new ArrayList<Connection>( m_minConn );
      
		try
		{
			// All connections are taken first and only then freed. Freeing each one right away
			// would let the next call reuse it, leaving a single physical connection.
			for( int counter = 0 ; counter < m_minConn ; counter++ )
				list.add( getConnection( false, false, m_keepAlive, 0, false ) );
        	
			for( int counter = 0 ; counter < m_minConn ; counter++ )
				freeConnection( list.get( counter ) );
		}
		catch( SQLException sqlE )
		{
			throw new ConnectionPoolException( log.getMSGTranslation( new String( "2050600" ), "ERROR unable to create minimum conenctions for pool %s", new Object[] { m_name } ), sqlE );
		}
	}

	/**
	 * Checks if there is a connection availible and using it.
	 * Otherwise it creates new one.
	 * @param usePres Read pres tables.
	 * @param readOnly For a read only connection.
	 * @param keepAlive Start a thread to keep the connection alive.
	 * @param timeOut The timeout for the connection.
	 * @param startTimeout Passed to a newly created connection.
	 * @return The new connection.
	 */
	public Connection getConnection(boolean usePres,boolean readOnly, int keepAlive, long timeOut, boolean startTimeout)
		throws SQLException
	{
		ConnectionTimestamp con = null;
      
		// search for available connections
		log.finer("Getting connection for thread " + Thread.currentThread().toString());
		boolean connectionFound = false;
		synchronized( m_object )
		{
		if( freeConnections.size() > 0 )
		{
			int counter = freeConnections.size() - 1;
			// Free connections are scanned from the end of the list, so the most recently freed
			// connection is tried first.
			while( counter >= 0 && !connectionFound )
			 {
				con = freeConnections.get( counter );
				// Removing con from freeConnections while counter still indexes the list is fine
				// here because the scan moves toward lower indexes.
				if ( con.isAvailible() )
				{
					try
					{
                        log.finer("removed connection (" + con + ") from free list for thread " + Thread.currentThread().toString());
						freeConnections.remove( con );
						con.setKeepAlive( keepAlive ); // set the connection timestamp object as keep alive
                        
						// if the connection is closed or not alive, remove it and don't take it
						if ( con.isClosed() || !con.isAlive() )
						{
							log.finer("Removed connection from " + m_name + " closed=" + con.isClosed() + " alive=" + con.isAlive());
						}
						else
						{
							if (usedConnections.contains(con)){
								log.finer("Connection (" + con + ") is already in used list for thread " + Thread.currentThread().toString());
								// The continue skips counter-- below, so the index moves down here.
								counter--;
								continue;
							}							
                            log.finer("Adding connection(" + con + ") to used list for thread "+ Thread.currentThread().toString());
							usedConnections.add( con );
							// A timed connection is added to m_timeoutConnections here and again
							// at the block below, so it can appear twice in that list.
							if ( timeOut > 0 )
								m_timeoutConnections.add( con );
							connectionFound = true;
						}
					}
					catch ( SQLException e )
					{
						log.log( Level.WARNING, new String( "2050601" ), "Removed bad connection from pool %s", new Object[] { m_name }, e );
					}
				}
		        counter--;
			}
		
			// con may still hold the last connection that was inspected and rejected, so it must
			// be nulled before the new-connection branch tests it.
			if ( !connectionFound )
				con = null;
		}
		}
		// A maxConn of 0 means no limit. The size check runs outside the lock, so concurrent
		// callers can each pass it.
		if ( null == con && ( 0 == m_maxConn || usedConnections.size() < m_maxConn ) )
		{
			log.finer( "getting new connection for thread " + Thread.currentThread().toString() );
			con = (ConnectionTimestamp) newConnection( startTimeout );
			
			if ( null == con ) 
			{
				log.fine("Received null connection from the driver for thread " + Thread.currentThread().toString() + " (might be due to timeout)");				
			}
			
			if ( null != con )
			{				
				synchronized( m_object )
				{
						usedConnections.add( con );
				}
			}
		}
		else if (null==con && (0!=m_maxConn && usedConnections.size()>=m_maxConn))
		{
			throw new SQLException("Used connections got to the limit.");
		}
      
		if ( null != con )
		{
			con.setLastUsed(); // update the connection time last used
			con.setUsingConnection( Thread.currentThread().toString() );
			con.setActivatePres( usePres ); // update the activate pres flag in the connection
			con.setReadOnlyConnection( readOnly ); // update the read only flag in the connection
            
			if ( timeOut > 0 )
			{
				con.setConnectionTimeOut( timeOut );
				m_timeoutConnections.add( con );
			}
		}
   		return con;
	}

	/** 
	 * Extend the timeout for the connection
	 * @param con The connection that will be added to timeout connections.
	 * @param timeOut the time to kill the connection in case it takes more time than timeout
	 */
	public void setTimeOutLong( ConnectionTimestamp con, long timeOut )
	{
		if ( null != con && timeOut > 0 )
		{
			con.setConnectionTimeOut( timeOut );
			m_timeoutConnections.add( con );
		}
	}
	/**
	 * Creates a new connection to the database.
	 * @param startTimeout
 	 * @return a connection (or null).
 	 *
 	 */
	private Connection newConnection(boolean startTimeout) 
		throws SQLException
	{
		ConnectionTimestamp conT = null;
		Connection con = null;
		ConnectionManager cm = null;        
        String programName = "Precise - " + Thread.currentThread().getThreadGroup().getName();
        String poolUseWin = null;
		// Pool type and version come from ConnectionManager. Any exception here, including an
		// unknown pool name, is logged and the connection is still attempted with whatever
		// properties are already set.
		try
		{
			cm = ConnectionManager.getInstance();
			String poolType = cm.getPoolType(m_name);
			String poolVersion = cm.getPoolVersion(m_name);
			if(poolType.equals("oracle")){				
				if(poolVersion.startsWith("8")){
					m_properties.put("oracle.jdbc.V8Compatible","true");
				}
				m_properties.put("TCP.NODELAY","YES");
				// Limit the program name to 63 characters
				m_properties.put("v$session.program", programName.subSequence(0, Math.min(63, programName.length())));
			}else if(poolType.equals("mssql")){                
                m_properties.put("applicationName", programName);                
                m_properties.put("appName", programName);                                
                String poolLoginTimeoutSeconds = cm.getLoginTimeout(m_name);
                m_properties.put("loginTimeout", poolLoginTimeoutSeconds);
			}
		}
		catch(Exception ex)
		{	
			log.fine("Unable to check db compatiblity.");		
		}        
  
		if ( null != m_user )
		{
		       // If ConnectionManager.getInstance() threw above, cm is still null here and this
		       // line throws a NullPointerException. User and password go into the properties only
		       // when Windows authentication is not the string "true"; null counts as not using
		       // it.
		       poolUseWin=cm.getPoolUseWinAuth(m_name);
		        if(poolUseWin==null || !poolUseWin.equals("true")) 
         		{
              			m_properties.put( "user", m_user );
             			m_properties.put( "password", m_password );
         		}         	
		}
	    Driver driver = DriverManager.getDriver( m_URL );
		// Properties are shared by every connection this pool creates, so keys put here stay set
		// for later connections.
		con = driver.connect( m_URL, m_properties );
		if ( null == ConnectionManager.getImplementingConnectionClassName() )
		{
			if (cm!=null && cm.getTraceMode(m_name)!=null){
				conT = new ConnectionTrace( con, m_name, m_checkConnection , m_timeToKeepConnection, Thread.currentThread().toString(), m_keepAlive, cm.getTraceFile(m_name),startTimeout);				
			}else{
				conT = new ConnectionTimestamp( con, m_name, m_checkConnection , m_timeToKeepConnection, Thread.currentThread().toString(), m_keepAlive, startTimeout);
			}
		}
		else
			conT = getConnectionFromImplementingClass( con );
      
		try
		{
			if ( m_isolation != -1 )
			{
				conT.setTransactionIsolation( m_isolation );
				// The isolation just set is the pool default, so the changed flag is cleared.
				// Otherwise freeConnection would reset it again for no reason.
				conT.setIsolationChanged( false );
			}
		}
		catch( SQLException sqlE )
		{
			log.fine( "Unable to set transaction isolation, assuming default" );
		}
      
		// Every new connection starts in auto-commit mode. freeConnection relies on this default
		// when it restores state.
		conT.setAutoCommit( true );
      
		// if there are initialized command, run them in this connection.
		if ( null != m_initializeCommands && m_initializeCommands.length > 0 )
		{
			Statement stmt = null;
			try
			{
				stmt = conT.createStatement();
				for ( int i = 0 ; i < m_initializeCommands.length ; i++ )
					stmt.execute( m_initializeCommands[i] );
			}
			finally
			{
				if ( null != stmt )
					stmt.close();
			}
		}
		return conT;
	}
   
	/** 
	 * Creates a ConnectionTimestamp object from the connection instance
	 * @param con The connection from the Driver.
	 * @return ConnectionTimestamp object from the connection
	 */	
	private ConnectionTimestamp getConnectionFromImplementingClass( Connection con )
	{
		try
		{
			Class<?> connectionClass = Class.forName( ConnectionManager.getImplementingConnectionClassName() );
         
			// The constructor looked up has exactly this signature: Connection, String, int, int,
			// String, int. The startTimeout flag is not passed on this path.
			Class<?> []paramTypes = { Class.forName( "java.sql.Connection" ), Class.forName( "java.lang.String" ) , int.class, int.class, Class.forName( "java.lang.String" ), int.class };
			Object []funcParams = { con, m_name, new Integer( m_checkConnection ) , new Integer( m_timeToKeepConnection ), Thread.currentThread().toString(), new Integer( m_keepAlive ) };
         
			Constructor<?> constructor = connectionClass.getConstructor( paramTypes );
			return ( ConnectionTimestamp ) constructor.newInstance( funcParams );
		}
		catch ( Exception e )
		{
			log.log( Level.SEVERE, new StringBuffer().append( "unable to construct the " ).append(
				ConnectionManager.getImplementingConnectionClassName() ).append( " class, return null" ).toString(), e );
		}
      
		return null;
	}

	/** 
	 * Returns a connection to the available connections.
	 * This function is synchronized, one thread at a time.
	 * @param con The connection to free.
	 */  
	public void freeConnection( Connection con )
	{
		log.fine("freeing connection(" + con + ")(pool=" + m_name + ", using thread=" + 
					((ConnectionTimestamp)con).getUsingConnection() + ") from thread "+ Thread.currentThread().toString());
		// search it inside the used connections collection
		boolean result = false;
		synchronized( m_object ) // Prevent concurrent access
		{  
			// The connection leaves the timeout list before the used list, so the cleanup thread
			// cannot kill a connection that is being returned.
			m_timeoutConnections.remove( con ); 
			result = usedConnections.remove( con );
      
			// check if the freeConnections doesn't have the recieved connection
			if ( !result )
			{
				result = freeConnections.contains( con );
				if ( result )
					return;
            
				// unknown connection. terminate it.
				try
				{
					con.close();
				}
				catch ( SQLException e1 )
				{
				}
            
				log.log( Level.FINE, new String( "2050603" ), "Got request to free unknown connection (" +
				 "pool=%s, using thread=%s) from thread %sn", new Object[] { m_name, ((ConnectionTimestamp)con).getUsingConnection(),
					Thread.currentThread().toString() } );				
               				
				return;
			}
         
			((ConnectionTimestamp)con).setIsAvailible( false );
         
			// update the connection time stamp
			((ConnectionTimestamp)con).setFreeTime();
          	 
			// insert again to the list of the free connections.
            log.fine("adding connection to the free list(" + con + ")(pool=" + m_name + ", using thread=" + 
					((ConnectionTimestamp)con).getUsingConnection() + ") from thread "+ Thread.currentThread().toString());
			// The connection is added to the free list before it is rolled back. If rollback
			// fails, it is taken out again and closed.
			freeConnections.add( (ConnectionTimestamp) con );
         
			// check connection state
			if ( !(((ConnectionTimestamp)con).getReadOnlyConnection())||(((ConnectionTimestamp)con).isAutoCommitChanged()) )
			{
				try
				{
					if ( !((ConnectionTimestamp)con).getAutoCommit()) 
						con.rollback(); // rollback the connection so nothing uncommited will happened
				}
				catch (Throwable t_1 )
				{
					// Try to close the bad connection. Swallow rather than let an exception bubble out.
					try
					{
						freeConnections.remove( con );
                        
						log.log( Level.SEVERE, new String( "2050604" ), "Recieved error while checking recieved connection (pool=%s, using connection=%s)",
							new Object[] { m_name, ((ConnectionTimestamp)con).getUsingConnection() }, t_1 );
                        
						con.close();
						return;
					}
					catch ( Throwable t_2 )
					{
					}
					return;
				} 
			}
			
			try
			{
				((ConnectionTimestamp)con).setReadOnlyConnection( false ); // update the read only flag in the connection
                
				// If the auto commit was changed, set it back.
				if (((ConnectionTimestamp)con).isAutoCommitChanged()) 
					con.setAutoCommit(true);
				
				// If the read only was changed, set it back.
				if (((ConnectionTimestamp)con).isReadOnlyChanged()) 
					con.setReadOnly(false);
                
				// If the isolation was changed, set it back.
				if ( ((ConnectionTimestamp)con).isIsolationChanged() && m_isolation != -1 )
				{
					con.setTransactionIsolation( m_isolation );
					((ConnectionTimestamp)con).setIsolationChanged(false);
				}
             
				// Update any change to the timeout flag
				if ( ((ConnectionTimestamp)con).hasTimeout() )
				{
					((ConnectionTimestamp)con).setHasTimeoutDefinition(false);
				}
			}
			// Exceptions while restoring the connection state are ignored.
			catch ( Exception e ){}
			((ConnectionTimestamp)con).resetFlags();
		} 
	}
   
	/**
	 * Returns the free connections list.
	 * @return The arrayList that hold the free connections.  
	 */  
	public ArrayList<ConnectionTimestamp> getFreeConnections()
	{
		// The live lists are returned, not copies. Callers that iterate them should hold the
		// pool's lock.
		return freeConnections;
	}
   
	/**
	 * Returns the used connections list.
	 * @return The arrayList that hold the used connections.  
	 */
	public ArrayList<ConnectionTimestamp> getUsedConnections()
	{
		return usedConnections;
	}
   
	/**
	 * Stops the cleaning thread and closes the pool connections.
	 * When refreshing the pool, only the free connections are closed.
	 */
	public void release(boolean refreshPoolRelease)
	{      
		synchronized( m_object )
		{
			m_removeThread = true;
         	// A refresh closes only idle connections. Used ones are still dropped from tracking,
         	// and a later freeConnection call then closes them as unknown.
         	ArrayList<ConnectionTimestamp> connections = new ArrayList<ConnectionTimestamp>(freeConnections);

            if( refreshPoolRelease == false )
                connections.addAll( usedConnections );
            
			// close the collected connections
			Iterator<ConnectionTimestamp> allConnections = connections.iterator();
			while( allConnections.hasNext() )
			{
				Connection con = allConnections.next();
				try
				{
					con.close();
				}
				catch(SQLException sqlE)
				{
					log.log( Level.SEVERE, new String( "2050606" ), "Cannot close idle connection for pool %s", new Object[] { m_name }, sqlE );
				}
			}
         
			// remove all the pool connections
			freeConnections.clear();
			usedConnections.clear();
          
            if( refreshPoolRelease == false )
                    m_timeoutConnections.clear(); // This list is kept when refreshing a pool
		}
	}
   
	/**
	 * This routine run as thread that responsible to clean idle connections.
	 */
	public void run()
	{
		int minuetsCounter = 0;
		while( true )
		{
			minuetsCounter++;
			// check for overdue connection every minute
			try
			{
				// The cleanup loop runs once a minute. An interrupt only shortens that wait.
				Thread.sleep( 60000 ); 
         	}
			catch( InterruptedException ie )
			{
			}
         
			// stop once the pool was released
			if( m_removeThread )
				return;
         
			List<ConnectionTimestamp> connections = new ArrayList<ConnectionTimestamp>();
         	
			// 1. Remove the free connections that weren't used for a while.
			if ( freeConnections.size() > m_minConn )
			{
				synchronized( m_object )
				{
					// check for overdue free connections that was not used for a while
					for( int counter = m_minConn  ; counter < freeConnections.size() ; counter++ )
					{
						ConnectionTimestamp conn = freeConnections.get( counter );
                  
						// The check uses a value below 2 from getTimeToReleaseFreeConnection as
						// the release condition.
						if ( conn.getTimeToReleaseFreeConnection() < 2 )
						{
							log.fine("removing free connection (" + conn + ") that was last used to at " +
								PsDateFormat.format( conn.getLastUsed() ) );
                  	
							// Removing at counter without decrementing skips the element that
							// shifts into that index; it is checked on the next pass.
							freeConnections.remove( counter );
							connections.add( conn );
						}
					}
				}

				// close the removed connections
				for ( int counter = 0 ; counter < connections.size() ; counter++ )
				{
					try
					{
						connections.get( counter ).close();
					}
					catch ( SQLException e )
					{
						log.log( Level.WARNING, new String( "2050605" ), "Unable to close idle free connetion", null, e );
					}
				}
			}
         
			connections.clear(); // Reuse for step 2.
         
			// 2. Remove connection that is overdue
			if ( minuetsCounter > 15 )
			{
				if ( this.usedConnections.size() > 0 )
				{
					synchronized( m_object )
					{
						// checking for overdue connections
						for( int counter = 0 ; counter < usedConnections.size() ; counter++)
						{
							ConnectionTimestamp conn = usedConnections.get( counter );
                     
							// Check if the connection is overdue
							if ( conn.isConnectionOverDue() )
							{
								// write to the log and remove it from used connections
								log.config( "2050611",
											"Closing overdue connection, used by thread: %s, last used at %s, pool: %s.",
											new Object[] { conn.getUsingConnection(), PsDateFormat.format( conn.getLastUsed() ), conn.getPoolName() } );
                     
								// As in step 1, the element after a removed one is not checked
								// until the next run.
								usedConnections.remove(counter);
                     
								if ( conn.hasTimeout() )
									m_timeoutConnections.remove( conn );
                     
								connections.add( conn );
							}
						}
					}
				}
         
				// The counter resets even when no used connections exist, keeping the 16-minute
				// cycle.
				minuetsCounter = 0;
         	
				// close the overdue used connections
				for( int counter = 0 ; counter < connections.size() ; counter++ )
				{
					try
					{
						connections.get( counter ).close();
					}
					catch(SQLException e)
					{
						// if exception occurs while closing the connection, log it
						// don't try anything else, cannot do more.
						log.config( "2050612", "Unable to close overdue connection, used by thread: %s, last used at %s.",
										new Object[] { connections.get( counter ).getUsingConnection(),
										PsDateFormat.format( connections.get( counter ).getLastUsed() ) } );
					}
				}
			}
         
			connections.clear();
			connections = null;
         
			// 3. Close connections that reached their time out.
			if ( m_timeoutConnections.size() > 0 )
			{
				synchronized(m_object)
				{
					 // close the timeout connections
					ArrayList<ConnectionTimestamp> killedConnections = new ArrayList<ConnectionTimestamp>(); 
					Iterator<ConnectionTimestamp> itor = m_timeoutConnections.iterator();
					while ( itor.hasNext() )
					{
						ConnectionTimestamp con = itor.next();
						
						// if the connection got to timeout, kill it
						if ( con.isConnectionTimeOut() )
						{
							
							log.config( "2050614",
										"The connection used by thread %s, which started at %s, reached its timeout. The connection will be killed.",
										new Object[] { con.getUsingConnection(), con.getStartTime() } );
								
							// killConnection fetches a connection from the manager while this
							// thread holds this pool's lock. If the manager hands out from this
							// same pool, the call runs getConnection on the same thread; the lock
							// is reentrant, so that thread is not blocked by it.
							killConnection(con);
							killedConnections.add(con);
						}
					}
					for (int i = 0; i < killedConnections.size(); i++) 
					{
					   ConnectionTimestamp con = killedConnections.get(i);  
					   m_timeoutConnections.remove(con); //remove from timeout list
											
					   // remove it from list of used connections
                       boolean result = false;
                       // A killed connection is removed from whichever list holds it, used first,
                       // then free.
                       result = usedConnections.remove(con);               
                       
                       // if it wasn't used, remove it from the free connections
                       if (!result)
                       {                       		
                           freeConnections.remove(con); //remove only from free list
                       }							
						
					   try
						{
							con.close();
							con = null;
						}
						catch(SQLException e)
						{
							// if exception occurs while closing the connection, log it
							// don't try anything else, cannot do more.
							log.config( "2050615", "Unable to close a killed session connection, used by thread: %s, which started at %s.",
											new Object[] { con.getUsingConnection(), con.getStartTime() } );
						}
					} 
				}
			}
		}
	}
   
	/**
	 * Returns the URL of this connection pool.
	 * @return The URL.  
	 */
	String getURL()
	{
		return( m_URL );
	}

	/**
	 * Returns the pool user.
	 * @return the user name.
	 */
	String getUser()
	{
		return ( m_user );
	}
	
    /** 
     * Kill a connection's database session.
     * @param curCon the connection whose session is killed
     * 
     */  
    public void killConnection(ConnectionTimestamp curCon)
    {
        String poolName = curCon.getPoolName();
        // The session id is passed to the stored procedure, which runs on a different connection
        // from the same pool name.
        int sessionId = curCon.getSessionId();
        
        Connection con = null;
        ConnectionManager cm= null;        
        CallableStatement stmt = null;
        
        try
        {
            cm = ConnectionManager.getInstance();
            con = cm.getConnection(poolName);
            stmt = con.prepareCall(KILL_SESSION);
            stmt.setInt(1, sessionId);
            stmt.execute();
        }
        catch( ConnectionPoolException e )
        {
            log.config( "2050615", "Unable to close kill timeout-connection, used by thread: %s. Reason: %s",
                            new Object[] { curCon.getUsingConnection(), e.getMessage() } );
        }
        catch( SQLException e )
        {
            log.config( "2050615", "Unable to close kill timeout-connection, used by thread: %s. Reason: %s",
                            new Object[] { curCon.getUsingConnection(), e.getMessage() } );
        } 
        finally
        {
            if(stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch( SQLException e )
                {
                }
            }
            // The helper connection goes back to the manager whenever the manager was obtained,
            // even if getConnection failed and con is null.
            if(cm != null)
            {
                cm.freeConnection(con);
            }
        }
    }
    
    /***
     * get pool name
     * @return the pool name
     */
    public String getName()
    {
        return m_name;
    }
    
}
