/*
 * Turns one time slice of serialized web activity detail records into an in-memory summary and,
 * when enabled, a comma-separated DSA side file. finish receives a length-prefixed byte array,
 * opens the slice, deserializes each record and hands it to addRecord. addRecord strips sequence
 * ids from colors, converts absolute seconds into offsets inside the slice, picks a grouping rule
 * and passes the activity to addActivity; the base class's finish then writes the summary.
 * Thresholds and weights are static, so every instance shares them, and the registry entries
 * registered at class load can change them at any later refresh. Rules given to setGroupingRules
 * apply only to records added after that call.
 */
package com.sydalia.insight.shared.stc.dispatcherSummary;

import com.sydalia.end2end.shared.E2EUtils;
import com.sydalia.insight.shared.stc.AbstractSmartlinkCollector;
import com.sydalia.insight.shared.stc.CollectorUtils;
import com.sydalia.insight.shared.stc.GroupingCalculator;
import com.sydalia.insight.shared.stc.GroupingRule;
import com.sydalia.insight.shared.stc.SmartLinkTopNNormalizationInterface;
import com.sydalia.insight.shared.stc.SmartlinkCollectors;
import com.sydalia.insight.shared.stc.SmartlinkLoggerInterface;
import com.sydalia.insight.shared.stc.SmartlinkSummaryWebRecord;
import com.sydalia.insight.shared.stc.StcNormalizationManager;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class is to aggregate summary records of web activities and sequences and save them in the 
 * file system.
 */
public class OnlineSmartlinkCollector extends BaseAbstractSmartlinkCollector {

	/**
	 * Number of top entries that getTopN returns for every scenario type; the "web-topn-threshold"
	 * registry value replaces it.
	 */
	static int topN = 100;

	/**
	 * Weight handed to each new WebActivityRecord; the "executions-vs-time-for-topn-grade"
	 * registry value replaces it.
	 */
	static int executionsVsAvgTimeWeight = 2;

	/**
	 * Weight handed to each new WebActivityRecord; the "sla-weight-for-topn-grade" registry value
	 * replaces it.
	 */
	static int slaWeight = 2;
	
	/**
	 * When false, addRecord leaves both the new color and the new URL text null on every activity,
	 * so rehash data carried by the records is ignored.
	 */
	static boolean enableWebRehash = true;

	/**
	 * Class-level logger used by all instances; the logger passed to the constructor goes only to
	 * the base class and the normalization manager.
	 */
	private static SmartlinkLoggerInterface logger = SmartlinkCollectors.getLogger();
    
    private List wcRules; // the WC grouping rules
    /**
     * Used only for root WS records; an empty list means those records get no grouping rule.
     */
    private List wsRules; // the URLs rules
    /**
     * Stays -1 until setGroupingRules runs, then holds the int value of the PAGE, TITLE or NONE
     * grouping type, which decides the text and hash that addRecord matches for WC records.
     */
    private int wcGroupingType;
    
