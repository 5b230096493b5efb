/*
 * Serves the source side of a table sync: recieve accepts only a SrcRequestMsgData, handleMsg sets
 * up the handler from its table configuration and passes the first queued action to handleAction,
 * which answers with the max update time, a set of rows or a row count. Each read runs in its own
 * open and commit pair on the abstract SrcDbAccessInterface methods supplied by subclasses. On
 * failure the details are logged, the transaction is cancelled, cleanup runs and the caller gets
 * an InfraException.
 */
package com.sydalia.shared.util.sync.SyncComm;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.DataProvider.DBAction;
import com.sydalia.shared.util.sync.DataProvider.DataInterface;
import com.sydalia.shared.util.sync.DataProvider.SrcAnswerMsgData;
import com.sydalia.shared.util.sync.DataProvider.SrcDbAccessInterface;
import com.sydalia.shared.util.sync.DataProvider.SrcRequestMsgData;
import com.sydalia.shared.util.sync.serialize.ComMsgServer;

import java.sql.Timestamp;
import java.util.Iterator;

public abstract class SrcMsgHandler extends ComMsgServer implements SrcDbAccessInterface
{
	private static Logger logger						=	LogService.loadLogger("com.sydalia.shared.sync"
			,null
			,"IN"
			,"INBA" 
			,null
			,null
			,false 
			,"infra.sync" );
	/**
	 * Set by initHandler at the start of every handleMsg call and read by the logging and by
	 * subclasses; as an instance field it holds the latest request's configuration.
	 */
	TableConfig tc;

	public SrcMsgHandler() 
	{
	}
	
	public Object recieve( Object data ) throws Exception
	{
		try {
			// Thrown inside the outer try but outside the inner one, so it skips the detail
			// logging and is wrapped by the outer catch.
			if ( false == ( data instanceof SrcRequestMsgData ) ) 
				throw new InfraException( null,  "Instance recieved is not recognized by the src handler" );

			try
			{
				logger.fine (  "SrcMsgHandler - request recieved " );

				return 	( handleMsg( (SrcRequestMsgData)data ) );
			}
			catch (Exception e1)
			{
				String errmsg = "error in synccom - source side";

				String alias = tc.getDstNode().getAlias();

				if (alias == null)
				{
					alias = "none";
				}

				Object [] parms = {tc.getSrcNode().getHandlerName(), 
						tc.getSrcNode().getTableName(), 
						tc.getSrcNode().getConnectionPool(), 
						tc.getDstNode().getHandlerName(), 
						tc.getDstNode().getTableName(), 
						tc.getDstNode().getConnectionPool(),
						alias,
						errmsg};

				logger.config (  "1001100" , errmsg, parms , e1);

				if(e1 instanceof InfraException)
					throw e1;
				else
					throw new InfraException(e1, "sync error");
			}
		}
		catch(Exception e) 
		{
			// Every exception, including an InfraException rethrown above, is wrapped once more
			// here.
			throw new InfraException( e, "sync error" );
		}
	}

	
	public Object handleMsg(SrcRequestMsgData msg) throws PssInternalException
	{
		try {
			initHandler(msg);

			logger.fine (  new StringBuffer("SrcMsgHandler - Handling message ").append("~SourceHandler: ")
					.append(tc.getSrcNode().getHandlerName()).append("~")
					.append("SourceTable: ").append(tc.getSrcNode().getTableName()).append("~")
					.append("SourceConnectionPool: ").append(tc.getSrcNode().getConnectionPool()).append("~")
					.append("DestinationHandler: ").append(tc.getDstNode().getHandlerName()).append("~")
					.append("DestinationTable: ").append(tc.getDstNode().getTableName()).append("~")
					.append("DestinationConnectionPool: ").append(tc.getDstNode().getConnectionPool()).append("~").toString());

			Iterator<?> dbActionIter = msg.getIterator();

			// Only the first action is handled and any further actions in the message are ignored;
			// an empty message gets a plain success answer.
			if (dbActionIter.hasNext())
			{
				DBAction dbAction = (DBAction)dbActionIter.next();

				return handleAction(dbAction);
			}
			

			logger.log(Level.FINE, "SrcMsgHandler - Returning answer ~" );
			return	new SrcAnswerMsgData( true );
		}
		catch (Exception e1)
		{
			String errmsg = "error in synccom - source side";

			// Unlike the list in recieve, this one carries no destination alias, so it has seven
			// entries instead of eight.
			Object [] parms = {tc.getSrcNode().getHandlerName(), 
					tc.getSrcNode().getTableName(), 
					tc.getSrcNode().getConnectionPool(), 
					tc.getDstNode().getHandlerName(), 
					tc.getDstNode().getTableName(), 
					tc.getDstNode().getConnectionPool(),
					errmsg};

			logger.config (  "1001100" , errmsg, parms , e1);

			try
			{
				// The rethrow below is caught by the catch after it, so cleanup runs twice on this
				// path; if cancelTransaction itself fails, its error replaces the original one.
				cancelTransaction();
				cleanup();
				if(e1 instanceof InfraException)
					throw e1;
				else
					throw new InfraException(e1, "sync error");
			}
			catch(Exception e2)
			{
				cleanup();
				if(e2 instanceof InfraException)
					throw (InfraException)e2;
				else
					throw new InfraException(e2, "sync error");
			}
		}
	}
	
