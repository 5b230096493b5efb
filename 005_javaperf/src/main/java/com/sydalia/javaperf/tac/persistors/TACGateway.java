package com.sydalia.javaperf.tac.persistors;

import com.sydalia.javaperf.tac.TACEvent;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.tac.interfaces.ITACGateway;
import com.sydalia.javaperf.tac.interfaces.ITACPersistor;
import com.sydalia.javaperf.tac.persistors.timers.DebugLoggingTimerTask;
import com.sydalia.javaperf.tac.persistors.timers.FileRollerTimerTask;
import com.sydalia.javaperf.tac.persistors.timers.PersistorCreateTimerTask;
import com.sydalia.javaperf.tac.util.I3Timer;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>
 * Acts as middle man between the inbound thread and the TACPersistors.
 * Inbound events are queued and persisted on a separate daemon thread.
 * </p>
 * 
 */
public class TACGateway implements ITACGateway {
	
	
	private final static String TAC_THREAD_NAME = "SmartLink-Timers";
	
	/**
	 * Shared between the worker thread and the timer tasks; every access below locks on this list
	 * itself.
	 */
	private ArrayList tacPersistors=new ArrayList();
	private EventQueue queue = new EventQueue();
    private I3Timer tacIntervalTimer;
	private TACThread thread = null;

	private Trace trace;
    
    
    //timer tasks, kept so they can be cancelled when TAC is disabled
    PersistorCreateTimerTask create = null;
    DebugLoggingTimerTask log = null;
    FileRollerTimerTask roller = null;

    boolean tacEnabled = false;
    
	public TACGateway(){
	    trace = Trace.getInstance(TACGateway.class);
        tacIntervalTimer = new I3Timer();
        tacIntervalTimer.setThreadName(TAC_THREAD_NAME);
        tacIntervalTimer.setTimerEarlyAndLateChecksEnabled(true);
	}
	

	@Override
    public void addPersistors(ITACPersistor[] persistors){
	    if(persistors!=null && persistors.length>0){
    		synchronized(tacPersistors){
    			for (int i = 0; i < persistors.length; i++) {
    				ITACPersistor persistor = persistors[i];
    				tacPersistors.add(persistor);
    			}
    		}
	    }
	}

	@Override
    public boolean hasPersistors(){
		synchronized(tacPersistors){
			return !tacPersistors.isEmpty();
		}
	}

	@Override
    public void clearPersistors() {
		synchronized(tacPersistors){
			// Walks backwards so that removing the current element does not shift an element that
			// is still to be visited.
			for ( int i = tacPersistors.size()-1; i >= 0; i--) {	
				ITACPersistor persistor =(ITACPersistor) tacPersistors.get(i);
				persistor.setClosed(true);
				persistor.tagData();
				tacPersistors.remove(persistor);
			}			
			tacPersistors.trimToSize();
		}
	}

	@Override
    public void markClosedPersistorsReadyForHarvest(){
		synchronized(tacPersistors){
		    long now = I3CommonTime.getTime();
			for ( int i = tacPersistors.size()-1; i >= 0; i--) {
				ITACPersistor persistor =(ITACPersistor) tacPersistors.get(i);
				// checkAge runs before isClosed so that a persistor whose window has just expired
				// is closed, tagged and removed in the same pass.
				persistor.checkAge(now);
				if(persistor.isClosed()){
                    persistor.tagData();
					tacPersistors.remove(persistor);
				}
			}			
			tacPersistors.trimToSize();
		}
	}

	@Override
    public void serialize(Object event) {		
		// instanceof is already false for null, so null events and non-TACEvent objects are both
		// dropped.
		if( event!=null && event instanceof TACEvent){
			//we want to serialize the event on a separate thread then the one that has called this gateway
			queue.add((TACEvent)event);
			// add() is a synchronized method of EventQueue, so it locks the same monitor the
			// worker waits on; notify must be called while holding that monitor.
			synchronized (queue) {
				queue.notify();
			}			
		}
	}
	
	@Override
    public void enableTAC() {
        // Repeated enable calls do nothing while TAC is already on, so only one worker thread and
        // one set of timers exist.
        if(!tacEnabled){
            tacEnabled = true;
	        populateConfig();
            createTimers();
            
	        thread = new TACThread();
	        thread.setDaemon(true);
	        thread.start();
        }
    }
	