    static {
    	// Each anonymous RegistryValue binds one registry name to one static field; setValue
    	// parses the text with Integer.parseInt, so a registry value of "250" sets the field to
    	// 250.
    	RegistryValue registryValue = new RegistryValue() {
			public String getName() {
				return "web-topn-threshold";
			}

			public void setValue(String aValue) {
				topN = Integer.parseInt(aValue);
			}
		};
    	
    	// Registered values are also reapplied by Updater's periodic refresh, so a registry change
    	// reaches running collectors without a restart.
    	Updater.add(registryValue);
    	registryValue = new RegistryValue() {
			public String getName() {
				return "web-top-titles-threshold";
			}

			public void setValue(String aValue) {
				topTitles = Integer.parseInt(aValue);
			}
    	};
    	
    	Updater.add(registryValue);
    	registryValue = new RegistryValue() {
			public String getName() {
				return "web-top-pp-threshold";
			}

			public void setValue(String aValue) {
				topPostParameters = Integer.parseInt(aValue);
			}
		};
    	
    	Updater.add(registryValue);
    	registryValue = new RegistryValue() {
			public String getName() {
				return "web-top-bpul-threshold";
			}

			public void setValue(String aValue) {
				topIdentifiers = Integer.parseInt(aValue);
			}
		};

    	Updater.add(registryValue);
    	registryValue = new RegistryValue() {
			public String getName() {
				return "web-topm-threshold";
			}

			public void setValue(String aValue) {
				topM = Integer.parseInt(aValue);
			}
		};
    	
    	Updater.add(registryValue);
    	registryValue = new RegistryValue() {
			public String getName() {
				return "executions-vs-time-for-topn-grade";
			}

			public void setValue(String aValue) {
				executionsVsAvgTimeWeight = Integer.parseInt(aValue);
			}
		};
    	
    	Updater.add(registryValue);
    	registryValue = new RegistryValue() {
			public String getName() {
				return "sla-weight-for-topn-grade";
			}

			public void setValue(String aValue) {
				slaWeight = Integer.parseInt(aValue);
			}
		};
    	
		Updater.add(registryValue);
		registryValue = new RegistryValue() {
			public String getName() {
				return "sts-enable-web-rehash";
			}

			public void setValue(String aValue) {
				// Any text other than "true" in any letter case, for example "yes", turns
				// rehashing off.
				enableWebRehash = aValue != null && aValue.equalsIgnoreCase("true");
			}
		};

		Updater.add(registryValue);

		// Applies the registry once now, so the first instance already sees configured values; a
		// parameter missing from the registry keeps its default above and only logs a warning.
		Updater.update();
	}
    
    /**
     * Specific constructor for Web type 
     *  
     * @param aTechnology The collecting technology: WS/WC
     * @param anInstanceId
     * @param aPath - the path + prefix of the of the file to write in
     * @param aLogger
     * @throws PssInternalException
     */
    public OnlineSmartlinkCollector(
        String aTechnology, 
        String anInstanceId, 
        String aPath,
        SmartlinkLoggerInterface aLogger) 
            throws PssInternalException {
        
        // The instance id arrives as text and must be a decimal integer, otherwise
        // Integer.parseInt throws NumberFormatException before any field is set.
        super(aTechnology,
              Integer.parseInt(anInstanceId),
              aPath,
              aLogger);

        // Each instance gets its own StcNormalizationManager, built with the constructor's logger.
        SmartLinkTopNNormalizationInterface topnNormalizationManager = new StcNormalizationManager(aLogger); 
        setNormalizationInterface(topnNormalizationManager);
        
        wcGroupingType = -1;
        wcRules = new ArrayList();
        wsRules = new ArrayList();
    }
    
