/*
 * Aggregates the execution records of one instance and one time slice into per-coloring counters,
 * then writes them as summary lines to files and to an STS activity table, and prunes older slice
 * files. A constructor or initSlice resets the slice: it parses the slice length, reads throttled
 * registry settings, deletes a leftover summary file and builds a fresh StsDataManager. load then
 * parses input files line by line into the shared actions map, copying detailed lines to an output
 * file. Filter and FilterTopN can thin that map before saveSummaryToSts or SaveSummary writes it.
 * initSlice must run before load, because it creates the map and sets the slice size that decides
 * complete versus active executions.
 */
package com.sydalia.insight.shared.stc;

import com.sydalia.insight.shared.tacInfra.TacBase64;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.sts.StsDataManager;
import com.sydalia.shared.util.time.I3Time;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the state of one instance for one slice at a time; initSlice reuses the same object for
 * the next slice.
 */
class SmartlinkSummary {
	/**
	 * Maps a full coloring (incoming coloring followed by current coloring, both with sequences
	 * removed) to its Action; replaced by each initSlice and by saveSummaryToSts.
	 */
	HashMap			actions;
	boolean			StcDebugMode						= false;

	/**
	 * Cleared when a leftover summary file or an old previous-run or debug file cannot be deleted;
	 * this class only sets it and never reads it.
	 */
	public boolean	isSummaryActivated					= true;

	/**
	 * Relative path, so it resolves against the process working directory; the static block
	 * creates it when the class loads.
	 */
	private static final String WEB_TOPN_DEBUG_PATH     = "products/insight/web-topn-debug-files/";
	
	final static int	maxColorParts				      = 10;

	/**
	 * Static, so every instance shares one threshold; UpdateThresholdFilter writes it and the
	 * no-argument Filter reads it.
	 */
	static double		filterThreshold				      = 0.0;
	/**
	 * Slice timestamp of the last successful threshold read; a failed read leaves it unchanged, so
	 * the next newer slice retries.
	 */
	static long			LastFilterThresholdTSUpdate	      = 0;
	private final static String	SUMMARY_TABLE		      = "SL_SUMMARY_TABLE";
	private final static String	SUMMARY_COLUMN		      = "SL_SUMMARY_RECORD";
	
	private final static long NOT_INITIALIZED 			= 0; // initial value of time stamp when not initialize.
	
	private StsDataManager stsDataManager;
	
	String			statLastException		          = null;
	/**
	 * How many of the newest slice timestamps to keep in the previous-run folder; 0 turns off
	 * writing there, and a failed registry read falls back to 8.
	 */
	private int 	previousDeleteTSThreshhold 		  = 0;
	/**
	 * How many of the newest slice timestamps to keep in the debug folder; 0 turns off the
	 * Before/After debug copies.
	 */
	private int 	numberOfWebTopnDebugFiles   	  = 0;
	/**
	 * Parsed from the css string; an end value below it counts as complete and any other end value
	 * as active.
	 */
	protected double			timeSliceSizeSec           			= 0;	// Duration of the time slice
	protected boolean 		loadCompleteToPrevSlice = true;
	/**
	 * Slice timestamp in seconds of the last registry pass, compared against the 900-second
	 * refresh interval in toReadFromRegistry.
	 */
	private long lastUpdatedFromRegistry = 0; //long to minimize the #of readings from registry
	
	
	/**
	 * Removes a '#' and the characters after it up to the next separator or the end, so "A-B#12~C"
	 * becomes "A-B~C".
	 */
	private static Pattern colorWithSequencePattern = Pattern.compile("#[^\\s-~,:]*(?=-|~|,|\\s|$|:)"); // this pattern should identify colors with sequence

    static Pattern wwPattern;
    /**
     * Matches a blank line or a '--' comment with group 1 null, or a non-web action line of six
     * comma-terminated fields; the lookahead stops the first field from starting with '@', which
     * keeps invoked lines out.
     */
    static Pattern noWwPattern;
    /**
     * Matches an invoked line: an '@', five comma-terminated fields (start, end, color, tech id,
     * parameters) and an optional '#~#' debug tail in group 6.
     */
    static Pattern invokedPattern;
    /**
     * Captures the text after ':' in the first '-' part and, if present, in a second '-' part; no
     * method in this class uses it.
     */
    static Pattern WebColorPattern;
    static {
        // Runs once per class load; mkdirs also creates any missing parent folders.
        File file = new File(WEB_TOPN_DEBUG_PATH);
       	if(!file.exists()) {
       		file.mkdirs();
       	}

        //web line pattern
        wwPattern = Pattern.compile("^\\s*(?:--.*$|$|(?:([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*(?:#~#(.*))?(?:$|--.*$)))");
        //get line . The tokens will be marked with capturing groups according to type:  
        //   1-start, 2-end, 3-incoming color, 4-current color, 5-url id, 6-specific parameters, 7-debug info
        noWwPattern = Pattern.compile("^\\s*(?:--.*$|$|(?:\\s*((?!@)[^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)\\s*(?:#~#(.*)$)?(?:$|--.*$))");
        //get line. The tokens will be marked with capturing groups according to type:  
        //   1-start, 2-end, 3-color, 4-tech id, 5-specific parameters, 6-debug info
        invokedPattern = Pattern.compile("^\\s*(?:--.*$|$|(?:\\s*@\\s*\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)\\s*(?:#~#(.*)$)?(?:$|--.*$))");
    	//
    	//Web territory
    	WebColorPattern =  Pattern.compile("[^-]*-[^:]*:([^-~]*)(?:$|-[^:]*:([^-~]*))$");

    }
	
	/**
	 * Prints up to three fraction digits and drops trailing zeros, with no grouping: 1.5 gives
	 * "1.5", 2.0 gives "2", and 3.14159 rounds to "3.142".
	 */
	private static DecimalFormat tsWithMiliFormat = new DecimalFormat("###.###");
	static{
		// Forces '.' as the decimal separator whatever the default locale, so the written numbers
		// keep one format for readers of the files.
		DecimalFormatSymbols symbols = tsWithMiliFormat.getDecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		tsWithMiliFormat.setDecimalFormatSymbols(symbols);
	}
	
	/**
	 * Values returned by CalcFileType; only SMARTLINK_FILE_TYPE_NWEB lines are parsed by load.
	 */
	static final int	SMARTLINK_FILE_TYPE_WEB			= 1;
	static final int	SMARTLINK_FILE_TYPE_NWEB		= 2;
	
	/**
	 * Slice start in seconds; it is multiplied by 1000 for the STS timeslice and for date
	 * formatting.
	 */
	long				ts;
	
