package com.sydalia.shared.util.harvester;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;

/**
* The MsgHandler object is registered under the server's update request topic. Each server has 
* a different identification 'stamp' - which is of course the 'commMsg'. 
* Based on this data, the MsgHandler class will map each of the event queues by this ID, so that it 
* will be able to have an event queue per harvester (according to the ID). 
* This was the need, due to the fact that an update request, must have only the relevant thread answer 
* it and not all the harvesters.
* 
*/

public final class MsgHandler 
{
    // Members
    //---------
    private static HashMap msgQueuesHash = new HashMap();

    

    // Construction
    //-------------

    /** the constructor of the class is private, becuase all of the class 
        functionality is implemented by static methods.
        This constructor will not be called from any class.
    */
    private MsgHandler () { }    



    // Public Methods
    //---------------
    /**
    * Map the harvester thread beloging to the server, according to the ID
    * so that queued events will be performed only on the harvester that 
    * they need.
    *
    * @fcp.name registerMsgQueue
    *
    * @fcp.param commMsg @type String (a unique string identifier of the harvester)
    * @fcp.param queue @type LinkedQueue (the linked queue 'matched' to the thread (more than 
    *                                     once matched)
    * @fcp.throws PssInternalException
    *
    * @fcp.desc registers the server with its event queue. multiple calls can be made for the same 'id'
    * @fcp.end
    */
    public static void registerMsgQueue( String commMsg, LinkedQueue queue )
        throws PssInternalException
    {
        try
        {
            // Several queues may be listed under one id, and each of them is woken.
            ArrayList list = (ArrayList) msgQueuesHash.get( commMsg );
            if ( list == null )
            {
                list = new ArrayList();
                msgQueuesHash.put( commMsg, list );
            }
            
            list.add( queue );
        }
        catch ( Exception e )
        {
            throw new InfraException( e, "Unable to register new file transfer process for message: " + commMsg );
        }
    } 



    /**
    * @fcp.name      wakeHarvester
    * 
    * @fcp.param     commMsg @type String (the unique stamp ID that the server has)
    * @fcp.throws    Exception
    * 
    * @fcp.desc      This function is used to perform an event for the harvester by putting the commMsg
    *                into each linked queue registered for it
    * @fcp.end
    */
    public static void wakeHarvester( String commMsg )
        throws Exception
    {
        try
        {       
            ArrayList queueArray = (ArrayList) msgQueuesHash.get( commMsg );    
            // An id that was never registered yields a null list, whose NullPointerException
            // surfaces as an InfraException.
            for ( int i = 0; i < queueArray.size(); i++)
            {
                ((LinkedQueue) queueArray.get(i)).put( commMsg );
            }
        }
        catch ( Exception e )
        {
            throw new InfraException( e, "Unable to wake up file transfer process for message: " + commMsg);
        }
    }
}