    /**
     * Opens the slice through the base class first, because the DSA name below is derived from the
     * file name that call sets.
     */
    public void initSlice(long aTimeslice, int aCss) {
        long startSummaryTime = System.currentTimeMillis();

        logger.logFiner("STARTING initSlice [timeslice = " + aTimeslice + "]");

        super.initSlice(aTimeslice, aCss);
        
        String fileName = getFilename();
        // Replaces the last three characters of the summary file name, so a name ending in ".abc"
        // gives the DSA file a name ending in ".dsa"; the name must be at least three characters
        // long.
        initDsaFile(fileName.substring(0, fileName.length() - 3) + "dsa");

        logger.logFiner(
            "FINISHED initSlice [timeslice = " 
                + aTimeslice + ", elapsed time = " 
                + ((float) (System.currentTimeMillis() - startSummaryTime) / 1000f) 
                + " seconds]");
    }

    
    /**
     * This method will parse the detail array, and add the records to the in-mem summary object.
     * The file will be created to disk by calling the super.finish() method.
     */
    public boolean finish(
        byte[] aDataArray, 
        String aJrVersion, 
        String aTechnology, 
        int anInstanceId, 
        long aTimeslice, 
        int aCss) {

        long startSummaryTime = System.currentTimeMillis();

        logger.logFine("STARTING reading data [instance=" + anInstanceId 
                 + ", timeslice=" + aTimeslice + "]");
        
        // construct a file name and call initSlice
        long timeslice = aTimeslice / 1000;
        // The timeslice arrives in milliseconds and is passed on in seconds, for example 60000
        // becomes 60, while the log lines keep showing the millisecond value.
        initSlice(aTechnology, anInstanceId, timeslice, aCss);

        setJrVersion(aJrVersion);

        try {
            // parse detail data file into a summery objects.
            byte[] dataBytes = aDataArray;
            // Reused for every 4-byte length prefix.
            byte[] lengthBytes = new byte[4];
            int currPos = 0;
            
            // Each entry is a 4-byte length followed by that many serialized bytes; if a prefix
            // decodes to 120, the record spans the next 120 bytes and currPos advances by 124. An
            // empty array adds no records but the slice is still finished.
            while (currPos < dataBytes.length) {
                System.arraycopy(dataBytes, currPos, lengthBytes, 0, 4);
                currPos += 4;
                int length = E2EUtils.byteArrayToInt(lengthBytes);
                byte[] recordBytes = new byte[length];
                System.arraycopy(dataBytes, currPos, recordBytes, 0, length);
                currPos += length;
                // A payload that deserializes to any other type throws ClassCastException, which
                // the catch below handles.
                SmartlinkSummaryWebRecord record = (SmartlinkSummaryWebRecord) E2EUtils.byteArrayToObject(recordBytes);
                                
                // Add the record to the internal STC object.
                logger.logFiner("Adding record to SMT obj. "+record.toSTCString(aTimeslice));
                
                addRecord(record);
            }
        } catch (Exception e) {
            // Any failure here (a truncated prefix or payload, deserialization, the cast or
            // addRecord) stops the loop; records added before it stay, and finish below still runs
            // on them. The whole input is logged as text.
            logger.logSevere("3010540", "Error occurred while parsing detailed data", new String[] { new String(aDataArray) }, e);
        }

        logger.logFine("FINISHED reading data [instance=" + anInstanceId 
            + ", timeslice=" + aTimeslice + ", " 
            + "elapsed time=" + ((float) (System.currentTimeMillis() - startSummaryTime) / 1000f) + " seconds]");
        
        return finish();
    }
    