	String				instanceId;
	String				techId;
	/**
	 * Slice length as text; it is parsed into timeSliceSizeSec and also used in summary and debug
	 * file names.
	 */
	String				css;
	String stcPath;
	String stcPreviousRunPath;
	String summaryFileName;
	
	/**
	 * Set again at the start of each load from the input file's name.
	 */
	int					fileType;
	
	/**
	 * Replaces any earlier value with the exception text followed by one line per stack frame.
	 */
	void SaveLastException(Exception e) {

		statLastException = e.toString() + "\n";
		StackTraceElement[] sTE = e.getStackTrace();

		for (int i = 0; i < sTE.length; i++) {
			statLastException = statLastException + sTE[i].toString() + "\n";
		}
	}
	
	/**
	 * Reads the threshold only for a slice newer than the last successful read; either failure
	 * resets the threshold to 0.0 without advancing the timestamp, so the next newer slice tries
	 * again.
	 */
	synchronized void UpdateThresholdFilter (String techId, long ts) {
		if (ts > LastFilterThresholdTSUpdate) {
			try {
				SmartlinkLogger.logFine("Load FilterThreshold");
				filterThreshold = Double.parseDouble(QuickRegistry.getValue(
						"/registry/products/insight/focalpoint"+
						"/stc/db-exit-point-duration-threshold", "products/insight/stc/stc_filter-threshold.xml"));
				// Set only after the value parses, so a bad registry value never counts as an
				// update.
				LastFilterThresholdTSUpdate = ts;
			}
			catch(PssInternalException e) {
				SmartlinkLogger.logSevere("3010490","Failed to get the filter threshold from the registry or from backup",null,e);
				filterThreshold = 0.0;
			} 
			catch (Exception e) {
				SmartlinkLogger.logSevere("3010490",
						"Failed to get the filter threshold from the registry or from backup",null,e);
				filterThreshold = 0.0;
			}
		}
	}
	
	public boolean IsStcDebug () {
		return StcDebugMode;
	}

	/**
	 * Built in initSlice from the current instanceId; group 3 is the ten-digit timestamp, and the
	 * last part matches "30" or "300", so "AB_17_1234567890_300.ssa" yields timestamp 1234567890.
	 */
	Pattern STC_INSTANCE_FILENAME_PATTERN = null;

	protected SmartlinkLoggerInterface SmartlinkLogger;
	
	/**
	 * Full constructor: makes the previous-run folder under path, then starts the first slice with
	 * summary-file handling on.
	 */
	SmartlinkSummary(String techId, String instanceId, long ts,
			String path, SmartlinkLoggerInterface logger, String aCss) {
		
		SmartlinkLogger = logger;
		this.techId = techId;
		this.instanceId = instanceId;
		this.stcPath = path;
		// Concatenated without a separator, so path must already end with one.
		this.stcPreviousRunPath = stcPath + "sts_previous_run/";

		createPreviousRunFolder();
		initSlice(ts, true, aCss);
	}
	
	/**
	 * Without a path, stcPath and summaryFileName stay null and no previous-run folder is made, so
	 * initSlice skips the summary-file step.
	 */
	SmartlinkSummary(String techId, String instanceId, long ts,
			SmartlinkLoggerInterface logger, String aCss) {
		
		this.techId = techId;
		SmartlinkLogger = logger;
		this.instanceId = instanceId;
		
		 initSlice(ts, false, aCss);
	}
	
	/**
	 * Resets all per-slice state; the order matters because getRegistryConfiguration reads this.ts
	 * and the file name uses instanceId set earlier.
	 */
	public void initSlice(long ts, boolean bHandleSummaryFile, String aCss) {
		this.ts = ts;
		this.css = aCss;
		// A non-numeric aCss throws here, before the actions map and the pattern are replaced.
		this.timeSliceSizeSec = Double.parseDouble(aCss);
		this.actions = new HashMap();
		
		String strInstanceFilePattern = "([A-Z]{2})_(" + instanceId
		+ ")_(\\d{10})_(3[0]{1,2})";
		this.STC_INSTANCE_FILENAME_PATTERN = Pattern.compile(strInstanceFilePattern);
		
		// Throttled by toReadFromRegistry, so most slices reuse the settings from an earlier
		// slice.
		getRegistryConfiguration(ts);
		
		if(bHandleSummaryFile) {
			// With techId "AB", instanceId "17", ts 1234567890 and aCss "300" this is
			// "AB_17_1234567890_300.ssa", which also matches STC_INSTANCE_FILENAME_PATTERN.
			summaryFileName = techId + "_" + instanceId + "_" + ts + "_" + aCss + ".ssa";
			File file = new File(stcPath, summaryFileName);
			
			// SaveSummary appends, so a file left from an earlier run of this slice would be mixed
			// into the new one; if it can't be deleted the method returns and skips
			// initStsManager.
			if (file.exists()) {
				boolean isDeleted = file.delete();
				if(!isDeleted) {
					isSummaryActivated = false;
					SmartlinkLogger.logSevere("3010496", "Unable to delete file. No additional summary process will be done.", 
							new String[]{file.getPath()});
					return;
				}
			}
		}
		
		//Reset the environment ids used by PssWriter
		try {
			// A new manager per slice; saveSummaryToSts relies on it having SUMMARY_TABLE
			// registered.
			initStsManager();
		} catch (PssInternalException e) {
			SmartlinkLogger.logSevere("3010501", "Failed to update PW with new environment ids after attach/detach process.", 
					new String[]{}, e);
		}
	}
	
	/**
	 * Sets the instance id first so the file-name pattern and the summary file name built by
	 * initSlice use it.
	 */
	public void initSlice(long ts, boolean bHandleSummaryFile,
			String insId, String aCss) {
		this.instanceId = insId;
		this.initSlice(ts, bHandleSummaryFile, aCss);
	}
    
    /**
     * Sets paths only; initSlice must be called before load, because actions and the slice size
     * are still unset.
     */
    SmartlinkSummary(String techId, String instanceId, String path, SmartlinkLoggerInterface logger,String aCss) {
		
    	SmartlinkLogger = logger;
		this.techId = techId;
		this.instanceId = instanceId;
		this.stcPath = path;
		this.stcPreviousRunPath = stcPath + "sts_previous_run/";
		createPreviousRunFolder();
	}
    
    /**
     * Carries no path or slice; stcPreviousRunPath stays null until initPrevFolder is called.
     */
    SmartlinkSummary(String techId, SmartlinkLoggerInterface logger) {

		this.techId = techId;
		SmartlinkLogger = logger;
	}
    
