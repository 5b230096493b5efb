package com.sydalia.insight.shared.stc;

import com.sydalia.insight.shared.tacInfra.TacBase64;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * SmartlinkSummary - works on two kinds of records - DNJE (DSA) and Web (WW).
 * Summarizes the records of a time slice and saves the summarized data.
 */
public class SmartlinkSummaryOnline extends SmartlinkSummary
{
    Collection    topNList    = new LinkedList();               // Collection that contain all top records.
    public boolean isGotTopN    = false;                        // True after first top records added to topN

    boolean tsRelativeTime = true;

    //Statistics and Statuses
    long statNumAddRecords         = 0;                            // Statistics : Number of records that were added.
    long statNumSavedRecords       = 0;                            // Statistics : Number of records that were saved in current ts summary.
    long statNumTopN               = 0;                            // Statistics : Number of records that were in TOP-N list in current finish ts process.
    long statNumAddedTopN          = 0;                            // Statistics : Number of records that were in TOP-N list got so far.

    // Top n filtering parameters
	int exVsAvgTimeWeight;
	int SLAweight;
    int TopRootActions;
    int TopNonRootActions;
    double FilterActivePercent;    
    
    // used to add filtered texts to the text dictionary
    SmartLinkTopNNormalizationInterface topNNormalizationManager = null;
    
    // Associates prev timeslice WC (completed) actions with their original time slice
    HashMap prevTimeSliceWCActions = new HashMap();
    
	
    /**
    * Constructor
    *
    * @param techId   - Technology id that will be used in DSA and STS file names.
    * @param instanceId    - InstanceId that will be used in DNA and STS file names.
    * @param ts    - Time slice start time in linux time.
    * @param path - Path for STS, DSA data.
    */
   public SmartlinkSummaryOnline(String techId, String instanceId, long ts, String path, SmartlinkLoggerInterface aLogger, int aCss) {  // Constructor
       this(techId, instanceId, ts, path, true, aLogger, aCss);
    }  
   
    public SmartlinkSummaryOnline(String techId, String instanceId, long ts, String path, boolean  tsRelativeTime, SmartlinkLoggerInterface aLogger, int aCss) { // Constructor
    	super(techId, instanceId, ts, path, aLogger, Integer.toString(aCss));
    	this.tsRelativeTime = tsRelativeTime;     	
    	StcDebugMode = CheckStcDebug();    	
    }

    public SmartlinkSummaryOnline(String techId, String instanceId, String path, SmartlinkLoggerInterface aLogger, int aCss) {  // Constructor
        this(techId, instanceId, path, true, aLogger, aCss);
     }  
 
     public SmartlinkSummaryOnline(String techId, String instanceId, String path, SmartlinkLoggerInterface aLogger, SmartLinkTopNNormalizationInterface topNNormalizationManager, int aCss) {  // Constructor
         this(techId, instanceId, path, true, aLogger, aCss);
         this.topNNormalizationManager = topNNormalizationManager;
      }  
    