    /**
     * Adds a single detail record read from detail file
     * 
     * @param aSmartlinkWebRecord
     * @throws PssInternalException In case an unexpected error occurs
     */
    public void addRecord(SmartlinkSummaryWebRecord aSmartlinkWebRecord)
        throws PssInternalException {
        // Both colors carry a sequence id, but the id is read only from the current activity
        // addition.
        String incomingColoring = aSmartlinkWebRecord.getIncomingColoring();
        String currentActivityAddition = aSmartlinkWebRecord.getCurrentActivityAddition();
        boolean isRoot = CollectorUtils.isRoot(incomingColoring);
        String sequenceId = CollectorUtils.getSequenceFromColor(currentActivityAddition);
        
        // if we don't have a sequence id, discard record
        if ((sequenceId == null) || sequenceId.equals("")) {
            // A record without a sequence id is logged and dropped without an exception, so
            // parsing of later records continues.
            logger.logSevere("6552007", "Record with no sequence id will be deleted", 
                    new String[] {incomingColoring + currentActivityAddition, 
                            aSmartlinkWebRecord.getUrlText()});
        } else {
            // Root status is taken from the original incoming color, and only non-root incoming
            // colors lose their sequence.
            if (!isRoot) {
                 incomingColoring = CollectorUtils.removeSequenceFromColor(incomingColoring);
            }
            currentActivityAddition = CollectorUtils.removeSequenceFromColor(currentActivityAddition);

            boolean shouldCalcDuration = aSmartlinkWebRecord.shouldCalculateDurationBySMT();
            boolean active = aSmartlinkWebRecord.isActive();
            
            // The weights are read when each record is added, so a registry refresh mid-slice
            // affects only later records.
            AbstractSmartlinkCollector.WebActivityRecord activityRecord = new AbstractSmartlinkCollector.WebActivityRecord(
                incomingColoring, 
                currentActivityAddition, 
                executionsVsAvgTimeWeight, 
                slaWeight, 
                shouldCalcDuration);

            String technology = aSmartlinkWebRecord.getStcType();
            
            activityRecord.setTechnology(technology);
            
            // url data
            String urlText = aSmartlinkWebRecord.getUrlText();
            activityRecord.setUrlText(urlText);
            activityRecord.setActive(active);
            activityRecord.setEnvironmentId(aSmartlinkWebRecord.getEnvironmentId());
            
            
            // extract rehash colors from smartlink web record.
            String newCurrentColor = null;
            String newUrlText = null;
            
            if (enableWebRehash) {
                newCurrentColor = aSmartlinkWebRecord.getNewCurrentColor();
                
                if (!E2EUtils.isStrEmptyOrNull(newCurrentColor)) {
                    newCurrentColor = CollectorUtils.removeSequenceFromColor(newCurrentColor);
                }

                newUrlText = aSmartlinkWebRecord.getNewUrlText();
                
                if (E2EUtils.isStrEmptyOrNull(newUrlText)) {
                    if (!E2EUtils.isStrEmptyOrNull(newCurrentColor)) {
                        // without a new URL text, drop a new color whose hash differs from the current one
                        String newHash = CollectorUtils.getHashFromWCRootColor(newCurrentColor);
                        String currentHash = CollectorUtils.getHashFromWCRootColor(currentActivityAddition);
                        
                        // If either hash cannot be extracted and comes back null, the new color is
                        // kept.
                        if (newHash != null && currentHash != null && !newHash.equals(currentHash)) {
                            newCurrentColor = null;
                        }
                    }
                }            	
            }
            
            activityRecord.setNewCurrentColor(newCurrentColor);
            activityRecord.setNewUrlText(newUrlText);
            
        
            // calculate times, according to timeslice and css
            long timeslice = this.getTimeslice();
            // Times become offsets from the slice start: with timeslice 1000 and a record start of
            // 1012.5, startTime is 12.5.
            double startTime = aSmartlinkWebRecord.getStartTimeSec() - timeslice;
            double origStartTime = aSmartlinkWebRecord.getOrigStartTimeSec() - timeslice;
            // A finished record ending at 1015 gives endTime 15 and a total of 2.5; an active
            // record is counted up to css instead, so with css 60 the total is 47.5.
            double endTime = active ? this.getCss() : aSmartlinkWebRecord.getEndTimeSec() - timeslice;
            
            // A span whose end precedes its start counts as zero.
            float totalTime = (float)Math.max(endTime - startTime, 0d);
            
            boolean isWS = technology.equals("WS");
            
            // Network time counts only for technology exactly "WS"; every other type records zero.
            float networkTime = isWS ? (float)aSmartlinkWebRecord.getNetworkPeriodSec() : 0;
    
            boolean isError = aSmartlinkWebRecord.isError();
            boolean isNR = aSmartlinkWebRecord.isNRActivity();
            boolean isCached = aSmartlinkWebRecord.isCached();
            int sla = aSmartlinkWebRecord.getStcSla();
            long bytes = (long)aSmartlinkWebRecord.getBytesTotal();

            // Longest and shortest durations are measured from the original start time, not
            // startTime: with original start 1010, end 1015 and timeslice 1000, both are 5 while
            // the total above is 2.5.
            float longestTime = (float)Math.max(endTime - origStartTime, 0d);
            float shortestTime = (float)Math.max(endTime - origStartTime, 0d);
            float timeToFirstByte = (float)aSmartlinkWebRecord.getFirstBytePeriodSec();
            float renderingTime = (float)aSmartlinkWebRecord.getRenderingPeriodSec();
    
            if (shouldCalcDuration) { // durations are calculated by the SMT
            	// Overrides the sla with 3 and zeroes the four duration values, while total and
            	// network time are still added below.
            	sla = 3;
            	longestTime = 0;
            	shortestTime = 0;
            	timeToFirstByte = 0;
            	renderingTime = 0;
            }
    
            // add the sequence step to the activity
            activityRecord.addSequence(
                sequenceId, 
                totalTime, 
                networkTime, 
                isError ? 1 : 0, 
                isNR ? 1 : 0, 
                isCached ? 1 : 0, 
                sla, 
                bytes);
            
            // Each detail record counts as exactly one execution.
            activityRecord.addExecutions(1);

            activityRecord.setLongestDuration(longestTime);
            activityRecord.setShortestDuration(shortestTime);
            
            activityRecord.addFirstByteTime(timeToFirstByte);
            // Active records add zero rendering time, whatever the record reports.
            activityRecord.addRenderingTime(active ? 0 : renderingTime);
            
            if (aSmartlinkWebRecord.isAbandoned()) {
                activityRecord.addAbandonedExecutions(1);
            }

            activityRecord.setIsAjax(aSmartlinkWebRecord.isAjax());
            String title = aSmartlinkWebRecord.getTitle();
            activityRecord.setPageTitle(title);
            activityRecord.setContentTypeId(aSmartlinkWebRecord.getFileTypeId());
            activityRecord.setContentTypeText(aSmartlinkWebRecord.getFileType());
            activityRecord.setUserIdentifierText(aSmartlinkWebRecord.getAppUserName());
            long locationID = aSmartlinkWebRecord.getLocationId();
            // A location id of 0 becomes an empty string; any other id is stored as its base64
            // text.
            activityRecord.setLocationIdentifierBase64(locationID == 0 ? "" :
            	CollectorUtils.convertToBase64(locationID));
            activityRecord.setLocationIdentifierText(aSmartlinkWebRecord.getLocationText());
            activityRecord.setBrowserTypeIdentifierText(aSmartlinkWebRecord.getUserAgent());
            activityRecord.setPlatformIdentifierText(aSmartlinkWebRecord.getUserPlatform());
            activityRecord.setMethodTypeIdentifierText(aSmartlinkWebRecord.getHttpMethod());
            
            // The hashes are read from the activity record after its URL text and page title have
            // been set above.
            String urlHash = Long.toString(activityRecord.getURLHash());
            String titleHash = Long.toString(activityRecord.getTitleHash());
            // Page grouping matches URL text and URL hash; any other WC type matches title text
            // and title hash.
            boolean isPageGroupingForWC = (wcGroupingType == GroupingCalculator.GROUPING_TYPE_PAGE.intValue());            		
            
            // Only root records get a rule: WS roots use the URL rules when any exist, WC roots
            // use the configured type unless it is NONE, and non-root records always get
            // NOT_AVAILABLE.
            GroupingRule groupingRule = isRoot ?
                (isWS ?
                    (wsRules.isEmpty() ?
                        GroupingRule.NOT_AVAILABLE :
                            GroupingCalculator.getGroupingRule(
                                GroupingCalculator.GROUPING_TYPE_URL.intValue(), 
                                urlText, 
                                urlHash, 
                                wsRules)) :
                    (wcGroupingType == GroupingCalculator.GROUPING_TYPE_NONE.intValue() ?
                        GroupingRule.NOT_AVAILABLE :
                            GroupingCalculator.getGroupingRule(
                                wcGroupingType, 
                                isPageGroupingForWC ? urlText : title,
                                isPageGroupingForWC ? urlHash : titleHash, 
                                wcRules))) :
                GroupingRule.NOT_AVAILABLE;
            activityRecord.setGroupingRule(groupingRule);
    
            // Passes the slice-relative start and end, so an active activity ends at css here as
            // well.
            addActivity(activityRecord, active, startTime, endTime, sequenceId);
            
            // A DSA line is written only when the flag is set and the channel is open.
            if (writeDsaFlag && channel != null) {
                addToDsa(aSmartlinkWebRecord);
            }
        }
    }