    /**
     * currentPath is concatenated as is, so it must end with a separator.
     */
    public void initPrevFolder(String currentPath) {
        this.stcPreviousRunPath = currentPath + "sts_previous_run/";
        createPreviousRunFolder();
    }

    
    /**
     * Returns true on the first call, then once at least 900 seconds of slice time have passed:
     * last read at 1000 gives false at 1899 and true at 1900.
     */
    private boolean toReadFromRegistry(long currentTimeSlice) {
    
    	if (lastUpdatedFromRegistry == NOT_INITIALIZED) // not initialized yet
    		return true;
    	
    	long timeElapsed = currentTimeSlice - lastUpdatedFromRegistry;
    	if (timeElapsed >= (15*60))	{ // re-read every 15 minutes
    		return true;
    	}
    	return false;
    } 
    
    /**
     * Each setting has its own fallback on failure: 8 slices to keep, 0 debug files and true for
     * loadCompleteToPrevSlice; the filter threshold has its own timestamp check.
     */
    private void getRegistryConfiguration(long currentSlice) {
    	if (toReadFromRegistry(currentSlice)) {
	    	// refresh the filter threshold together with the other registry settings
    		UpdateThresholdFilter(techId, ts);
	    	
	    	// retrieve from registry the number of slices to keep in previous_run
	        previousDeleteTSThreshhold = 0;
	    	try {
	    		previousDeleteTSThreshhold = QuickRegistry.getValueInt(
	    				"/registry/products/insight/focalpoint/stc/sts-prev-file-ts-count-in-collector");
	        } 
	        catch (PssInternalException ex) {
				SmartlinkLogger.logSevere("3010504", "Failed to get value from the registry. Initialize number of slices to keep in previous_run to default value (8).", null, ex);
				previousDeleteTSThreshhold = 8;
			} 
			catch (Exception e) {
				SmartlinkLogger.logSevere("3010504", "Failed to get value from the registry. Initialize number of slices to keep in previous_run to default value (8).", null, e);
				previousDeleteTSThreshhold = 8;
			}
			
			// Set after the first read whether or not it succeeded, so a failed read is not
			// retried for another 900 seconds.
			lastUpdatedFromRegistry = currentSlice;
	    			    	
	    	// retrieve from registry the number of summary ssa files to be keep for the debug purpose
			try {
				// Only PssInternalException is caught here, so any other exception propagates out
				// of initSlice.
				numberOfWebTopnDebugFiles = QuickRegistry.getValueInt("/registry/products/insight/focalpoint/stc/number-of-web-topn-debug-files");
			}
			catch (PssInternalException e) {
				SmartlinkLogger.logWarning("3010506", "Failed after reading from registry. Set default value.",null, e);
				numberOfWebTopnDebugFiles = 0;
			}
			// retrieve from registry the loadWebCompleteToPrevSlice param
			loadCompleteToPrevSlice = true;
			try {
				loadCompleteToPrevSlice = QuickRegistry.getValueBoolean("/registry/products/insight/focalpoint/stc/load-wc-complete-to-prev-slice");
			}
			catch (PssInternalException e) {
				SmartlinkLogger.logWarning("3010506", "Failed after reading from registry. Set default value.",null, e);
				loadCompleteToPrevSlice = true;
			}
    	}
	}
    
    
    /**
     * mkdirs also creates missing parent folders; an existing folder is left untouched.
     */
    private void createPreviousRunFolder() {
    	File stcPreviousDestPathFile = new File(stcPreviousRunPath);
		if (!stcPreviousDestPathFile.exists()) {
			stcPreviousDestPathFile.mkdirs();
		}
    }

    /**
     * Registers SUMMARY_TABLE with a single column, so each record added later is one full summary
     * line.
     */
    public void initStsManager() throws PssInternalException {
    	stsDataManager = new StsDataManager();
    	stsDataManager.addActivityTable(SUMMARY_TABLE , new String[] {SUMMARY_COLUMN});
    }
    
    /**
     * Checks if the color is from summery process and not real Invoked action.
     * @param color
     * @return true if the color starts with "S"
     */
    private boolean isSummeryColor(String color) {
    	
    	if (color.substring(0, 1).equals("S")) {
    		return true;
    	}
    	return false;
    }

	/**
	 * STS mode: every parsed line is aggregated into actions and no output file is opened.
	 */
	public void stsLoadFile(String anInputFileName) {
		load(anInputFileName,null,true);
	}
	
	/**
	 * File mode: summary-colored lines are aggregated, and other action lines and their invoked
	 * lines are appended to anOutputFileName.
	 */
	public void LoadFile(String anInputFileName, String anOutputFileName) {
		load(anInputFileName,anOutputFileName,false);
	}
	
