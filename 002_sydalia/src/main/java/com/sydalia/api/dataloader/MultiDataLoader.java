/*
 * Runs several DataLoaders on one thread. init builds one from each "dataloader" entry, uses the
 * integer average of their cycle periods as its own sleep, and sets each loader's period to 0 so
 * the loaders' own sleeps become Thread.sleep(0). run calls runCycle(false) on each loader in
 * turn, then sleeps unless some loader's input manager has more input. Startup and final topics
 * are handled by the first loader only.
 */
package com.sydalia.api.dataloader;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.service.ServiceTask;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.ArrayList;
import java.util.Iterator;

public class MultiDataLoader implements ServiceTask 
{
    protected static final String DATA_LOADER = "dataloader";
    
	protected volatile boolean running = true;
    protected ArrayList<DataLoader> dataloaders = new ArrayList<DataLoader>();
    protected long cyclePeriod;
    
    public void init(Conf conf) throws Exception 
    {
        Iterator<Conf> iterator = conf.getConfs(DATA_LOADER);
        DataLoader currDataLoader;
        int sleepPeriod = 0;
        
        while (iterator.hasNext()) 
        {
            currDataLoader = (DataLoader)InstanceFactory.newInstance(iterator.next());
            dataloaders.add(currDataLoader);
            sleepPeriod += currDataLoader.cyclePeriod;
        }
        
        int size = dataloaders.size();
        // Sleep for the average cycle period; the loaders themselves no longer sleep
        cyclePeriod = sleepPeriod / size;
        
        for (int i = 0; i < size; i++)
        {
            dataloaders.get(i).cyclePeriod = 0;
        }
    }

    protected void prepareRunning()
    {
        // Only the first loader sends the startup reload and maintenance topics; get(0) throws if
        // the list is empty.
        dataloaders.get(0).prepareRunning();
    }
    
    protected void finalizeRunning()
    {
        dataloaders.get(0).finalizeRunning();
    }
    
	public void run() 
    {
        prepareRunning();
        
		while (running) 
        {
            int size = dataloaders.size();
            
            for (int i = 0; i < size; i++)
            {
                // false makes each loader run its input manager once per round, so no loader holds
                // the thread while others wait.
                dataloaders.get(i).runCycle(false);
            }
			try 
            {
				if (running && shouldSleep()) 
                {
					Thread.sleep(cyclePeriod);
				}
			} 
            catch (InterruptedException e) 
            { }
		}
        
        finalizeRunning();
	}
    
    protected boolean shouldSleep() 
    {
        int size = dataloaders.size();
        boolean res = true;
        
        // Stops at the first loader that still has input, so the shared sleep is skipped whenever
        // any loader has more work.
        for (int i = 0; res && i < size; i++)
        {
            res = !dataloaders.get(i).inputMgr.hasMore();
        }
        
        return res;
    }

	public void shutdown() throws Exception 
    {
        int size = dataloaders.size();
        DataLoader currDataLoader;
		// Every loader is shut down before this loop's running flag is cleared, so if a loader
		// throws, running stays true.
		for (int i = 0; i < size; i++)
        {
            currDataLoader = dataloaders.get(i);
            currDataLoader.shutdown();
        }
		running = false;
	}
}