    /**
     * The scenario type is ignored; every scenario uses the same shared threshold.
     */
    protected int getTopN(int aScenarioType) {
        return topN;
    }
        
    /**
     * Builds one line of 30 comma-separated raw record values, each followed by a comma; colors
     * keep their sequence ids and the rehash filtering of addRecord is not applied.
     */
    private void addToDsa(SmartlinkSummaryWebRecord aSmartlinkWebRecord) {
        StringBuffer stringBuffer = new StringBuffer();

        // Times are relative to the slice start, but unlike the summary the end time of an active
        // record is not replaced by css.
        stringBuffer.append(CollectorUtils.toString(
                aSmartlinkWebRecord.getOrigStartTimeSec() - this.getTimeslice())).append(',');
        stringBuffer.append(CollectorUtils.toString(
                aSmartlinkWebRecord.getEndTimeSec() - this.getTimeslice())).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getStcType()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getIncomingColoring()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getCurrentActivityAddition()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getEnvironmentId()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.isActive()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.isError()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.isNRActivity()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.isCached()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.isAbandoned()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.isAjax()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getStcSla()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getNetworkPeriodSec()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getBytesTotal()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getFirstBytePeriodSec()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getRenderingPeriodSec()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getUrlText()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getTitle()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getFileTypeId()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getFileType()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getAppUserName()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getLocationId()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getLocationText()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getUserPlatform()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getUserAgent()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getHttpMethod()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getNewCurrentColor()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.getNewUrlText()).append(',');
        stringBuffer.append(aSmartlinkWebRecord.shouldCalculateDurationBySMT()).append(',');
        