     public SmartlinkSummaryOnline(String techId, String instanceId, String path, boolean  tsRelativeTime, SmartlinkLoggerInterface aLogger, int aCss) { // Constructor
 	    	super(techId, instanceId, path, aLogger, Integer.toString(aCss));
 	    	this.tsRelativeTime = tsRelativeTime;
 	    	
 	    	StcDebugMode = CheckStcDebug();
     }
 
     
    /**
    * This Function get WebRecord and add it to the counter list.
    *
    * @param   record - Web record to add to existing entry
    */
    public void addRecord (SmartlinkSummaryWebRecord record)
    {
    	if (!isSummaryActivated) return;    			
        statNumAddRecords++;

        String incomingFullColoring=RemoveSeqFromColor(record.getIncomingColoring());
        String currentFullActivityAddition=RemoveSeqFromColor(record.getCurrentActivityAddition());
        String fullColoring = incomingFullColoring + currentFullActivityAddition;
        // Start, original start and end are made relative to the slice start ts, so values are
        // seconds into the slice; an original start before the slice gives a negative value.
        double startValue = record.getStartTimeSec() - ts;
        double originalStartTime = record.getOrigStartTimeSec() - ts;
        double endValue = record.getEndTimeSec() - ts;
        // A record ending before it starts, or ending before the slice began, is logged and
        // dropped without touching any counters.
        if ((endValue < startValue) || (endValue < 0)) {
            SmartlinkLogger.logSevere("3010498", "DSA data problem", new String[]{"End Value: " + endValue + ", Start Value: " + startValue
                    + ", FullColor Value: " + fullColoring});
            return;
        }

        /*
         * Completed WC actions go to their original time slice (derived from their start time),
         * all other actions go to the time slice that handled them.
         */
        Long timeSliceValue = new Long(ts);
        // By default the record is counted in the current slice's actions map; only completed WC
        // records are redirected below.
        HashMap currentActionsMap = actions;

        // Only completed (not active) WC records go to the slice they started in, and only when
        // loadCompleteToPrevSlice is set.
        if (loadCompleteToPrevSlice && !record.isActive() && record.getStcType().equals("WC")) {
        	long recordStartTime = (long)record.getStartTimeSec();
        	// Rounds the absolute start time down to a 30 second boundary, e.g. 1202117415 becomes
        	// 1202117400, and that value keys the map of the originating slice.
        	timeSliceValue = new Long(recordStartTime - (recordStartTime % 30));
        	
        	// Each originating slice gets its own actions map on first use, so records from the
        	// same earlier slice and coloring merge into one Action.
        	if (!prevTimeSliceWCActions.containsKey(timeSliceValue))
        		prevTimeSliceWCActions.put(timeSliceValue, new HashMap());
                    		
      	 	currentActionsMap = (HashMap)prevTimeSliceWCActions.get(timeSliceValue);
        }
        
    	// Actions are keyed by incoming plus current coloring with sequence parts removed, so
    	// records differing only in sequence share one Action.
    	if (!currentActionsMap.containsKey(fullColoring)) {
            Action action = new Action();
            // timeSlice stays 0 for the current slice and holds the absolute slice start only for
            // actions filed under an earlier slice.
            action.timeSlice = timeSliceValue.longValue() == ts ? 0 : (timeSliceValue.longValue());
    
            action.incomingFullColor = incomingFullColoring;
            action.currentFullColor = currentFullActivityAddition;
            action.webType = record.getStcType();
            action.UserText = record.getAppUserName();
            action.UrlText = record.getUrlText();
            action.UserText = record.getAppUserName();
            action.titleText = record.getTitle();
            long locationId = record.getLocationId();                        
            // A location id of 0 is stored as an empty string instead of being encoded.
            action.locationIdentifierId = (locationId == 0) ? "" : TacBase64.TACConvertToBase64(locationId);            
            if (IsStcDebug()) {
                action.debugInfo = ((record.getUrlText() != null) ? (record.getUrlText()) : ("")); 
                action.userIdentifierDebugInfo = ((record.getAppUserName() != null) ? (record.getAppUserName()) : ("")); 
                String location = record.getLocationText();
                action.locationIdentifierName = (location == null) ? "" : location;
            }
            action.InvokedActions = new HashMap();
            currentActionsMap.put(fullColoring, action);            
        }        
        
        Action action = (Action)currentActionsMap.get(fullColoring);               
                
        // The active flag is overwritten by every record, so the last record added for a coloring
        // decides it.
        action.bReportedAsActive = record.isActive(); // isActive 
        // Complete executions are counted only for finished records; an active one still adds its
        // duration up to the slice end.
        boolean calcCompleteExecutions = action.bReportedAsActive ? false : true;
            // an active action is counted up to the end of the slice
            if (action.bReportedAsActive) endValue = timeSliceSizeSec;            
            // Finished records ending past the slice size are logged but still counted.
            if (endValue > timeSliceSizeSec ) {    
                SmartlinkLogger.logSevere("3010498", "DSA data problem", new String[]{"End Value: " + endValue 
                + ", is greater than slice size. Current Activity value:" + action.currentFullColor});
            }
        
        updateActionCounters(action, startValue, originalStartTime, endValue, calcCompleteExecutions);
        if (!action.bReportedAsActive)
        {
            action.hasRealCompleteExecutions = true;
            if (record.getStcType().equals("WC")) {
                // getStcSla indexes the sla array directly, so an SLA value outside the array
                // bounds throws.
                action.sla[record.getStcSla()]++;                
                action.networkTime += record.getNetworkPeriodSec();
            }
            else {
                    		action.sla[record.getStcSla()]++;
            }

         // A completed record whose original start is before the slice start was already running
         // when this slice began.
         if (originalStartTime < 0)
                action.activeExecutionsOfCompletedTrans++;                    
            if (record.isNRActivity()) {
                    action.staleExecutionsOfCompletedTrans++;	
            }                    
            if (record.isError()) {
                    action.webErrors++;
            }                                    
        } else {
        	// we are active (running)                                
        	action.activeSla[record.getStcSla()]++;     
                    // for active stale trx, add the duration so far to the stale duration counters
                    double durationUntilNow = Math.max(endValue - startValue, 0);
                    if (record.isNRActivity()) {
                            action.staleDuration += durationUntilNow;    
                            action.staleExecutions++;    
                    }    
            // Only active records with SLA 0 or 1 feed the active average graph counters.
            if ((record.getStcSla() < 2)) {                                       
             action.activeExecutionsForAvgGraph++;                    	    
             action.activeDurationForAvgGraph += durationUntilNow;
            } 
        }                
        // startValue is negative when the record began before the slice; the overlap into the
        // earlier period is accumulated as a positive sum.
        if (startValue < 0){                
           action.negativeDeltaSum += startValue * (-1);         
        }
        // For average calculation
		if (record.getStcType().equals("WC") && startValue < 0){
            action.allDuration += (startValue * (-1));
    	}              	
    }