	/**
	 * Reads the file line by line; an error on one line is logged and only that line is skipped,
	 * unless its message contains "space", which stops the loop. Errors opening or reading the
	 * files are logged, and the finally block closes both streams.
	 */
	public void load(String inputFileName,  String outputFileName, boolean anStsFlag)
	{
        BufferedReader in = null;
        BufferedWriter out = null;
        String line;
        Matcher m;
        Action lastAction;

		SmartlinkLogger.logFineMsg("Starting load(\"%s\", \"%s\", STS=%s)", new String[] { inputFileName, outputFileName, Boolean.toString(anStsFlag) });
        try {
            // A file name shorter than two characters throws here, and the outer handler logs it.
            fileType = CalcFileType(inputFileName);

			SmartlinkLogger.logFineMsg("get fileType: CalcFileType(\"%s\") = %s", new String[] {	inputFileName, String.valueOf( fileType ) });
            
			in = new BufferedReader(new FileReader(inputFileName));
			
			if(!anStsFlag){
				// Opened in append mode, so detailed lines from several input files collect in one
				// output file.
				out = new BufferedWriter(new FileWriter(outputFileName, true));
			}
            
			// The last aggregated action; the '@' lines that follow an action line add to its
			// InvokedActions.
			lastAction = null;
            boolean lastIsDetailed = false;
            
            while((line = in.readLine()) != null)
            {
            	SmartlinkLogger.logFineMsg("Parse line \"%s\"", new String[] { line });
                        
                try
                {             
                	if(fileType == SMARTLINK_FILE_TYPE_NWEB){
                		m = noWwPattern.matcher(line);
                        if(m.find())
                        {
                        	SmartlinkLogger.logFineMsg("parse line as J2EE/DN(or comment): \"%s\"", new String[] { line });

                        	// Blank and '--' comment lines match with group 1 null and are
                        	// skipped.
                        	if(m.group(1) == null)
                        		continue;
                        	String incomingFullColoring = SmartlinkSummary.RemoveSeqFromColor(m.group(3));
                        	String currentFullColoring = SmartlinkSummary.RemoveSeqFromColor(m.group(4));
                        	// Lines that differ only in sequence parts end up with the same key
                        	// and merge into one Action.
                        	String fullColor = incomingFullColoring + currentFullColoring;
                        	lastIsDetailed = false;
                        	// summary colors (and all STS input) are aggregated, detailed lines are copied to the output file
                            if(isSummeryColor(fullColor)||anStsFlag){
	                            double startValue = Double.valueOf(m.group(1)).doubleValue();
	                            double endValue = Double.valueOf(m.group(2)).doubleValue();
	                            // start 5 with end 3 is rejected, while start -10 with end 2 is
	                            // accepted as an execution that began before the slice.
	                            if(endValue < startValue || endValue < 0){
	                            	SmartlinkLogger.logSevere("3010498", "DSA data problem", new String[] {line});
	                            	continue;
	                            }

	                            // Only the first line of a coloring sets url id, parameters and
	                            // debug info; later lines with the same key only add to the
	                            // counters.
	                            if(!actions.containsKey(fullColor)){
	                                Action action = new Action();
	                                action.incomingFullColor = incomingFullColoring;
	                                action.currentFullColor = currentFullColoring;
	                                action.urlId = new String(m.group(5));
	                                action.webType = null;
	                                action.invocationSpecificParameters = new String(m.group(6));
	                                action.InvokedActions = new HashMap();
	                                if(m.group(7) != null){
	                                	action.debugInfo = new String(m.group(7));
	                                }
	                                actions.put(fullColor, action);
	                            }
	                            
	                            Action action = (Action)actions.get(fullColor);
	                            // The start is passed twice, so the longest duration is measured
	                            // from this line's own start.
	                            updateActionCounters(action, startValue, startValue, endValue, true);
	                                                        
	                            //if the action is active and currently running, but the slice was already reported (last cp file is not in the current slice)
	                            //than we need to count it based on the last record execution's end time. in any case, it is an active execution.
	                            if (endValue < timeSliceSizeSec && !action.bReportedAsActive && startValue < 0) {
	                            		action.activeExecutionsOfCompletedTrans++;
	                            }
	                            
	                            // Updated only for aggregated lines; a copied detailed line sets
	                            // lastIsDetailed instead.
	                            lastAction = action;
                        	}
                        	else{
                            	out.write(line);
                            	out.newLine();
                            	lastIsDetailed = true;
                        	}
                        	// Stops a matched line from also being tried as an invoked line.
                        	continue;
                        }
                        
                        m = invokedPattern.matcher(line);                 	
                        if(m.find())
                        {
                        	SmartlinkLogger.logFineMsg("parse line as Invoked(or comment): \"%s\"", new String[] { line });
                        	String fullColor = SmartlinkSummary.RemoveSeqFromColor(m.group(3));
                        	// invoked lines of a detailed action are copied as is
                        	if(lastIsDetailed && !anStsFlag){
                        		out.write(line);
                            	out.newLine();
                        		continue;
                        	}
                        	double startValue = Double.valueOf(m.group(1)).doubleValue();
                        	double endValue = Double.valueOf(m.group(2)).doubleValue();
                        	if(endValue < startValue || endValue < 0){
                        		SmartlinkLogger.logSevere("3010498", "DSA data problem", new String[] {line});
                        		continue;
                        	}

                        	// An invoked line with no aggregated action before it makes lastAction
                        	// null; the exception is caught below and logged as an unparsable
                        	// line.
                        	if(!lastAction.InvokedActions.containsKey(fullColor)){
                        		InvokedAction invokedAction = new InvokedAction();
                        		invokedAction.invokedactivityAddition = fullColor;
                        		invokedAction.invokedTechId = new String(m.group(4));
                        		invokedAction.invokedSpecificParameters = new String(m.group(5));
                        		if(m.group(6) != null){
                        			invokedAction.debugInfo = new String(m.group(6));
                        		}
                               	lastAction.InvokedActions.put(fullColor, invokedAction);
                        	}

                        	InvokedAction invokedAction = (InvokedAction)lastAction.InvokedActions.get(fullColor);
                        	updateActionCounters(invokedAction, startValue, startValue, endValue, true);
                        	continue;
                        }
                        
                        // Reached by a line that matches neither pattern, and by every line of a
                        // web-type file.
                        SmartlinkLogger.logSevere("3010491", "Unable to parse the line: " + line, new String[] { line});
                    }
                }
                catch (Exception e)
                {
                    SmartlinkLogger.logSevere("3010491", "Unable to parse the line: " + line, new String[] { line }, e);
                    if (e.getMessage() != null && e.getMessage().indexOf("space") > -1) {
                        break;
                    }
                }
            }

        }
        catch (Exception e)
        {
            SmartlinkLogger.logSevere("3010492", "Error on files handling", new String[] {inputFileName, outputFileName}, e);
        }
        finally
        {
            try
            {
                // In STS mode out was never opened and is already null.
                if (out != null && !anStsFlag) out.close();
                if (in != null) in.close();
            }
            catch (IOException ex)
            {
                SmartlinkLogger.logSevere("3010492", "Error on files handling", new String[] {inputFileName, outputFileName}, ex);
            }
        }
        SmartlinkLogger.logFineMsg("Ending LoadFile(\"%s\", \"%s\")", new String[] { inputFileName, outputFileName });
    }

	/**
	 * Adds one execution to the counters of the given action, as complete or as active.
	 */
	public void updateActionCounters (ActionCounters action, double startValue, double originalStartTime, double endValue, boolean bCalcCompleteExecutions) {
		if(endValue < startValue || endValue < 0){
    		SmartlinkLogger.logSevere("3010498", "DSA data problem", new String[] {"End Value: " + endValue + ", Start Value: " + startValue});
    		return;
    	}
    	
    	// Only warns; the execution is still counted, as active, since its end is not below the
    	// slice size.
    	if (endValue > timeSliceSizeSec) {
    		SmartlinkLogger.logWarning("3010498", "DSA data problem", new String[] {"End Value: " + endValue + ", is greater than slice size."});
    	}
    	
    	double durationUntilNow = Math.max(endValue - startValue, 0);
    	// part of the duration inside the current time slice
    	double durationInTimeslice = endValue - Math.max(startValue, 0);
    	if(endValue < timeSliceSizeSec && !action.bReportedAsActive){
    		action.completeDuration += durationUntilNow;
    		action.completeDurationInTimeslice += durationInTimeslice;
    		if (bCalcCompleteExecutions) {
    		    action.completeExecutions++;
    		}
    	}
    	else {
    		action.activeDuration += durationUntilNow;
    		action.activeExecutions++;
    	}
    	action.allDuration += durationInTimeslice;
    	// longest for both active and complete executions, measured from the original start time
    	double origDurationUntilNow = Math.max(endValue - originalStartTime, 0);
    	if (action.longestDuration < origDurationUntilNow) {
    	    action.longestDuration = origDurationUntilNow;
    	}
    }