	@Override
    public void disableTAC() {
	    if(tacEnabled){
    	    tacEnabled = false;
    	    cancelTimers();
    		// The flag is written before the synchronized notify below, so the worker sees it when
    		// it re-checks under the queue lock and leaves its wait loop.
    		thread.setRunning(false);
    	    
    	    //clear out the queue and wake the worker thread so it can exit
    	    synchronized (queue) {
                queue.clear();
                queue.notify();
            }
    	    clearPersistors();
	    }	
	}
	
	private void createTimers(){
	    //setup persistor creation
	    create = new PersistorCreateTimerTask(this);
	    create.createPersistorsImmediately();
        tacIntervalTimer.scheduleAtFixedRate(create, 
                create.getInitialSleepTime(),
                create.getWakeupInterval());
        
        //setup the debugging timer
        log = new DebugLoggingTimerTask(this);
        tacIntervalTimer.scheduleAtFixedRate(log, 
                log.getInitialSleepTime(),
                log.getWakeupInterval());
        
        //setup the roller timer
        roller = new FileRollerTimerTask(this);
        tacIntervalTimer.scheduleAtFixedRate(roller, 
                roller.getInitialSleepTime(),
                roller.getWakeupInterval());
	}
	
	
	/**
	 * Cancels the timer tasks.
	 */
	private void cancelTimers(){
	    // Relies on createTimers having run; disableTAC only reaches this while tacEnabled is
	    // true.
	    create.cancel();
	    log.cancel();
	    roller.cancel();
	    
	    //allow gc to clean out
	    create=null;
	    log=null;
	    roller=null;
	}
	
	/**
	 * This is the main routine for this class.  It is responsible for serializing the inbound event
	 * to all the persistors managed by this class.
	 * 
	 * <p>
	 * If no open persistor accepted the event then new persistors are created immediately.
	 * </p> 
	 * 
	 * @param tacEvent the event that is set to be serialized
	 */
	private void persistEvent(Object tacEvent){
		
		if(null!=tacEvent){
			boolean matchedOnePersistor = serializeToOpenPersistors(tacEvent);
			
			// The persistor list is refilled here and this event is then offered to the open
			// persistors again.
			if(! matchedOnePersistor){
				//There was no match, this means that we have not created a persistor for the system time.
				//Let's call the CREATE action, this will add the persistor to the list
				PersistorCreateTimerTask create = new PersistorCreateTimerTask(this);
				create.createPersistorsImmediately();
				serializeToOpenPersistors(tacEvent);
			}

		}
	}
	
