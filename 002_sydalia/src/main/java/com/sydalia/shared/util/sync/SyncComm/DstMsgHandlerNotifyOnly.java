/*
 * Destination handler that ignores the request's action list: it builds a DstRequestNotifyOnly
 * from the table configuration set by recieve, passes it to the subclass's handleEvent and answers
 * with success.
 */
package com.sydalia.shared.util.sync.SyncComm;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.DataProvider.DstAnswerMsgData;
import com.sydalia.shared.util.sync.DataProvider.DstRequestMsgData;
import com.sydalia.shared.util.sync.DataProvider.DstRequestNotifyOnly;

public abstract class DstMsgHandlerNotifyOnly extends ComMsgRequestServer {
    @Override
    public Object handleMsg( final DstRequestMsgData msg ) throws PssInternalException {
	DstRequestNotifyOnly data = new DstRequestNotifyOnly( tc );
	handleEvent( data );
	return new DstAnswerMsgData( true );
    }


    public abstract void handleEvent( DstRequestNotifyOnly data ) throws PssInternalException;
}
