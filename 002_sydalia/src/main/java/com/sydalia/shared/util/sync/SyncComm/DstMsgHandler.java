/*
 * Runs the list of database actions in a destination request inside one transaction, through the
 * abstract DstDbAccessInterface methods that subclasses supply. Writes (insert, update, delete,
 * delete-all) accumulate and are committed together after the loop, while a read (max update time
 * or a count) commits and returns its value at once, ending the message. On failure the
 * transaction is cancelled, cleanup runs and the error leaves as an InfraException.
 */
package com.sydalia.shared.util.sync.SyncComm;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.DataProvider.DBAction;
import com.sydalia.shared.util.sync.DataProvider.DstAnswerMsgData;
import com.sydalia.shared.util.sync.DataProvider.DstDbAccessInterface;
import com.sydalia.shared.util.sync.DataProvider.DstRequestMsgData;

import java.sql.Timestamp;

public abstract class DstMsgHandler extends ComMsgRequestServer implements DstDbAccessInterface {
    @Override
    public Object handleMsg( final DstRequestMsgData msg ) throws PssInternalException {
	try {
	    // Must run before openTransaction, because DstJDBCMsgHandler builds here the delegate that
	    // openTransaction uses.
	    initHandler( msg );
	    logger.fine( new StringBuffer( "SrcMsgHandler - Handling message " ).append( "~SourceHandler: " )
		     .append( tc.getSrcNode().getHandlerName() ).append( "~" ).append( "SourceTable: " )
		     .append( tc.getSrcNode().getTableName() ).append( "~" ).append( "SourceConnectionPool: " )
		     .append( tc.getSrcNode().getConnectionPool() ).append( "~" ).append( "DestinationHandler: " )
		     .append( tc.getDstNode().getHandlerName() ).append( "~" ).append( "DestinationTable: " )
		     .append( tc.getDstNode().getTableName() ).append( "~" ).append( "DestinationConnectionPool: " )
		     .append( tc.getDstNode().getConnectionPool() ).append( "~" ).toString() );
	    openTransaction();
	    // Action codes not listed below pass through the switch with no effect, and actions after
	    // a read code are never reached because those cases return.
	    for ( final DBAction dbAcrion : msg.getList() ) {
		switch ( dbAcrion.getAction() )
		{
		case 1: {
		    logger.fine( "DstMsgHandler - GET_MAX_UPDATE_TIME" );
		    Timestamp ts = getDstMaxUpdateTime();
		    // Example: codes 203, 1, 204 insert the row, commit the insert together with the read,
		    // and return the timestamp; the 204 update never runs.
		    commitTransaction();
		    return ts;
		}
		case 203: {
		    logger.fine( "DstMsgHandler - INSERT" );
		    insert( dbAcrion.getdata() );
		}
		break;
		case 204: {
		    logger.fine( "DstMsgHandler - UPDATE" );
		    update( dbAcrion.getdata() );
		}
		break;
		case 205: {
		    logger.fine( "DstMsgHandler - DELETE " );
		    delete( dbAcrion.getdata() );
		}
		break;
		case 206: {
		    logger.fine( "DstMsgHandler - DELETE_ALL" );
		    deleteAll( );
		}
		break;
		// Code 207 counts including deleted rows and 208 excludes them; SrcMsgHandler uses 105 and
		// 104 for the same two counts.
		case 207: {
		    logger.fine( "DstMsgHandler - COUNT_ALL_INCLUDE_DELETED" );
		    Integer result = countAll( true );
		    commitTransaction();
		    return result;
		}
		case 208: {
		    logger.fine( "DstMsgHandler - COUNT_ALL" );
		    Integer result = countAll( false ); 
		    commitTransaction();
		    return result;
		}
	    
		}
		
	    }
	    commitTransaction();
	    logger.fine( "DstMsgHandler - Returning answer" );
		return new DstAnswerMsgData(true );
	}
	catch( final Exception e1 ) {
	    String errmsg = "error in sync";
	    String alias = tc.getDstNode().getAlias();
	    if ( alias == null ) {
		alias = "none";
	    }
	    Object[] parms = new Object[]{
	    tc.getSrcNode().getHandlerName(),
	    tc.getSrcNode().getTableName(),
	    tc.getSrcNode().getConnectionPool(),
	    tc.getDstNode().getHandlerName(),
	    tc.getDstNode().getTableName(),
	    tc.getDstNode().getConnectionPool(),
	    alias,
	    errmsg };
	    logger.config( "1001100", errmsg, parms, e1 );
	    try {
		// The rethrow below sits inside this try, so it is caught by the next catch and cleanup
		// runs a second time before the exception leaves.
		cancelTransaction();
		cleanup();
		if ( e1 instanceof InfraException ) {
		    throw e1;
		}
		throw new InfraException( e1, "sync error" );
	    }
	    catch( final Exception e2 ) {
		cleanup();
		if ( e2 instanceof InfraException ) { throw ( InfraException ) e2; }
		throw new InfraException( e2, "sync error" );
	    }
	}
    }


    // by default count all is not supported.
    @Override
    public Integer countAll( final boolean includeDeleted ) throws PssInternalException {
	return new Integer( -1 );
    }


    protected void initHandler( final DstRequestMsgData msg ) throws PssInternalException {}


    protected void cleanHandler( final DstRequestMsgData msg ) throws PssInternalException {}
}
