package com.sydalia.shared.util.harvester;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.DataProvider.DstRequestNotifyOnly;
import com.sydalia.shared.util.sync.SyncComm.DstMsgHandlerNotifyOnly;

/**
 * This call is the handler of the update request event,  and a class that will be registered under the 
 * server's update request topic. 
 * 
 * @fcp.class
 *
 */
public class LoadServersEvent extends DstMsgHandlerNotifyOnly
{
    /**
     * Never set in this class, so unless a subclass assigns it, wakeHarvester is called with null.
     */
    protected String commMsg = null;

    /**
    * @fcp.name      handleEvent
    * 
    * @fcp.param     data @type DstRequestNotifyOnly (Update request object)
    * @fcp.throws    PssInternalException
    * 
    * @fcp.desc      This method is performed upon the update request call, will 
    *                wake up the harvester in order to reread the configuration
    *                parameters.
    * @fcp.end
    */
    public void handleEvent( DstRequestNotifyOnly data )
        throws PssInternalException 
           
    {
        try
        {
            MsgHandler.wakeHarvester( this.commMsg );
        }
        catch (Exception e)
        {
            // The message is an identifier, not readable text.
            throw ( new InfraException( e, "1000934" ) );
        }
    }
}