        stringBuffer.append('\n');

        try {
            // The text is encoded with the platform default charset and written through the shared
            // channel and buffer in chunks of the buffer's capacity.
            CollectorUtils.writeInChunks(stringBuffer.toString().getBytes(), 
                                         channel, 
                                         buffer, 
                                         buffer.capacity());
        } catch (IOException e) {
            // A write failure is only logged; the record is already in the summary.
            logger.logWarning("3010547", "Couldn't write to DSA file", new String[] { dsa.getName() }, e);
        }
    }

    public void stop() {
        // The grouping caches are reached through static calls, so this persists class-level state
        // and not only this instance's data.
        GroupingCalculator.persistCaches();
    }

	/**
	 * Each call replaces all rules: both lists are cleared first, and for each type whose rules
	 * are loaded the matching GroupingCalculator cache is cleared.
	 */
	public void setGroupingRules(Map aRulesMap) {
		wsRules.clear();
		wcRules.clear();
		
		// URL rules feed only the WS list and never change wcGroupingType.
		if (aRulesMap.containsKey(GroupingCalculator.GROUPING_TYPE_URL)) {
			wsRules.addAll((Collection) aRulesMap.get(GroupingCalculator.GROUPING_TYPE_URL));
			GroupingCalculator.clearCache(GroupingCalculator.GROUPING_TYPE_URL);
		}

		if (aRulesMap.containsKey(GroupingCalculator.GROUPING_TYPE_PAGE)) {
			wcGroupingType = GroupingCalculator.GROUPING_TYPE_PAGE.intValue();
			wcRules.addAll((Collection) aRulesMap.get(GroupingCalculator.GROUPING_TYPE_PAGE));
			GroupingCalculator.clearCache(GroupingCalculator.GROUPING_TYPE_PAGE);
			// When both WC types are present, PAGE wins and the TITLE rules are dropped with a
			// warning that names the instance id.
			if (aRulesMap.containsKey(GroupingCalculator.GROUPING_TYPE_TITLE)) {
				logger.logWarning("6552003", 
					"Instance received both WC grouping types: Titles and Pages. The Titles grouping type will be ignored!",
						new String[] { Integer.toString(getInstanceId()) });
			}
		} else if (aRulesMap.containsKey(GroupingCalculator.GROUPING_TYPE_TITLE)) {
			wcGroupingType = GroupingCalculator.GROUPING_TYPE_TITLE.intValue();
			wcRules.addAll((Collection) aRulesMap.get(GroupingCalculator.GROUPING_TYPE_TITLE));
			GroupingCalculator.clearCache(GroupingCalculator.GROUPING_TYPE_TITLE);
		} else {
			// NONE makes addRecord give every WC root record NOT_AVAILABLE.
			wcGroupingType = GroupingCalculator.GROUPING_TYPE_NONE.intValue();
		}
	}
}