	protected Object handleAction(DBAction dbAction) throws PssInternalException
	{
		
		switch ( dbAction.getAction() ) 
		{
			case 1:
				{	
					logger.fine (  "SrcMsgHandler - GET_MAX_UPDATE_TIME ~");

					openTransaction();

					Timestamp ts = getSrcMaxUpdateTime();

					commitTransaction();
					
					return ts; 
				}

			case 101:
				{
					logger.fine (  "SrcMsgHandler - GET_All_ROWS ~");

					openTransaction();

					Iterator<?> iter = getAllRows();

					commitTransaction();

					SrcAnswerMsgData samd = new SrcAnswerMsgData( tc );
					
					// Rows are copied into the answer only after commitTransaction has run, so the
					// iterator from getAllRows is read after the commit.
					while ( iter.hasNext() )
				    {
						samd.addResult( (DataInterface)iter.next() );
				    }

					return samd;
				}
			case 102:
		    {
				logger.fine( "SrcMsgHandler - GET_UPDATED_ROWS " );

				openTransaction();

				// The action's data carries the bound in its MaxUpdateTime field, which must hold
				// a Timestamp or the cast throws ClassCastException.
				Iterator<?> iter = getUpdatedRows( (Timestamp)dbAction.getdata().getFieldValue("MaxUpdateTime") );

				commitTransaction();

				SrcAnswerMsgData samd = new SrcAnswerMsgData( tc );

				while ( iter.hasNext() ) samd.addResult( (DataInterface)iter.next() );

				return samd;
		    }
			// Code 104 counts without deleted rows and 105 with them; the destination side uses
			// 208 and 207 for these counts.
			case 104:
			{	
				logger.fine (  "SrcMsgData - COUNT_ALL" );
				openTransaction();
				Integer result = countAll(false);
				commitTransaction();
				return	result;
			}
			case 105:
			{
				logger.fine (	"SrcMsgData - COUNT_ALL_INCLUDE_DELETED" );
				openTransaction();
				Integer result = countAll(true);
				commitTransaction();
				return	result;
			}
		    // Unknown action codes are answered with success and touch no data.
		    default:
		    	return	new SrcAnswerMsgData( true );
		}
	}
	
	
	
	
	protected void initHandler(SrcRequestMsgData msg) throws PssInternalException
	{
		tc = msg.getTableConfig(); 
	}


	protected void cleanHandler(SrcRequestMsgData msg) throws PssInternalException
	{
	}

}
