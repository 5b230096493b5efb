package com.sydalia.shared.util.dbms;

import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.retriever.RetrieverRowsetsStreamInterface;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.MutexObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * class to call getNext on result set async
 */
public class I3DbResultSetQueryThread implements Runnable, RetrieverRowsetsStreamInterface
{
	private QueriesBuilder m_query;
	private Exception m_startStack;
	private Throwable m_exception;
	
	private HashMap<String,String> m_columns;
	private MutexObject m_rowWaiting;
	private MutexObject m_rowRead;
	private boolean m_free  = false;
	private boolean m_checkedErrorsOnce = false;
	private String m_poolName;
	private String m_alias;
	
	/**
	 * create special thread that streams the query rows
	 * @param query query to retrieve rows from
	 */
	public I3DbResultSetQueryThread(QueriesBuilder query, String poolName, String alias)
	{
		m_query=query;
		m_alias=alias;
		m_exception = null;
		
		m_rowWaiting = new MutexObject();
		m_rowRead = new MutexObject();
		// Starts set so the first setNextRow does not wait for a read that never happened.
		m_rowRead.set();
		
		m_poolName = poolName;
		// Captured on the creating thread so errors raised in the worker can report where the
		// query was started.
		m_startStack = new Exception("original stack");
	}

 	/**
   	 * run until thread is free
   	 */
  	public void run()
  	{
		try
		{
			// An alias routes the request to that focal; the "main" pool is routed to "/main";
			// otherwise the default route is used.
			if (m_alias != null)
			{
				ClientRequestor req = new ClientRequestor("pw-data-retrieve",m_alias);
				m_query.sendRequestToFocalStream(this,req);
			}
			else if( m_poolName.equals("main"))
			{
				ClientRequestor req = new ClientRequestor("pw-data-retrieve","/main");
				m_query.sendRequestToFocalStream(this,req);
			}
			else
			{
				m_query.sendRequestToFocalStream(this);
			}
			// After free the reader no longer waits, so no final signal is sent.
			if( m_free )
				return; // dont signal anymore because waiting thread is gone (not waiting anymore)
			// Waits until the reader has consumed the last row, then signals end of data with
			// m_columns still null, which getNext returns as null.
			m_rowRead.waitForSet(); // we are last row
			m_rowWaiting.set(); // let waiting main thread know that we are done.
		}
		catch (Throwable ex)
		{
			// the exception gets thrown again from main thread
			String originalStack = PssInternalException.getMessageStackTrace(m_startStack, true);
			// The error is stored for the reader to rethrow, and m_rowWaiting is set so a reader
			// blocked in checkAndWait wakes up.
			m_exception = new InfraException(ex, originalStack);
			m_rowWaiting.set();
		}
  	}

	public void setRowsetInfo( int rowsetOrdinal, boolean m_isFirst )
	{
	}

	public void setNextRowset( String rowsetId )
	{
	}

	/**
	 * Called on the streaming thread for each row; it blocks until the previous row was read, so
	 * at most one row is held.
	 */
	public void setNextRow( HashMap row, int rowOrdinal, boolean m_isFirst ) throws Exception
	{
	  if( m_free )
	    return ; //if free no need to wait (we are last row)
	  
	  m_rowRead.waitForSet(); // wait for main thread to read from last row
	  
	  if( m_free ) //free might have been set while main thread was reading.
	    return ; //if free no need to wait (we are last row)
	  
	  // A fresh map is copied each time because the reader keeps the previous one; keys and values
	  // are cast to String.
	  m_columns = new HashMap<String,String>();
	  Iterator itor = row.keySet().iterator();
	  while( itor.hasNext() )
	  {
	  	String name = (String)itor.next();
	  	String value = (String)row.get(name);
	  	m_columns.put(name,value);
	  }
	  m_rowWaiting.set();  // multithreading here == need to let main thread know that we have set the columns
	}
	
	/**
	 * A zero return code means success; anything else aborts the stream and reaches the reader
	 * through m_exception.
	 */
	public void setErrorBlock( int errorReturnCode, String description, int externalReturnCode, String externalDescription ) throws Exception
	{
		if( errorReturnCode == 0 )
			return ;
		
		throw new RetrieverException("error  ("+errorReturnCode+":"+description+") external ("+externalReturnCode+":"+externalDescription+")" );
 	}

	/**
   	 * @return hashtable containing next row or null if done
   	 */
  	public HashMap<String,String> getNext() throws Throwable
  	{
		checkAndWait();
  		if( m_free )
  			return null;
  		
   		// Clearing m_columns before setting m_rowRead means the end of data signal in run is seen
   		// as a null row.
   		HashMap<String,String> retval = m_columns;
   		m_columns = null;
   		m_rowRead.set();
   		return retval;
     }
  	
  	private void checkAndWait() throws RetrieverException
  	{
  		// Marks that errors were already checked, so free does not wait for a row a second time.
  		m_checkedErrorsOnce = true; // for giving better stack trace in runtime exceptions
  		// if error occurred during query 
  		if( m_exception!=null )
  			throw new RetrieverException("error in query thread",m_exception);
  		// m_exception is checked before and after the wait: before to avoid blocking on a failed
  		// thread, after for a failure that arrived while waiting.
  		m_rowWaiting.waitForSet(); // make sure that thread has set columns

   		// if error occured while reading a row (rare)
  		if( m_exception!=null )
  			throw new RetrieverException("error in query thread waiting for row",m_exception);
  	}
  	
  	/**
  	 * If no row was ever read, free first waits for the first row or an error so that a connection
  	 * failure surfaces here.
  	 */
  	public void free() throws PssInternalException
  	{
  		if( !m_checkedErrorsOnce )
  			checkAndWait();

  		m_free=true;
 			// Releases a streaming thread blocked in setNextRow or run; it then sees m_free and
 			// stops.
 			m_rowRead.set(); // let async thread free
  	}
}
