package com.sydalia.shared.util.dbms;

import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * class to run a query as a resultset
 */
public class I3DbResultSetQuery
{
	private QueriesBuilder m_query;
	private EnhancedResultSet m_resultSet = null;
	private I3DbResultSetQueryThread m_handler = null;
	protected String m_description;

	/**
	 * run a predefined query
	 * @param xqlName name of query
	 * @param file file containing query
	 */
	public I3DbResultSetQuery(String xqlName, String file) throws PssInternalException
	{
		this(xqlName, file, (Hashtable)null,null);
	}


	/**
	 * run a predefined query
	 * @param xqlName name of query
	 * @param file file containing query
	 */
	public I3DbResultSetQuery(String xqlName, String file, List<BindVariable> bindVariables) throws PssInternalException
	{
		this(xqlName, file, (Parameters)null,bindVariables);
	}

	/**
	 * run a predefined query
	 * @param xqlName name of query
	 * @param file file containing query
	 * @param params hashtable to fill query
	 */
	public I3DbResultSetQuery(String xqlName, String file, Hashtable<String,String> params, List<BindVariable> bindVariables) throws PssInternalException
	{
		// The description is built before init so that any failure message, including one from a
		// thread, can name query, file and pool; it calls the overridable getPoolName during
		// construction.
		m_description = "query (" + xqlName +  ") from file (" + file + ") on pool (" + getPoolName() + ")"; 
		try
		{
			// Any failure while building or starting the query is rethrown as a RetrieverException
			// carrying this description.
			init(xqlName,file,params,bindVariables,null);			
		}		
		catch( Exception ex )
		{
			throw new RetrieverException("error executing "+ m_description+" error " + ex.getMessage(),ex);
		}
	}

	/**
	 * run a predefined query
	 * @param xqlName name of query
	 * @param file file containing query
	 */
	public I3DbResultSetQuery(String xqlName, String file, Parameters params, List<BindVariable> bindVariables) throws PssInternalException
	{
		this(xqlName,file,params,bindVariables,null);
	}

	/**
	 * run a predefined query
	 * @param xqlName name of query
	 * @param file file containing query
	 * @param params hashtable to fill query
	 * @param alias routing alias of focal to run local on if one local else null
	 */
	public I3DbResultSetQuery(String xqlName, String file, Parameters params, List<BindVariable> bindVariables, String alias) throws PssInternalException
	{
		// Same as the hashtable constructor, with the routing alias appended to the description
		// when one is given.
		m_description = "query (" + xqlName +  ") from file (" + file + ") on pool (" + getPoolName() + ")"; 
		if (alias != null)
		{
			m_description += " alias" + alias;
		}
		try
		{
			init(xqlName,file,params,bindVariables,alias);			
		}		
		catch( Exception ex )
		{
			throw new RetrieverException("error executing "+ m_description+" error " + ex.getMessage(),ex);
		}
	}
	
	protected String getPoolName() throws PssInternalException 
	{
    	return I3DbQuery.getPoolName();
	}	

	/**
	 * Overridden by subclasses to build a different kind of query; it is called from the
	 * constructor, so an override must not rely on subclass fields being set yet.
	 */
	protected QueriesBuilder createQueriesBuilder(String name, String file, Hashtable<String,String> params, List<BindVariable> bindVariables)  throws PssInternalException
	{
		InfraQueriesBuilder query = new InfraQueriesBuilder(getPoolName(),true);
		query.addPredefinedInfra(name,name,null,null,file,null,params,bindVariables);
		return query;
	}
		
	/**
	 * run query
	 */
	private void init(String xqlName, String file, Parameters params, List<BindVariable> bindVariables, String alias) throws PssInternalException 
	{
		// A null Parameters passes a null hashtable down rather than an empty one.
		Hashtable<String,String> paramsOldFormat = null;
		if( params!=null)
		    paramsOldFormat = params.getJre14Parameters();
		init(xqlName,file,paramsOldFormat,bindVariables,alias);
	}

	private void init(String xqlName, String file, Hashtable<String,String> params, List<BindVariable> bindVariables, String alias) throws PssInternalException 
	{
		m_query = createQueriesBuilder(xqlName,file,params,bindVariables);

		// Local runs read the result set directly on this thread; otherwise rows are streamed by a
		// separate thread and handed over one at a time.
		if( I3DbQuery.isRunLocal(getPoolName() ) )
		{
			ResultSet resultSet = m_query.executeQueryInFocalNoParse();

			m_resultSet = new EnhancedResultSet( resultSet );
		}
		else
		{
			m_handler = new I3DbResultSetQueryThread(m_query,getPoolName(), alias);
			// The thread is named after the description so it can be recognised in thread dumps.
			Thread thread = new Thread(m_handler,m_description);
			thread.start();
		}
	}
	
	/**
   	 * @return hashtable containing next row or null if done
   	 */
  	public HashMap<String,String> getNext() throws RetrieverException
  	{
   		// Exactly one of m_handler or m_resultSet is set by init, so this branch decides the row
   		// source.
   		if( m_handler!=null)
   		{
		 	try
		 	{
		 		// Any Throwable from the streaming thread, including errors, is wrapped so callers
		 		// only see RetrieverException.
		 		return m_handler.getNext();
		 	}
		 	catch(Throwable ex)
		 	{
		 		throw new RetrieverException( "error from "+m_description, ex);
		 	}
   		}
   		else
   		{
   			return m_resultSet.getNext();
   		}
     }
  	
	/**
	 * Wraps getNext; a null row (end of data) is passed to produceFromJre14 as is.
	 */
	public Parameters getNextRow() throws PssInternalException
	{
	    return Parameters.produceFromJre14(getNext());
	}

	/**
	 * free query
	 */
	public void free() throws PssInternalException
	{
		if (m_handler != null)
		{
			m_handler.free();
		}
		if( m_query!=null)
			m_query.freeQueryResultSet();
	}
}
