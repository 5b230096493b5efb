/*
 * Receives a request for the destination side of a table sync, checks that it is a
 * DstRequestMsgData, stores its table configuration in tc and passes it to the subclass's
 * handleMsg. Failures are logged with the source and destination node details read from tc and
 * reach the caller as an InfraException.
 */
package com.sydalia.shared.util.sync.SyncComm;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.DataProvider.DstRequestMsgData;
import com.sydalia.shared.util.sync.serialize.ComMsgServer;

public abstract class ComMsgRequestServer extends ComMsgServer {
    protected static final Logger logger = LogService.loadLogger( "com.sydalia.shared.sync",
		    												   null,
		    												   "IN",
		    												   "INBA",
		    												   null,
		    												   null,
		    												   false,
		    												   "infra.sync" );

    /**
     * Overwritten on every recieve call before handleMsg runs, so subclasses read the current
     * request's configuration from here.
     */
    protected TableConfig tc;


    @Override
    public Object recieve( final Object data ) throws Exception {
	try {
	    // This throw lies outside the inner try, so it skips the node-detail logging and goes
	    // straight to the outer catch.
	    if ( !( data instanceof DstRequestMsgData ) ) { throw new InfraException( null, "Instance recieved is not recognized by the dst handler" ); }
	    try {
			logger.fine( "DstMsgHandler - request recieved  \r\n" );
			DstRequestMsgData msg = ( DstRequestMsgData ) data;
			tc = msg.getTableConfig();
			return handleMsg( msg );
	    }
	    catch( final Exception e1 ) {
			String msg = "error in sync";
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
			msg };
			logger.config( "1001100", msg, parms, e1 );
			// An InfraException from handleMsg is rethrown unchanged here; any other exception is
			// wrapped.
			if ( e1 instanceof InfraException ) {
			    throw e1;
			}
			throw new InfraException( e1, "sync error" );
	    }
	}
	catch( final Exception e ) {
	    // Every exception is wrapped once more here, including one thrown by the inner catch, so
	    // the caller's InfraException may have another InfraException as its cause.
	    throw new InfraException( e, "sync error" );
	}
    }


    public abstract Object handleMsg( final DstRequestMsgData msg ) throws PssInternalException;
}
