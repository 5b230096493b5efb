/*
 * Runnable that starts an upload round through a new UploadManager and logs any exception as a
 * warning instead of letting run fail.
 */
package com.sydalia.infra.eventviewer;

public class EventsHarvester implements Runnable
{
    public EventsHarvester()
    {
    }

    public void run()
    {
        try
        {
            UploadManager manager = new UploadManager();
            manager.loadAll();
        }
        catch( Exception e )
        {
           EventsLogger.getLogger().warning( "-1" , e );
        }
    }
}