    /**
     * @param outputFileName
     * @return number of written lines
     */
    public long SaveSummary(String outputFileName, HashMap allMaps)
    {
        long numLines = 0;
        BufferedWriter out = null;
        if (allMaps == null) {
        	allMaps = new HashMap();
        }
        
        // Stored under ts, so this replaces any map the caller already had for this slice; the
        // caller's map is modified.
        allMaps.put(new Long(ts), actions);

		SmartlinkLogger.logFineMsg("Starting SaveSummary(\"%s\")", new String[] {outputFileName});
        try
        {
            out = new BufferedWriter(new FileWriter(outputFileName, true));
            
            Iterator mapIter = allMaps.values().iterator();
            
            while (mapIter.hasNext()) {
            	HashMap currentActionsMap = (HashMap) mapIter.next();
            	Iterator it = currentActionsMap.keySet().iterator();
	            while(it.hasNext()){
	                String outLine;
	                Action action = (Action)currentActionsMap.get(it.next());
	                
					SmartlinkLogger.logFineMsg("Save action (\"%s\")", new String[] {action.incomingFullColor + "," + action.currentFullColor
						+ "#~#" + action.debugInfo + "#~#" + action.userIdentifierDebugInfo + "#~#" + action.locationIdentifierName});

	                String fullColor = action.incomingFullColor + action.currentFullColor;
	                // More than 10 '-' or '~' separators drops the action and all its invoked
	                // lines; writeDataToSTSManager applies the same limit.
	                if (CountColorLength(fullColor) > 10) {
	                    SmartlinkLogger.logFine("Coloring is too long (%s).", fullColor);
	                    continue;
	                }

	                if(action.webType == null){
	                	StringBuffer lineBuilder = new StringBuffer();
		                lineBuilder.append(getRecordAsString(action));
		                if(action.debugInfo != null)lineBuilder.append("#~#" + action.debugInfo);
						outLine = lineBuilder.toString();
		                out.write(outLine);
		                out.newLine();
		                numLines++;
		                
	                	Iterator invokedIt = action.InvokedActions.keySet().iterator();
	                	while (invokedIt.hasNext()) {
	                		InvokedAction invokedAction = (InvokedAction)action.InvokedActions.get(invokedIt.next());
	                		// Marked by Filter after its counters were merged into the aggregated
	                		// DB entry, so writing it would count it twice.
	                		if(invokedAction.isDeleted){
	                			continue;
	                		}
							SmartlinkLogger.logFineMsg("Save invoked action (\"%s\")", new String[] {invokedAction.invokedactivityAddition + "#~#" + invokedAction.debugInfo});
	                		StringBuffer invokedLineBuilder = new StringBuffer();
							invokedLineBuilder.append(buildInvokedRecord(invokedAction));
							if(invokedAction.debugInfo != null)invokedLineBuilder.append("#~#" + invokedAction.debugInfo);
							outLine = invokedLineBuilder.toString();
							out.write(outLine);
							out.newLine();
							numLines++;
	                	}
	                	continue;
	                }
	                
	            	StringBuffer lineBuilder = new StringBuffer();
	            	
  	            	lineBuilder.append(getWebRecordAsString(action));
					if(action.debugInfo != null){
						lineBuilder.append("#~#" + action.debugInfo);
					}
					if(action.userIdentifierDebugInfo != null){
						lineBuilder.append("#~#" + action.userIdentifierDebugInfo);
					}
					if(action.locationIdentifierName != null){
						lineBuilder.append("#~#" + action.locationIdentifierName);
					}
					outLine = lineBuilder.toString();
	                out.write(outLine);
	                out.newLine();
	                numLines++;
	            }
	        }
            
            // Closed before the marker file is created, so the marker only appears after all lines
            // are written; any exception skips the marker.
            out.close();

            // Creating ok file - this file comes to indicate that the creation of the ssa file is finished
            int len = outputFileName.length();
            // Drops the last two characters and adds "ok", so "AB_17_1234567890_300.ssa" gets the
            // marker "AB_17_1234567890_300.sok".
            new File(outputFileName.substring(0,len-2) + "ok").createNewFile();            
        }
        catch (Exception e)
        {
        	SaveLastException(e);
            SmartlinkLogger.logSevere("3010492", "Error on files handling", new String[] {null, outputFileName}, e);
        }
        finally
        {
            try
            {
                if (out != null) out.close();
            }
            catch (IOException ex)
            {
                SmartlinkLogger.logSevere("3010492", "Error on files handling", new String[] {null, outputFileName}, ex);
            }
        }

		SmartlinkLogger.logFineMsg("Ending SaveSummary(\"%s\")", new String[] {outputFileName});
        return numLines;
    }

	/**
	 * Sends the current actions with no web client maps.
	 */
	public void saveSummaryToSts() throws PssInternalException {
		saveSummaryToSts(actions,null);
	}

	/**
	 * Writes the data gathered in a HashMap of actions to the STS manager. 
	 * @param actionsMap
	 * @param id
	 * @param timeslice
	 * @throws PssInternalException
	 */
	private void writeDataToSTSManager(HashMap actionsMap, int id, long timeslice) throws PssInternalException {
		Iterator iterator = actionsMap.values().iterator();
		while(iterator.hasNext()){
		    Action action = (Action)iterator.next();
		    
			SmartlinkLogger.logFineMsg("Save action (\"%s\")", new String[] {action.incomingFullColor + "," + action.currentFullColor
							+ "#~#" + action.debugInfo});
		    
		    String fullColor = action.incomingFullColor + action.currentFullColor; 
			
		    if (CountColorLength(fullColor) > 10) {
				SmartlinkLogger.logFine("Coloring is too long (%s).", fullColor);
				continue;
		    }
			
			StringBuffer record = new StringBuffer();
			
			if(action.webType == null){
				record.append(getRecordAsString(action));
			} else {
				record.append(getWebRecordAsString(action));
			}
			
			if (action.debugInfo != null) {
				record.append("#~#").append(action.debugInfo);
			}
			
			if(action.webType == null){
				stsDataManager.addSmartLinkActivityRecord(SUMMARY_TABLE, id, timeslice, 
						new String[] {record.toString()}, summaryFileName);
				
				Iterator invokedIterator = action.InvokedActions.values().iterator();
				while (invokedIterator.hasNext()) {
					InvokedAction invokedAction = (InvokedAction)invokedIterator.next();
					if(invokedAction.isDeleted){
						continue;
					}
					SmartlinkLogger.logFineMsg("Save invoked action (\"%s\")", new String[] {invokedAction.invokedactivityAddition + "#~#" + invokedAction.debugInfo});
					StringBuffer invokedRecord = new StringBuffer();
					invokedRecord.append(buildInvokedRecord(invokedAction));
					
					if(invokedAction.debugInfo != null) {
						invokedRecord.append("#~#").append(invokedAction.debugInfo);
					}
					
					stsDataManager.addSmartLinkActivityRecord(SUMMARY_TABLE,
							id, timeslice, new String[] {invokedRecord.toString()}, summaryFileName);
				}
			}
			else {
				if(action.userIdentifierDebugInfo != null){
					record.append("#~#").append(action.userIdentifierDebugInfo);
				}
				
				if(action.locationIdentifierName != null){
					record.append("#~#").append(action.locationIdentifierName);
				}
				stsDataManager.addSmartLinkActivityRecord(SUMMARY_TABLE, id, timeslice, 
						new String[] {record.toString()}, summaryFileName);
			}
		}
    }
	