    /**
     * Summarizes one DNJE record and its invoked activities; times are used as given, without
     * subtracting ts.
     */
    public void addRecord (SmartlinkSummaryDNJERecord record) {
    	if (!isSummaryActivated) return;
    	
        statNumAddRecords++;
        String incomingColoring=RemoveSeqFromColor(record.StcGetIncomingColoring());
        String currentActivityAddition=RemoveSeqFromColor(record.StcGetCurrentActivityAddition());
        String fullColor = incomingColoring + currentActivityAddition;

        double startValue = record.StcGetStartTime();
        double endValue = record.StcGetEndTime();

        // Unlike web records, a negative end alone is not rejected; only end before start is
        // dropped.
        if (endValue < startValue) {
            SmartlinkLogger.logSevere("3010498", "DSA data problem", new String[]{"End Value: " + endValue + ", Start Value: " + startValue
                    + ", FullColor Value: " + fullColor});
            return;
        }

        if (!actions.containsKey(fullColor)) {  // first time event arrived

            Action action=new Action();
            action.incomingFullColor=incomingColoring;
            action.currentFullColor=currentActivityAddition;
            action.urlId=record.StcGetUrlId();
            action.webType = null;
            action.invocationSpecificParameters= record.StcGetInvocationSpecificParameters();
            action.InvokedActions = new HashMap();
            if (IsStcDebug()) action.debugInfo=record.StcGetUrlText();
            action.InvokedActions = new HashMap();
            actions.put(fullColor, action);
        }
        // Add to counters.
        Action action=(Action)actions.get(fullColor);
        // The same start is passed as both start and original start, so DNJE records never count
        // as started in an earlier slice.
        updateActionCounters(action, startValue, startValue, endValue, true);


        Object[] smartlinkSummaryDNJEInvokedRecords = record.StcGetInvokedActivities();

        // For add data for invoked actions.
        for (int i=0; i< smartlinkSummaryDNJEInvokedRecords.length; i++) {  // loop over all invoked activities
            SmartlinkSummaryDNJEInvokedRecord smartlinkSummaryDNJEInvokedRecord = (SmartlinkSummaryDNJEInvokedRecord) smartlinkSummaryDNJEInvokedRecords[i];
            String invokedFullColor = RemoveSeqFromColor(smartlinkSummaryDNJEInvokedRecord.StcGetCurrentActivityAddition());
            // Invoked activities are keyed by their sequence-stripped addition within the owning
            // action.
            if (!(action.InvokedActions.containsKey(invokedFullColor))) {
                InvokedAction invokedAction=new InvokedAction(); // Target action.
                invokedAction.invokedactivityAddition=invokedFullColor;
                invokedAction.invokedTechId = smartlinkSummaryDNJEInvokedRecord.StcGetTechId();
                invokedAction.invokedSpecificParameters = smartlinkSummaryDNJEInvokedRecord.StcGetSpecificParameters();
                if (IsStcDebug()) invokedAction.debugInfo = smartlinkSummaryDNJEInvokedRecord.StcGetActivityText();
                action.InvokedActions.put(invokedFullColor, invokedAction);
            }

            // Add to counters.
            InvokedAction invokedAction=(InvokedAction)action.InvokedActions.get(invokedFullColor);
            startValue = smartlinkSummaryDNJEInvokedRecord.StcGetStartTime();
            endValue = smartlinkSummaryDNJEInvokedRecord.StcGetEndTime();
            updateActionCounters(invokedAction, startValue, startValue, endValue, true);
        } // loop over all invoked activities
         
    }
    
    
    /**
     * Sends every action held for earlier slices to the normalization manager, then calls finish
     * once; topNNormalizationManager must be set when such actions exist.
     */
    private void addPreviousSliceCompletedWCTextToDictionary() {
//  	 This function create a text dictionary records from tracked prev slice completed WC actions 
    	if (prevTimeSliceWCActions != null) 
    		if (prevTimeSliceWCActions.size() > 0) {
    		Iterator iter =  prevTimeSliceWCActions.values().iterator();
    		while (iter.hasNext()) {
    			HashMap currActions = (HashMap)iter.next();
    			if (currActions != null) {
    				if (currActions.size() > 0) {
    					Iterator iterator = currActions.values().iterator();
    					while (iterator.hasNext()) {
    						Action action = (Action)iterator.next();    						
    						topNNormalizationManager.addRecord(action, ts);
    					}
    				}
    			}
    		}
    		topNNormalizationManager.finish();
    	}
    	
    }
    