	/**
	 * Offers the event to every open persistor; returns true if one of them accepted it.
	 */
	private boolean serializeToOpenPersistors(Object tacEvent){
		boolean matchedOnePersistor = false;
		synchronized(tacPersistors){
			for (Iterator persistorIter = tacPersistors.iterator(); persistorIter.hasNext();) {
				
				ITACPersistor persistor = (ITACPersistor) persistorIter.next();
				
				if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
					trace.log(TraceLevel.VERBOSE, "persistEvent:  calling serialize on " + persistor);
				}

				//if not close yet then we want to serialize the event and update our boolean
				//otherwise we don't want to call the persistor since it is closed
				if(! persistor.isClosed() ) {
					// serialize is called before the OR so every open persistor receives the
					// event, even after one has already accepted it.
					matchedOnePersistor = persistor.serialize(tacEvent) || matchedOnePersistor;
				}
				else{
					if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
						trace.log(TraceLevel.VERBOSE, "    persistEvent:  that persistor was closed" );
					}
				}
			}
		}
		return matchedOnePersistor;
	}
	
	private void populateConfig(){
		//Read our properties from the Configuration Manager
		ConfigurationManager configManager = ConfigurationManager.getInstance();
		PersistorConfig config = PersistorConfig.getInstance();
		
		config.setDataDir( configManager.getTacDataDirectory() );
		config.setJvmId( configManager.getJvmId() );
		if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
			trace.log(TraceLevel.VERBOSE, "setting Config's TacDataDirectory to : " + configManager.getTacDataDirectory());
			trace.log(TraceLevel.VERBOSE, "setting Config's jvmID to : " + configManager.getJvmId() );
			
		}
		config.setDataSize( configManager.getMaxDataFiles() );
	}

	/**
	 * Worker thread that drains the queue and persists the events
	 *
	 */
	class TACThread extends Thread{
		boolean isRunning = true;
		
		@Override
		public void run() {
			try{
				mainLoop();
			}
			finally{
				if(tacEnabled){
					trace.log(TraceLevel.WARNING, "Exiting the TACThread!  This is bad!");
				}
				else if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
					trace.log(TraceLevel.DEBUG, "Exiting the TACThread, as part of disabling TAC" );
				}
				//clear out queue..we are not going to persist
				synchronized(queue){
					queue.clear();
				}
				
			}
			    
			
		}
			
		private void mainLoop(){
	        while ( isRunning ) {
	            try {
	                //the tac dump will be put here momentarily
	                TACEvent[] newEvents=null;                
	                int currentSize = 0;
	                synchronized (queue) {
	                    // The loop guards against spurious wakeups and exits on a stop request
	                    // even when the queue is empty.
	                    while(queue.isEmpty() && isRunning){
	                        queue.wait();
	                    }
	                    
	                    //the queue is only empty here once the thread has been stopped
	                    if(queue.isEmpty()){
	                        return;
	                    }
	                    
	                    currentSize = queue.size;
	                    // The events are drained while the lock is held, so serialize() calls
	                    // block until the copy is taken; persisting then happens outside the lock.
	                    newEvents = queue.dumpEvents();
	                }
	                
	                if (newEvents != null) {
	                    for ( int i = 0; i < newEvents.length; i++) {
	                        if (newEvents[i] != null) {
	                            try {
	                                persistEvent(newEvents[i]);
	                            }
	                            catch (RuntimeException e) {
	                                trace.log(TraceLevel.ERROR,"An error occured while persisting the events in the TACThread", e);
	                            }
	                        }
	                    }
	                }
	            } 
	            catch (InterruptedException e) {
	                trace.log(TraceLevel.ERROR,"An error occured while persisting the events in the TACThread", e);
	            }
	          
	        }
		        
		}

		public boolean isRunning() {
			return isRunning;
		}


		public void setRunning(boolean isRunning) {
			this.isRunning = isRunning;
		}
				
	}
	
	class EventQueue{	
        private TACEvent[] queue;
        private int size;
        
        public EventQueue(){
    		queue = new TACEvent[128];
    		size = 0;
        }
		
        /**
         * Each getMin takes slot 1 and moves the last element to slot 1. For stored events a, b, c
         * the result is a, c, b.
         */
        public TACEvent[] dumpEvents(){
        	TACEvent[] currentEvents = new TACEvent[size];
        	for ( int i = 0; i < currentEvents.length; i++) {
	        	currentEvents[i] = getMin();
	        }
        	
        	return currentEvents;
        }
        
        boolean isEmpty(){
        	return size == 0;
        }
        
        TACEvent getMin(){
        	TACEvent event = queue[1];
        	removeMin();
        	return event;
        }
        
        synchronized void add(TACEvent event){
    		// Slot 0 is never used, so the initial 128 slots hold 127 events. The array doubles
    		// when size reaches its length, e.g. 128 to 256.
    		if (++size == queue.length){
                TACEvent[] newQueue = new TACEvent[2*queue.length];
                System.arraycopy(queue,0,newQueue,0,size);
                queue = newQueue;
            }
            // Store element at the end; index 0 is unused
            queue[size] = event;
        }
        
        //empties the queue
        void clear(){
            // Slots are nulled so the dropped events can be collected; slot 0 is never filled.
            for ( int i = 1; i <= size; i++) 
                queue[i] = null;
            size = 0;
        }
        
        void removeMin() {
            queue[1] = queue[size]; // Move last element to top
            // Post-decrement: the old last slot is cleared and then size shrinks. With one
            // element, slot 1 is cleared and size becomes 0.
            queue[size--] = null;   // Allow gc to cleanup
        }
	}
}