	/**
	 * 
	 * @param FilteredActions
	 * @throws PssInternalException
	 */
	public void saveSummaryToSts(HashMap FilteredActions, HashMap webClientActions) throws PssInternalException {

		// The STS manager takes the slice in milliseconds.
		long timeslice = ts * 1000;
		int id = Integer.parseInt(instanceId);
		
		// Written before actions is replaced, so the "Before" debug file holds the unfiltered map.
		saveSummaryToDebug("Before");
		writeDataToSTSManager(FilteredActions, id, timeslice);
		
		long numOfWebClientNodes = 0;
		if (webClientActions != null && webClientActions.size() > 0) {
			Iterator iter = webClientActions.keySet().iterator();
			while (iter.hasNext()) {
				Long timeSliceValue = (Long) iter.next();
				
				HashMap currActions = (HashMap)webClientActions.get(timeSliceValue);
				if (currActions != null) {
					numOfWebClientNodes += currActions.size();
					writeDataToSTSManager(currActions, id, timeslice);
				}
				
			}
			
		}
		
		// The count includes actions skipped for long colorings, so "NO DATA" is added only when
		// both maps are empty.
		if (FilteredActions.size() + numOfWebClientNodes == 0) {
			stsDataManager.addSmartLinkActivityRecord(SUMMARY_TABLE, id, timeslice, 
					new String[] {"NO DATA"}, summaryFileName);
		}
	
		stsDataManager.sendData(SUMMARY_TABLE);
		
		logMessageCurrentTime("saveSummaryToSts: SSA data sent to Insight FP.");
		
		//this is the filtered actions now
		actions = FilteredActions;
		
		saveSummaryToDebug("After");
		
		saveSummaryToPreviousRun(webClientActions);
	}
	
	/**
	 * Both times are formatted in the default time zone; a new SimpleDateFormat per call avoids
	 * sharing that non-thread-safe class.
	 */
	public void logMessageCurrentTime(String message) {
		long currentI3Time = I3Time.getTime();
		
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		StringBuffer strBuffer = new StringBuffer();
		String formattedCurrentI3Time = date.format(new Date(currentI3Time));
		String formattedTime = date.format(new Date(ts * 1000));
		strBuffer.append(message).append(" - Time Slice (")
		.append(String.valueOf(formattedTime)).append("). Current Time (")
		.append(formattedCurrentI3Time).append(")");
		
		SmartlinkLogger.logFineMsg(strBuffer.toString(), new String[]{});
	}
	
	
	/**
	 * SaveSummary also adds the current actions to timeSliceActions, so the previous-run file
	 * holds the filtered and web client maps together.
	 */
	private void saveSummaryToPreviousRun(HashMap timeSliceActions) {
		if (previousDeleteTSThreshhold > 0) {
			String ssaFileNameInPrevious = stcPreviousRunPath + summaryFileName;
			SaveSummary(ssaFileNameInPrevious, timeSliceActions);	
			deleteOldFilesFromPreviousRun();
		}		
	}
	
	/**
	 * Writes only the current actions to a file named like the summary file with a "Before" or
	 * "After" extension, then prunes the debug folder.
	 */
	private void saveSummaryToDebug(String topNStatus) {
		if (numberOfWebTopnDebugFiles > 0) {
			String ssaFileNameInDebug = WEB_TOPN_DEBUG_PATH + techId + "_" + instanceId + "_" + ts + "_" + css + "." + topNStatus;
			SaveSummary(ssaFileNameInDebug, null);	
			deleteOldFilesFromDebug();
		}		
	}
	