    /**
     * Finishes the slice: filters the top N actions, adds earlier-slice WC texts, then saves. Does
     * nothing when the summary is not activated.
     */
    public void FinishTS(){
    	if (!isSummaryActivated) return;
    	
        HashMap filtered = new HashMap();
        logMessageCurrentTime("FinishTS: start finishing time slice.");
        // Always true, so only the STS path runs; the else branches are never reached.
        boolean bIsSTS = true;
        
        if (bIsSTS) {  // try to filter top n down and handle previous slice Completed WC trx
        	// Only the current slice's actions are filtered; actions filed under earlier slices
        	// are passed to the save unfiltered.
        	filtered = SmartlinkStsFilteringUtil.FilterStsTopN(this.topNNormalizationManager, this.actions, this.exVsAvgTimeWeight, this.SLAweight, this.TopRootActions, this.TopNonRootActions, this.ts, this.FilterActivePercent);
        	// Add all the previous timeslice summarized text data, to the current text dictionary.
        	addPreviousSliceCompletedWCTextToDictionary();        	
        
        } else {
        	if (isGotTopN) FilterTopN(topNList); // First - filter to the top n (if top n records arrived.)
        	Filter(filterThreshold);
        }
        if (bIsSTS) {
        	try{
        		// A save failure is logged and the method still finishes, so statistics are
        		// updated either way.
        		saveSummaryToSts(filtered, prevTimeSliceWCActions);
        	} catch (PssInternalException e) {
        		SmartlinkLogger.logSevere("3010502", "Couldn't load summarized data", new String[]{instanceId}, e);
        	}
        } else {
        	statNumSavedRecords = SaveSummary(summaryFileName, null);
        }

        statNumTopN = topNList.size();
        logMessageCurrentTime("FinishTS: end finishing time slice.");

     }

    public void addTopnList(Collection topNList){
        // Lists are appended, so several calls in one slice accumulate; statNumAddedTopN counts
        // every added entry, duplicates included.
        this.topNList.addAll(topNList);
        isGotTopN = true;
        statNumAddedTopN+=topNList.size();

    }
    
   
   
    boolean CheckStcDebug(){ 
      // Debug mode is on when this marker file exists under the relative path, resolved against
      // the process working directory.
      File f = new File("products/insight/tacdebug/" + instanceId + "_" + techId + "_tac_debug_on");
      return f.exists();
    }

   /**
    *Get object members counters for debug only.
    */
    public String getCountersData(){
        return "statNumAddRecords:" + statNumAddRecords + "\n,statNumSavedRecords:" + statNumSavedRecords + "\nstatNumTopN:" +
         statNumTopN + "\nstatNumAddedTopN:" + statNumAddedTopN + "\nstatLastException:" + statLastException;
    }    
    
    /**
     * Resets the top N list, statistics and the earlier-slice WC map for a new slice.
     */
    public void initSlice(long ts, boolean bHandleSummaryFile, int aCss){
        super.initSlice(ts, bHandleSummaryFile, Integer.toString(aCss));
        topNList = new LinkedList();                                              // Collection that contain all top records.
        isGotTopN = false;                                                    // True after first top records added to topN; in new ts false.
        // Statistics
        statNumAddRecords         = 0;
        statNumSavedRecords       = 0;
        statNumTopN               = 0;
        statNumAddedTopN          = 0;
       
       // initialise the hashMap for tracking WC texts of the previous timeslice
        	prevTimeSliceWCActions = new HashMap();
       }
    
    
    public void setTopNParameters (int exVsAvgTimeWeight, int SLAweight, int TopRootActions, int TopNonRootActions, double FilterActivePercent ) {
    	this.exVsAvgTimeWeight = exVsAvgTimeWeight;
    	this.SLAweight = SLAweight;
    	this.TopRootActions = TopRootActions;
    	this.TopNonRootActions = TopNonRootActions;
    	this.FilterActivePercent = FilterActivePercent;
    }

}