	/**
	 * Collects the distinct timestamps of this instance's files, ascending, removes the newest
	 * previousDeleteTSThreshhold of them, and deletes files older than the last one removed. With
	 * timestamps 100, 200, 300 and 400 and a count of 2, files at 100 and 200 are deleted.
	 */
	private void deleteOldFilesFromPreviousRun() {
		
		File prevDir = new File(stcPreviousRunPath);
        String[] fileNames = prevDir.list();
        TreeMap tss = new TreeMap();
        
        for(int i = 0; i< fileNames.length; i++){
		    String name = fileNames[i];
		    Matcher m = STC_INSTANCE_FILENAME_PATTERN.matcher(name);
		    try {
				if(m.lookingAt()) {
					Long fileTs = Long.valueOf(m.group(3));
					tss.put(fileTs, null);
				}
			}
		    catch (Exception e) {
		    	SmartlinkLogger.logSevere("3010495", "Unable to delete file", null, e);
		    }
		}
		
		Long nTS = new Long(0);
		// If fewer timestamps exist than the count, nTS ends at the oldest one and nothing is
		// older; with no matching files it stays 0 and nothing is deleted.
		for(int i=0; i<previousDeleteTSThreshhold && tss.size()!=0; i++){ //tss is sorted by keys
			nTS = (Long)tss.lastKey();
			tss.remove(nTS);
		}
		
		FilenameFilter fileFilter = new FileOlderThanFilter(nTS);
		File[] files = prevDir.listFiles(fileFilter);
		
		if(files == null) {
			return;
		}
		
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			boolean isDeleted = f.delete();
			// The first failed delete stops the loop, so later old files stay until the next
			// prune.
			if(!isDeleted) {
				isSummaryActivated = false;
				SmartlinkLogger.logSevere("3010496", "Unable to delete file. No additional summary process will be done!", 
						new String[]{f.getPath()});
				return;
			}
		}
	}
	
	
	/**
	 * Same pruning as the previous-run folder, but in the debug folder with
	 * numberOfWebTopnDebugFiles; the Before, After and marker files of one slice share a
	 * timestamp, so they are kept or deleted together.
	 */
	private void deleteOldFilesFromDebug() {
		
		File prevDir = new File(WEB_TOPN_DEBUG_PATH);
        String[] fileNames = prevDir.list();
        TreeMap tss = new TreeMap();
        
        for(int i = 0; i< fileNames.length; i++){
		    String name = fileNames[i];
		    Matcher m = STC_INSTANCE_FILENAME_PATTERN.matcher(name);
		    try {
				if(m.lookingAt()) {
					Long fileTs = Long.valueOf(m.group(3));
					tss.put(fileTs, null);
				}
			}
		    catch (Exception e) {
		    	SmartlinkLogger.logSevere("3010495", "Unable to delete file.", null, e);
		    }
		}
		
		Long nTS = new Long(0);
		for(int i=0; i < numberOfWebTopnDebugFiles && tss.size()!=0; i++){ //tss is sorted by keys
			nTS = (Long)tss.lastKey();
			tss.remove(nTS);
		}
		
		FilenameFilter fileFilter = new FileOlderThanFilter(nTS);
		File[] files = prevDir.listFiles(fileFilter);
		
		if(files == null) {
			return;
		}
		
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			boolean isDeleted = f.delete();
			if(!isDeleted) {
				isSummaryActivated = false;
				SmartlinkLogger.logSevere("3010496", "Unable to delete file. No additional summary process will be done!", 
						new String[]{f.getPath()});
				return;
			}
		}
	}
	
    /**
     * Field order: slice, durations and counts, network time, web errors, both colorings, web
     * type, url id, "|user|location|", four sla values joined by '^' and four activeSla values;
     * both arrays need at least four entries.
     */
    private StringBuffer getWebRecordAsString(Action anAction)
    {
		StringBuffer builder = new StringBuffer();
        builder.append(String.valueOf(anAction.timeSlice)).append(',');
        builder.append(DoubleToTSString(anAction.allDuration)).append(',');
        builder.append(DoubleToTSString(anAction.completeDuration)).append(',');
        builder.append(String.valueOf(anAction.completeExecutions)).append(',');
        builder.append(DoubleToTSString(anAction.activeDuration)).append(',');
        builder.append(String.valueOf(anAction.activeExecutions)).append(',');
        builder.append(DoubleToTSString(anAction.staleDuration)).append(',');
        builder.append(String.valueOf(anAction.staleExecutions)).append(',');
        builder.append(DoubleToTSString(anAction.longestDuration)).append(',');
        builder.append(DoubleToTSString(anAction.completeDurationInTimeslice)).append(',');
        // These counts go through the same number format, so whole numbers print without fraction
        // digits.
        builder.append(DoubleToTSString(anAction.activeExecutionsOfCompletedTrans)).append(',');
        builder.append(DoubleToTSString(anAction.staleExecutionsOfCompletedTrans)).append(',');
        builder.append(DoubleToTSString(anAction.activeExecutionsForAvgGraph)).append(',');
        builder.append(DoubleToTSString(anAction.activeDurationForAvgGraph)).append(',');
        
        builder.append(DoubleToTSString(anAction.networkTime)).append(',');
        builder.append(String.valueOf(anAction.webErrors)).append(',');
        
        builder.append(anAction.incomingFullColor).append(',');
        builder.append(anAction.currentFullColor).append(',');
        builder.append(anAction.webType).append(',');
        builder.append(anAction.urlId).append(',');
        builder.append('|').append(anAction.userIdentifierId);
        builder.append('|').append(anAction.locationIdentifierId).append("|,");
		builder.append(anAction.sla[0]).append('^');	
		builder.append(anAction.sla[1]).append('^');
		builder.append(anAction.sla[2]).append('^');
		builder.append(anAction.sla[3]).append(','); 
		builder.append(anAction.activeSla[0]).append('^');	
		builder.append(anAction.activeSla[1]).append('^');
		builder.append(anAction.activeSla[2]).append('^');
		builder.append(anAction.activeSla[3]).append(',');
		
		return builder;
	}

    
    /**
     * Nine numeric fields, then both colorings and the url id, each followed by a comma.
     */
    private StringBuffer getRecordAsString(Action anAction)
    {
		StringBuffer builder = new StringBuffer();
        builder.append(DoubleToTSString(anAction.allDuration)).append(',');
        builder.append(DoubleToTSString(anAction.completeDuration)).append(',');
        builder.append(String.valueOf(anAction.completeExecutions)).append(',');
        builder.append(DoubleToTSString(anAction.activeDuration)).append(',');
        builder.append(String.valueOf(anAction.activeExecutions)).append(',');
        builder.append(DoubleToTSString(anAction.staleDuration)).append(',');
        builder.append(String.valueOf(anAction.staleExecutions)).append(',');
        builder.append(DoubleToTSString(anAction.longestDuration)).append(',');
        builder.append(DoubleToTSString(anAction.completeDurationInTimeslice)).append(',');
        
        builder.append(anAction.incomingFullColor).append(',');
        builder.append(anAction.currentFullColor).append(',');
        builder.append(anAction.urlId).append(',');

		return builder;
	}
	
    /**
     * Starts with a tab and '@', then the same nine numeric fields as an action record;
     * String.valueOf writes "null" for a null addition or tech id.
     */
    private StringBuffer buildInvokedRecord(InvokedAction anInvokedAction)
	{
		StringBuffer builder = new StringBuffer();
		builder.append("\t@").append(DoubleToTSString(anInvokedAction.allDuration)).append(',');
		builder.append(DoubleToTSString(anInvokedAction.completeDuration)).append(',');
		builder.append(String.valueOf(anInvokedAction.completeExecutions)).append(',');
		builder.append(DoubleToTSString(anInvokedAction.activeDuration)).append(',');
		builder.append(String.valueOf(anInvokedAction.activeExecutions)).append(',');
        builder.append(DoubleToTSString(anInvokedAction.staleDuration)).append(',');
		builder.append(String.valueOf(anInvokedAction.staleExecutions)).append(',');
		builder.append(DoubleToTSString(anInvokedAction.longestDuration)).append(',');
		builder.append(DoubleToTSString(anInvokedAction.completeDurationInTimeslice)).append(',');		
		builder.append(String.valueOf(anInvokedAction.invokedactivityAddition)).append(',');
		builder.append(String.valueOf(anInvokedAction.invokedTechId)).append(',');
		
		return builder;
	}

    /**
     * Only a name starting with "WW" is web; every other name, whatever its prefix, is non-web.
     */
    public int CalcFileType(String fileName) {
        File file = new File(fileName);
        String name = file.getName();
        if (name.substring(0, 2).equals("WW")) {
            return SMARTLINK_FILE_TYPE_WEB;
        } else {
            return SMARTLINK_FILE_TYPE_NWEB;
        }
    }
    
    
	
    private String DoubleToTSString(double dbl)
    {
    	return tsWithMiliFormat.format(dbl);
    }

    /**
     * Used on each coloring before it becomes a map key; a null color throws NullPointerException.
     */
    public static String RemoveSeqFromColor(String color) {
        return colorWithSequencePattern.matcher(color).replaceAll("");
    }
	
    /**
     * Drops web actions whose url id, decoded by TacBase64, is missing from topN; HashSet.contains
     * uses equals, so topN must hold Long values. Keys are collected first and removed in finally,
     * after iteration ends, which avoids ConcurrentModificationException.
     */
    void FilterTopN (Collection topN) {
    	
    	HashSet topNHash = new HashSet();
    	topNHash.addAll(topN);
    	
    	List actionsToDelete = new ArrayList();
        String key;
        Action action;
        
        Iterator it = actions.values().iterator();
        
        try {
            while (it.hasNext()) {
            	action = (Action)it.next();
            	if (action.webType == null) {
            		// Hitting any non-web action ends the scan; the finally block still removes
            		// the keys collected before it.
            		return;
            	}
            	Long currentColorLong = new Long(0);
            	currentColorLong = new Long(TacBase64.TACConvertFromBase64(action.urlId));
                if (!topNHash.contains(currentColorLong)) {
                	actionsToDelete.add(action.incomingFullColor + action.currentFullColor);
                }
        	}
        }
        catch (Exception e) {
            // A decoding error ends the scan; the keys collected so far are still removed below.
            SaveLastException(e);
        }
        finally{
        	it = actionsToDelete.iterator();
        	while (it.hasNext()) {
        		key = (String)it.next();
        		if (key == null) {
        			continue;
        		}
        		actions.remove(key);
            }
        }
    }
    
    /**
     * Filter the actions map by the filter threshold
     */
    public void Filter (double threshold) {

        String I3Other = "~////I3OTHER"; // key of the aggregated invoked action for small DB calls
        
        Iterator actionsIt = actions.keySet().iterator();
        
        while (actionsIt.hasNext()) {
        	Action action = (Action)actions.get(actionsIt.next());
            HashMap invokedActions = action.InvokedActions;
        	// Iterates a copy because the aggregated entry may be added to the real map during the
        	// loop, which would break an iterator over it.
        	HashMap invokedActionsMiror = new HashMap(invokedActions);
        	Iterator it = invokedActionsMiror.keySet().iterator();
        	while (it.hasNext()) {
        		InvokedAction anInvokedAction = (InvokedAction)invokedActions.get(it.next());
                //aggregate to other...
            	if(anInvokedAction.invokedTechId.equals("DB") &&
        	   (anInvokedAction.activeDuration	+
        		anInvokedAction.completeDuration < threshold) )
            	{
            		if (!action.InvokedActions.containsKey(I3Other)) {
            			//add new invoke to the action
            			InvokedAction i3OtherInvokedAction = new InvokedAction();
            			i3OtherInvokedAction.invokedactivityAddition = I3Other;
            			i3OtherInvokedAction.invokedTechId = "DB";
            			//only two fields that need to be initilized
            			action.InvokedActions.put(I3Other, i3OtherInvokedAction);
    				}
            		
            		InvokedAction i3OtherInvokedAction = (InvokedAction)action.InvokedActions.get(I3Other);
            		
            		i3OtherInvokedAction.completeDuration+=anInvokedAction.completeDuration;
            		i3OtherInvokedAction.completeExecutions+=anInvokedAction.completeExecutions;
            		
            		i3OtherInvokedAction.activeDuration+=anInvokedAction.activeDuration;
            		i3OtherInvokedAction.activeExecutions+=anInvokedAction.activeExecutions;
            		
            		i3OtherInvokedAction.staleDuration += anInvokedAction.staleDuration;
            		i3OtherInvokedAction.staleExecutions += anInvokedAction.staleExecutions;
            		
            		i3OtherInvokedAction.allDuration+=anInvokedAction.allDuration;
            		
            		// Counts and durations are summed, but the longest duration is the maximum of
            		// the merged entries.
            		i3OtherInvokedAction.longestDuration = Math.max(i3OtherInvokedAction.longestDuration, anInvokedAction.longestDuration);
            		i3OtherInvokedAction.completeDurationInTimeslice+=anInvokedAction.completeDurationInTimeslice;
            		anInvokedAction.isDeleted = true;
            	}
			}
        }
    }
    
    /**
     * Uses the shared threshold set by UpdateThresholdFilter.
     */
    public void Filter (){
        Filter(SmartlinkSummary.filterThreshold);
    }    
    
    /**
     * Counts '-' and '~' at index 1 or later, since each search starts at r + 1; "A-B~C-D" has
     * dashes at 1 and 5 and a tilde at 3, giving 3.
     */
    int CountColorLength(String color) {
        int i = 0;
        int r = 0;

        while (r != -1)
        {
            r = color.indexOf("-", r + 1);
            i++;
        }

        // Each loop also counts its final -1 result, which this decrement removes.
        i--;

        r = 0;

        while (r != -1)
        {
            r = color.indexOf("~", r + 1);
            i++;
        }

        i--;
        return i;
    }

    /**
     * Inner class, so it uses the outer instance's current file-name pattern and only matches
     * files of that instance id.
     */
    public class FileOlderThanFilter implements FilenameFilter {
        
        private long olderThanTime;
        
        public FileOlderThanFilter(long olderThanTime) {
            this.olderThanTime = olderThanTime;
        }
        
        /**
         * Accepts only instance files whose timestamp is below olderThanTime; names that don't
         * match or don't parse are rejected and so never deleted.
         */
        public boolean accept(File dir, String name) {
            Matcher m = STC_INSTANCE_FILENAME_PATTERN.matcher(name);
            try {
                if(!m.lookingAt()) {
                    // this is not an instance file
                    return false;
                }
                long fileTs = Long.parseLong(m.group(3));
                if(fileTs >= olderThanTime) { // file is new enough
                    return false;
                }                    
            }
            catch(Exception e) { //not an instance ts.
                return false;
            }
            return true; //file is an older file
        }
    }
}
