package com.sydalia.insight.shared.stc;

import com.sydalia.insight.shared.stc.dispatcherSummary.RegistryValue;
import com.sydalia.insight.shared.tacInfra.TacBase64;
import com.sydalia.insight.shared.stc.dispatcherSummary.Updater;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is an abstract implementation of the SmartlinkCollector.
 */
public abstract class AbstractSmartlinkCollector implements SmartlinkCollector {

	protected static final int BYTE_BUFFER_SIZE = 1024;
	
	private static final String VERSION = "9.6.3";

	private static boolean writeToDebugFile = true;
	private static int numberOfNsaSlicesToKeep = 4;
	
	/**
	 * Highest number of unique titles to store per URL.
	 */
	protected static int topTitles = 50;
	
	/**
	 * Highest number of unique post parameters (new current colors) to store
	 * per URL.
	 */
	protected static int topPostParameters = 5;

	/**
	 * Highest number of unique user, location, platform, browser combinations
	 * to store per URL.
	 */
	protected static int topIdentifiers = 5;

	/**
	 * Highest number of invoked nodes to keep before the rest are aggregated.
	 */
	protected static int topM = 10;

	private static int wcSequenceAggregationThreshold = 100;

	private static int nonWcSequenceAggregationThreshold = 5;

	private static float dbExitPointDurationThreshold;

	private static double neverEndingThreshold = 60*60;
	
	private String technology;
	private long timeslice;
	private int css;
	private int instanceId;
	private boolean writeTacDebugText;
	private File path;
	private String fileName;
	private static SmartlinkLoggerInterface logger;
	private StsDataManager stsDataManager;
	private SmartLinkTopNNormalizationInterface topnNormalizationManager;
	private String jrVersion;
	
	private Map activities;
	private List filteredRoots;
	private List filteredNodes;
	private Aggregator topmAggregator;
	
	private Map sequencesTimePositionsByDepthsMap;

	static {

		// Each registry value overrides a threshold by name. A failure to parse propagates out of
		// the update.
		RegistryValue registryValue = new RegistryValue() {
			public String getName() {
				return "non-wc-sequence-aggregation-threshold";
			}

			public void setValue(String aValue) {
				nonWcSequenceAggregationThreshold = Integer.parseInt(aValue);
			}
		};
		Updater.add(registryValue);

		registryValue = new RegistryValue() {
			public String getName() {
				return "wc-sequence-aggregation-threshold";
			}

			public void setValue(String aValue) {
				wcSequenceAggregationThreshold = Integer.parseInt(aValue);
			}
		};
		Updater.add(registryValue);

		registryValue = new RegistryValue() {
			public String getName() {
				return "db-exit-point-duration-threshold";
			}

			public void setValue(String aValue) {
				dbExitPointDurationThreshold = Float.parseFloat(aValue);
			}
		};
		Updater.add(registryValue);

		registryValue = new RegistryValue() {
			public String getName() {
				return "sts-prev-file-ts-count-in-collector";
			}

			public void setValue(String aValue) {
				numberOfNsaSlicesToKeep = Integer.parseInt(aValue);
				// A count of zero or less also turns off the NSA debug file.
				writeToDebugFile = numberOfNsaSlicesToKeep > 0;
			}
		};
		Updater.add(registryValue);

		registryValue = new RegistryValue() {
			public String getName() {
				return "never-ending-threshold";
			}

			public void setValue(String aValue) {
				neverEndingThreshold = Integer.parseInt(aValue);
			}
		};
		Updater.add(registryValue);

		// The stored values are applied once, when the class loads.
		Updater.update();
	}

	/**
	 * Constructor.
	 * 
	 * @param aTechnology The technology of the collector.
	 * @param anInstanceId The instance ID.
	 * @param aPath The directory of the NSA debug files.
	 * @param aLogger The logger.
	 * @throws PssInternalException If an internal error occurs.
	 */
	public AbstractSmartlinkCollector(String aTechnology, int anInstanceId,
			String aPath, SmartlinkLoggerInterface aLogger)
			throws PssInternalException {
		this.technology = aTechnology;
		this.instanceId = anInstanceId;
		this.path = new File(aPath);
		this.path.mkdirs();
		// The logger is static, so the last collector constructed sets it for every instance.
		logger = aLogger;
		stsDataManager = new StsDataManager();
		stsDataManager.addActivityTable("SL_SUMMARY_TABLE",
				new String[]{"SL_SUMMARY_RECORD"});

		activities = new HashMap();
		filteredRoots = new ArrayList();
		filteredNodes = new ArrayList();
		// The top-m aggregator adds the colors of dropped nodes to this collector's filtered-nodes
		// list.
		topmAggregator = new Aggregator.TopmAggregator() {

			List getFilteredList() {
				return AbstractSmartlinkCollector.this.filteredNodes;
			}
		};
		sequencesTimePositionsByDepthsMap = new HashMap();
	}

	/**
	 * Init theslice of this colletor
	 * 
	 * @param aTimeslice The timeslice of this collector.
	 * @param aCss The css of this collector.
	 */
	public void initSlice(long aTimeslice, int aCss) {
		// The timeslice is kept in milliseconds for the summary table. getTimeslice and the
		// old-file cleanup divide by 1000 to get back the value as it was passed in.
		this.timeslice = aTimeslice * 1000L;
		this.css = aCss;
		// The file name carries technology, instance, timeslice and css, for example
		// "WW_3_1200000000_300.nsa". deleteOldFiles parses this layout, so the two must stay in
		// step.
		this.fileName = new StringBuffer().append(technology).append("_")
				.append(instanceId).append("_").append(aTimeslice).append("_")
				.append(css).append(".nsa").toString();

		// Per-slice state is emptied here, so a collector object can be reused for the next slice
		// without carrying records across.
		activities.clear();
		filteredRoots.clear();
		filteredNodes.clear();
		sequencesTimePositionsByDepthsMap.clear();
	}

	/* (non-Javadoc)
	 * @see com.sydalia.insight.shared.stc.SmartlinkCollector#initSlice(java.lang.String, int, long, int)
	 */
	public void initSlice(String aTechnology, int anInstanceId, long aTimeslice, int aCss) {
		this.technology = aTechnology;
		this.instanceId = anInstanceId;
		
		initSlice(aTimeslice, aCss);
	}

	protected void setJrVersion(String aJrVersion) {
		this.jrVersion = aJrVersion;
	}

	protected String getTechnology() {
		return technology;
	}

	protected int getInstanceId() {
		return instanceId;
	}

	protected long getTimeslice() {
		return timeslice / 1000L;
	}

	protected int getCss() {
		return css;
	}

	/**
	 * Gets the name of the NSA file.
	 * 
	 * @return The name of the NSA file.
	 */
	protected String getFilename() {
		return fileName;
	}

	protected void setNormalizationInterface(
			SmartLinkTopNNormalizationInterface aSmartLinkTopNNormalizationInterface) {
		this.topnNormalizationManager = aSmartLinkTopNNormalizationInterface;
	}

	/**
	 * Adds an activity record.
	 * 
	 * @param anActivityRecord The ActivityRecord to add.
	 * @param isActiveTransaction True if the record is still active.
	 * @param startTime The start time of the activity.
	 * @param endTime The end time of the activity.
	 * @param sequence The sequence the activity belongs to.
	 * @return The newly added <code>ActivityRecord</code>, or null if the
	 *         transaction was dropped as never-ending.
	 * @throws com.sydalia.shared.util.exception.PssInternalException If an
	 *             internal error occurs.
	 */
	protected ActivityRecord addActivity(ActivityRecord anActivityRecord,
			boolean isActiveTransaction, double startTime, double endTime, String sequence) throws PssInternalException {

		// Active transactions that have run longer than the threshold (3600 seconds by default)
		// are logged and dropped, and null is returned. Callers must therefore handle a null
		// result.
		if (isActiveTransaction
				&& (endTime - startTime > neverEndingThreshold)) {
			logger
					.logWarning(
							"3010458",
							new StringBuffer()
									.append(
											"Deleting a never-ending transaction with color = '")
									.append(anActivityRecord.fullColor).append(
											"' and url = '").append(
											anActivityRecord.urlText).append(
											"'.").toString(),
							new String[]{anActivityRecord.fullColor,
									anActivityRecord.urlText});

			logger
					.logFiner(new StringBuffer().append(
							"Deleting a never-ending transaction: ").append(
							anActivityRecord).toString());

			return null;
		}

		Integer env = new Integer(anActivityRecord.getEnvironmentId());
		Wrapper envWrapper = (Wrapper) activities.get(env);

		if (envWrapper == null) {
			envWrapper = new EnvironmentWrapper();
			activities.put(env, envWrapper);
		}

		ActivityRecord retRecord = envWrapper.addActivityRecord(anActivityRecord);
		// Only records with a sequence take part in the overlap sharing. Without one, the record
		// has no time positions, so updated duration is just its duration.
		if (sequence != null && !sequence.equals("")) {
			// A negative span is clamped to zero length, so its end never sorts ahead of its start
			// and the sharing walk always sees the record open before it closes.
			if (endTime < startTime) {
				endTime = startTime;
			}
			TimePosition start = new TimePosition(retRecord, startTime, true);
			TimePosition end = new TimePosition(retRecord, endTime, false);
			Map sequenceTimePositionsByDepthMap = (Map) sequencesTimePositionsByDepthsMap.get(sequence);
			if (sequenceTimePositionsByDepthMap == null) {
				sequenceTimePositionsByDepthMap = new HashMap();
				sequencesTimePositionsByDepthsMap.put(sequence, sequenceTimePositionsByDepthMap);
			}
			Integer treeDepth = CollectorUtils.getColorDepth(retRecord.incomingColor);
			List treeDepthTimePositionsList = (List) sequenceTimePositionsByDepthMap.get(treeDepth);
			if (treeDepthTimePositionsList == null) {
				treeDepthTimePositionsList = new ArrayList();
				sequenceTimePositionsByDepthMap.put(treeDepth, treeDepthTimePositionsList);
			}
			treeDepthTimePositionsList.add(start);
			treeDepthTimePositionsList.add(end);
			
		}
		else {
			retRecord.updatedDuration = retRecord.duration;
			for (Iterator iterator = retRecord.sequences.iterator(); iterator.hasNext();) {
				((ActivityRecord.Sequence) iterator.next()).setUpdatedDurationToDuration();
			}
		}
		return retRecord;
	}

	/**
	 * Summarize activity records; send them to summary table; if necessary,
	 * delete old files.
	 */
	public boolean finish() {

		long startSummaryTime = System.currentTimeMillis();
		logger.logFine(new StringBuffer().append("STARTING summary [instance=")
				.append(instanceId).append(", timeslice = ").append(getTimeslice())
				.append("]").toString());

		boolean result = true;

		// Overlap sharing must run before top-n filtering and aggregation, because those merge
		// records and would add updated durations that are not yet complete.
		calculateUpdatedDurationForSimultaneousActivities();
		
		writeTacDebugText = CollectorUtils.isTacDebugEnabled(instanceId, technology);

		// A failure while filtering is logged but does not stop the slice. Data is still sent,
		// possibly unfiltered.
		try {
			for (Iterator iterator = activities.values().iterator(); 
					iterator.hasNext();) {
				Wrapper next = (Wrapper) iterator.next();
				filterTopnActivities(next);
				// Top-m node aggregation is applied only for the "WW" technology.
				if (technology.equals("WW")) {
					filterTopmActivities(next);
				}
			}
		} catch (PssInternalException e) {
			logger.logWarning("3010537",
					"Failed to write to NSA debug file", null, e);
		}

		try {
			sendData();
		} catch (PssInternalException e) {
			logger.logSevere("3010502",
					"Couldn't load summarized data",
					new String[]{Integer.toString(instanceId)}, e);
			result = false;
		} catch (IOException e) {
			logger.logSevere("3010537",
					"Failed to write to NSA debug file",
					new String[]{fileName}, e);
			result = false;
		}

		logger.logFine(new StringBuffer().append(
				"FINISHED summary [instance=").append(instanceId).append(
				", timeslice = ").append(getTimeslice()).append(
				", elapsed time = ").append(
				(System.currentTimeMillis() - startSummaryTime) / 1000.0F)
				.append(" seconds]").toString());
		return result;
	}
	
	private void initiateUpdateDurationToDuration(List levelList, String aSequenceId) {
		
		TimePosition currPos;
		for (int idx = 0 ; idx < levelList.size() ; idx++) {
			currPos = (TimePosition) levelList.get(idx);
			if (currPos.isStartTime) {
				currPos.record.updatedDuration = currPos.record.duration;
				currPos.record.setUpdatedDurationToDurationForSequenceId(aSequenceId);
			}
		}
	}
	
	private void calculateUpdatedDurationPerTreeLevel(List levelList, String sequenceId) {
		Collections.sort(levelList);
		int numberOfRecords = levelList.size();
		List currentOpenRecordsList = new ArrayList();

		// The list always holds a start and an end per record, so it is never empty here. After
		// sorting, the walk looks at each pair of neighbouring positions and uses the earlier one
		// to open or close a record before sharing out the gap that follows it.
		TimePosition smaller = ((TimePosition) levelList.get(0));
		TimePosition greater;
		ActivityRecord currRecord;
		int lastIndex = 1; 
		while (lastIndex < numberOfRecords) {
			greater = ((TimePosition) levelList.get(lastIndex++));
			// An end position closes only the first matching open record, found by identity. The
			// start is placed in the list before the end, so the record must already be open when
			// its end comes.
			if (!smaller.isStartTime) {
				for (int i = 0; i < currentOpenRecordsList.size(); i++) {
					currRecord = ((ActivityRecord) currentOpenRecordsList.get(i));
					if (currRecord == smaller.record) {
						currentOpenRecordsList.remove(i);
						break;
					}
				}
			}
			else {
				currentOpenRecordsList.add(smaller.record);
			}
			if (currentOpenRecordsList.size() > 0) {
				// Each record open across the gap between two consecutive sorted time positions
				// gets an equal share of that gap. Example: records A and B both open from 2.0 to
				// 5.0 give 3.0 / 2 = 1.5 to each, so overlapping work at one depth is counted once
				// in total, not twice.
				float sharedDuration = ((float) (greater.time - smaller.time)) / currentOpenRecordsList.size();
				for (int idx = 0 ; idx < currentOpenRecordsList.size() ; idx++) {
					currRecord = (ActivityRecord) currentOpenRecordsList.get(idx);
					currRecord.addUpdatedDuration(sharedDuration);
					// Shared time should never exceed the record's own duration. The 0.0001 margin
					// allows for float rounding, so a warning and a dump of the whole level list
					// are logged only for a real overrun.
					if (currRecord.updatedDuration > currRecord.duration
							&& currRecord.updatedDuration - currRecord.duration > 0.0001) {
						logger.logWarning("3010461",new StringBuffer().append("Record updatedDuration is greater than duration. updatedDuration=")
										  .append(currRecord.updatedDuration).append(", ")
										  .append("duration=").append(currRecord.duration).append(", fullColor=")
										  .append(currRecord.fullColor).append(", Sequences list size= ")
										  .append(currRecord.sequences.size()).append(" Sequence id= ")
										  .append(sequenceId).append(" Level list size=").append(levelList.size()).toString(),
										  new Object[] {String.valueOf(currRecord.updatedDuration),String.valueOf(currRecord.duration),currRecord.fullColor,String.valueOf(currRecord.sequences.size()),String.valueOf(sequenceId)});
						for (int i = 0; i < levelList.size(); i++) {
							TimePosition currTimePos = (TimePosition)levelList.get(i);
							logger.logWarning("3010462",new StringBuffer().append("Record isStart=")
									.append(currTimePos.isStartTime).append(", time=").append(currTimePos.time).append(", ")
									.append("fullColor=").append(currTimePos.record.fullColor).toString(),
											  new Object[] {String.valueOf(currTimePos.isStartTime),String.valueOf(currTimePos.time),currTimePos.record.fullColor});
						}
							
					}
					currRecord.addUpdatedDurationForSequenceId(sequenceId, sharedDuration);
				}
			}
			smaller = greater;
		}
	}

	private void calculateUpdatedDurationForSimultaneousActivities() {
		
		for (Iterator sequenceMapIter = sequencesTimePositionsByDepthsMap.keySet().iterator(); sequenceMapIter.hasNext();) {
			String sequenceId = (String) sequenceMapIter.next();
			Map sequenceMap = (Map) sequencesTimePositionsByDepthsMap.get(sequenceId);
			for (Iterator levelIter = sequenceMap.keySet().iterator(); levelIter.hasNext();) {
				Integer level = (Integer) levelIter.next();
				List levelList = (List) sequenceMap.get(level);
				// Depth 0 has nothing in parallel with it to share time, so its updated duration
				// is simply copied from duration rather than split.
				if (level.equals(new Integer(0))) {
					initiateUpdateDurationToDuration(levelList, sequenceId);
				}
				else {
					calculateUpdatedDurationPerTreeLevel(levelList, sequenceId);
				}
			}
		}
	}

	/**
	 * Collect all page wrappers with roots from the given activities wrapper.
	 * 
	 * @param aWrapper The wrapper with the activities.
	 * @param aList The list to add the page wrappers to.
	 * @return The new topn size.
	 */
	int getPageWrappersWithRoots(Wrapper aWrapper, List aList) {
		int topnSize = 0;
		for (Iterator iterator = aWrapper.getChildren().iterator(); 
				iterator.hasNext();) {
			Wrapper next = (Wrapper) iterator.next();
			if (next.hasRoot()) {
				aList.add(next);
				topnSize += next.size();
			}
		}
		return topnSize;
	}

	/**
	 * Filter the activities, using a comparator on the top-n grade.
	 * 
	 * @param aWrapper The wrapper with the activities.
	 * @throws PssInternalException If an internal error occurs.
	 */
	private void filterTopnActivities(Wrapper aWrapper)
			throws PssInternalException {

		int topN = getTopN(instanceId);

		if (topN == -1) {
			return;
		}

		List pagesWithRoots = new ArrayList();
		int topnSize = getPageWrappersWithRoots(aWrapper, pagesWithRoots);
		// There is nothing to do when the number of complete roots is already within the limit. A
		// limit of -1 means there is no limit at all.
		if (topnSize <= topN) {
			return;
		}
		// Pages are sorted by their root's top-n grade, lowest first, so the least important pages
		// are aggregated, or dropped, first.
		Collections.sort(pagesWithRoots);
		// The aggregators run one after another, from least to most lossy: post parameters, then
		// titles, browsers, platforms and user/location. Filtering stops as soon as the root count
		// is within the limit.
		for (Iterator iterator = pagesWithRoots.iterator(); iterator.hasNext();) {
			Wrapper pageWrapper = (Wrapper) iterator.next();
			topnSize -= pageWrapper.aggregate(Aggregator.POST_PARAMETERS_AGGREGATOR);
			if (topnSize <= topN) {
				return;
			}
		}
		for (Iterator titleIterator = pagesWithRoots.iterator(); titleIterator
				.hasNext();) {
			Wrapper pageWrapper = (Wrapper) titleIterator.next();
			topnSize -= pageWrapper.aggregate(Aggregator.TITLE_AGGREGATOR);
			if (topnSize <= topN) {
				return;
			}
		}
		for (Iterator browserIterator = pagesWithRoots.iterator(); browserIterator
				.hasNext();) {
			Wrapper pageWrapper = (Wrapper) browserIterator.next();
			topnSize -= pageWrapper.aggregate(Aggregator.BROWSER_AGGREGATOR);
			if (topnSize <= topN) {
				return;
			}
		}
		for (Iterator platformIterator = pagesWithRoots.iterator(); platformIterator
				.hasNext();) {
			Wrapper pageWrapper = (Wrapper) platformIterator.next();
			topnSize -= pageWrapper.aggregate(Aggregator.PLATFORM_AGGREGATOR);
			if (topnSize <= topN) {
				return;
			}
		}
		for (Iterator userLocationIterator = pagesWithRoots.iterator(); userLocationIterator
				.hasNext();) {
			Wrapper pageWrapper = (Wrapper) userLocationIterator.next();
			topnSize -= pageWrapper
					.aggregate(Aggregator.USER_LOCATION_AGGREGATOR);
			if (topnSize <= topN) {
				return;
			}
		}

		// Still above threshold, we need to filter roots out.

		if (topnSize > topN) {

			Collection children = aWrapper.getChildren();

			// Pages are removed in grade order only until the count is within the limit.
			for (Iterator filterIterator = pagesWithRoots.iterator(); filterIterator
					.hasNext()
					&& topnSize > topN;) {

				Wrapper pageWrapper = (Wrapper) filterIterator.next();

				// The last page in the order, which has the highest grade, is never dropped, so
				// the environment always keeps at least one page. Pages with a main component or
				// web errors are always kept as well.
				if (filterIterator.hasNext() && !pageWrapper.retainInTopn()) {
					topnSize -= pageWrapper.size();
					// Removing a page from the live child collection takes it out of the
					// environment. Its full color, plus debug text when enabled, is written to the
					// filtered-roots section.
					children.remove(pageWrapper);
					filteredRoots
							.add(new StringBuffer().append(
									pageWrapper.getWrapped().fullColor).append(
									writeTacDebugText ? pageWrapper
											.getWrapped().getDebugText() : "")
									.toString());
				}
			}
		}
	}

	/**
	 * Filter invocation nodes.
	 * 
	 * @param aWrapper The wrapper to filter.
	 * @throws PssInternalException If an internal error occurs.
	 */
	private void filterTopmActivities(Wrapper aWrapper)
			throws PssInternalException {

		for (Iterator iterator = aWrapper.getChildren().iterator(); 
				iterator.hasNext();) {
			Wrapper pageWrapper = (Wrapper) iterator.next();
			pageWrapper.aggregate(topmAggregator);
		}

	}

	/**
	 * Send data to the STS summary table and, if enabled, write the NSA debug
	 * file.
	 * 
	 * @throws com.sydalia.shared.util.exception.PssInternalException If an
	 *             internal error occurs.
	 * @throws java.io.IOException If an I/O error occurs.
	 */
	private void sendData() throws PssInternalException, IOException {

		logger.logFine(new StringBuffer().append("Sending data: ").append(
				fileName).toString());
		
		StringBuffer builder = new StringBuffer();
		builder.append(getNsaHeader());
		// The header has to be sent first. It is built from sizes that are counted before any
		// record is written, so its line numbers point into the body that follows.
		stsDataManager.addSmartLinkActivityRecord("SL_SUMMARY_TABLE",
				instanceId, timeslice, new String[]{builder.toString()},
				fileName);

		WritableByteChannel channel = null;

		try {

			ByteBuffer buffer = null;

			if (writeToDebugFile) {

				File file = new File(path, fileName);
				// An existing file for this slice means the slice is being summarized again. It is
				// replaced rather than appended to.
				if (file.exists()) {
					file.delete();
					logger.logWarning(
							"3010463",
							new StringBuffer().append(
									"This file already exists: ").append(
									fileName).append(
									". We are summarizing an old timeslice.")
									.toString(), new String[]{fileName});
				}
				file.createNewFile();

				// The file is opened in append mode but was just created empty, so every write
				// goes in at the start of the file in order.
				channel = new FileOutputStream(file, true).getChannel();
				buffer = ByteBuffer.allocate(BYTE_BUFFER_SIZE);

				CollectorUtils.writeInChunks(builder.toString().getBytes(),
						channel, buffer, buffer.capacity());
				buffer.clear();
				buffer.put("\n".getBytes()).flip();
				while (buffer.hasRemaining()) {
					channel.write(buffer);
				}
			}

			// The section order here must match the order getNsaHeader uses to compute line
			// numbers: complete roots, active roots, filtered roots, filtered nodes, complete
			// nodes, active nodes.
			writeRecords(channel, buffer, "<Complete-roots>", true, false);
			writeRecords(channel, buffer, "<Active-roots>", true, true);
			writeFilteredList(channel, buffer, new StringBuffer().append(
					"<Filtered-roots").append(
					filteredRoots.size() > 0 ? new StringBuffer().append(" - ")
							.append(filteredRoots.size()).toString() : "")
					.append(">").toString(), filteredRoots);
			writeFilteredList(channel, buffer, new StringBuffer().append(
					"<Filtered-nodes").append(
					filteredNodes.size() > 0 ? new StringBuffer().append(" - ")
							.append(filteredNodes.size()).toString() : "")
					.append(">").toString(), filteredNodes);
			writeRecords(channel, buffer, "<Complete-nodes>", false,
					false);
			writeRecords(channel, buffer, "<Active-nodes>", false,
					true);

			stsDataManager.sendData("SL_SUMMARY_TABLE");

			if (topnNormalizationManager != null) {
				topnNormalizationManager.finish();
			}

		} finally {
			if (channel != null) {
				channel.close();
			}
			if (writeToDebugFile) {
				// Files at least numberOfNsaSlicesToKeep slices old are deleted. Example:
				// timeslice 1000000, css 300 and keep 4 delete every file stamped at or before
				// 998800. DSA cleanup does not depend on the debug-file flag.
				deleteOldFiles(".nsa", timeslice / 1000L
						- (numberOfNsaSlicesToKeep * css));
			}
			deleteOldFiles(".dsa", timeslice / 1000L
					- (numberOfNsaSlicesToKeep * css));
		}

	}

	/**
	 * Gets the NSA file header.
	 * 
	 * @return The NSA file header
	 */
	private String getNsaHeader() {

		StringBuffer header = new StringBuffer();
		// Contents line + 2 headers lines + empty lines + header.lines
		int lineNumber = 4;

		header.append("<Contents: version=").append(VERSION).append(
				", JR-version=").append(jrVersion == null ? "N/A" : jrVersion)
				.append("> ");

		lineNumber += getRootHeader("complete-roots", header, lineNumber,
				true, false);

		// Each section adds 2 lines, the blank line and the section name, before its first record.
		lineNumber += 2;
		header.append(", ");
		lineNumber += getRootHeader("active-roots", header, lineNumber, true,
				true);

		lineNumber += 2;
		header.append(", filtered-roots: ");
		if (filteredRoots.isEmpty()) {
			header.append("N/A");
		} else {
			// A filtered list is written on one line, so it takes up exactly one line number.
			header.append(lineNumber++);
		}

		lineNumber += 2;
		header.append(", filtered-nodes: ");
		if (filteredNodes.isEmpty()) {
			header.append("N/A");
		} else {
			header.append(lineNumber++);
		}

		lineNumber += 2;
		lineNumber += getNodeHeader("complete-nodes", header, lineNumber,
				false, false);

		lineNumber += 2;
		lineNumber += getNodeHeader("active-nodes", header, lineNumber,
				false, true);

		return header.toString();
	}

	/**
	 * Gets an NSA root header.
	 * 
	 * @param aNodeType The type of the node (complete/active).
	 * @param aHeader The header buffer.
	 * @param aLineNumber The current line number.
	 * @param isRoot True if the nodes that are being collected are root nodes.
	 * @param isActive True if the nodes that are being collected are active
	 *            nodes.
	 * @return The number of lines added to the header.
	 */
	private int getRootHeader(String aNodeType, StringBuffer aHeader,
			int aLineNumber, boolean isRoot, boolean isActive) {

		aHeader.append(aNodeType).append(": ");

		int originalNumber = aLineNumber;
		for (Iterator iterator = activities.values().iterator(); 
				iterator.hasNext();) {
			Wrapper next = (Wrapper) iterator.next();
			aLineNumber += next.size(isRoot, isActive);
		}
		// "N/A" is written when there are no records, and no lines are counted. Otherwise the
		// range "first-last" is written, or just "first" when there is a single line.
		if (aLineNumber == originalNumber) {
			aHeader.append("N/A");
			return 0;
		}

		aHeader.append(originalNumber);
		if (aLineNumber - originalNumber > 1) {
			aHeader.append("-").append(aLineNumber - 1);
		}
		return aLineNumber - originalNumber;
	}

	/**
	 * Gets an NSA node header.
	 * 
	 * @param aNodeType The type of the node (complete/active).
	 * @param aHeader The header buffer.
	 * @param aLineNumber The current line number.
	 * @param isRoot True if the nodes that are being collected are root nodes.
	 * @param isActive True if the nodes that are being collected are active
	 *            nodes.
	 * @return The number of lines added to the header.
	 */
	private int getNodeHeader(String aNodeType, StringBuffer aHeader,
			int aLineNumber, boolean isRoot, boolean isActive) {

		aHeader.append(", ").append(aNodeType).append(": [");

		int originalNumber = aLineNumber;
		StringBuffer nodeBuffer = new StringBuffer();
		boolean foundNodes = false;
		for (Iterator iterator = activities.values().iterator(); 
				iterator.hasNext();) {
			Wrapper next = (Wrapper) iterator.next();
			int size = next.size(isRoot, isActive);
			if (size > 0) {
				if (foundNodes) {
					nodeBuffer.append(",");
				}

				boolean newEnv = true;
				nodeBuffer.append('*');
				for (Iterator pageIterator = next.getChildren().iterator(); 
						pageIterator.hasNext();) {

					Wrapper page = (Wrapper) pageIterator.next();
					size = page.size(isRoot, isActive);

					if (size > 0) {
						// Each environment group starts with '*', and pages are separated by
						// commas. The first page after a '*' gets no comma before it.
						if (!newEnv && foundNodes) {
							nodeBuffer.append(",");
						}
						nodeBuffer.append(aLineNumber);
						aLineNumber += size;
						foundNodes = true;
						newEnv = false;
					}
				}
			}
		}
		if (aLineNumber == originalNumber) {
			aHeader.append("N/A");
		} else {
			aHeader.append(nodeBuffer);
		}
		aHeader.append("]");

		return aLineNumber - originalNumber;
	}

	/**
	 * Writes the information collected by the collector and sends some of it to
	 * be written as STS records.
	 * 
	 * @param aChannel The channel used to write to then NSA file.
	 * @param aBuffer The buffer used to write to the NSA file.
	 * @param aName The name of the collection of records being written.
	 * @param isRoot True if the nodes that are being collected are root nodes.
	 * @param isActive True if the nodes that are being collected are active
	 *            nodes.
	 * @throws PssInternalException If an internal error occurs.
	 * @throws IOException If an I/O error occurs.
	 */
	private void writeRecords(WritableByteChannel aChannel,
			ByteBuffer aBuffer, String aName, boolean isRoot, boolean isActive)
			throws PssInternalException, IOException {

		logger.logFiner(new StringBuffer().append(
				"AbstractSmartlinkCollector.writeRecords: Writing to ").append(
				fileName).append(", ").append(aName).toString());

		// Every section in the summary table begins with an empty record followed by the section
		// name. This mirrors the blank line and name line in the NSA file.
		stsDataManager.addSmartLinkActivityRecord("SL_SUMMARY_TABLE",
				instanceId, timeslice, new String[]{""}, fileName);
		stsDataManager.addSmartLinkActivityRecord("SL_SUMMARY_TABLE",
				instanceId, timeslice, new String[]{aName}, fileName);

		byte[] newLine = "\n".getBytes();

		if (writeToDebugFile) {
			aBuffer.clear();
			aBuffer.put(newLine).put(aName.getBytes()).put(newLine).flip();
			while (aBuffer.hasRemaining()) {
				aChannel.write(aBuffer);
			}
		}

		for (Iterator wrapperIterator = activities.values().iterator(); 
				wrapperIterator.hasNext();) {

			Wrapper next = (Wrapper) wrapperIterator.next();

			List records = next.getRecords(isRoot, isActive);

			// Records are sorted in place so that table and file order are stable for each
			// environment.
			Collections.sort(records, CollectorUtils.ACTIVITY_RECORD_COMPARATOR);
			for (Iterator recordIterator = records.iterator(); 
					recordIterator.hasNext();) {

				ActivityRecord record = (ActivityRecord) recordIterator.next();
				stsDataManager.addSmartLinkActivityRecord("SL_SUMMARY_TABLE",
						instanceId, timeslice, new String[]{record.toString()},
						fileName);
				if (topnNormalizationManager != null) {
					topnNormalizationManager.addRecord(record, timeslice);
				}
				if (writeToDebugFile) {
					CollectorUtils.writeInChunks(record.toString().getBytes(),
							aChannel, aBuffer, aBuffer.capacity());
					aBuffer.clear();
					aBuffer.put(newLine).flip();
					while (aBuffer.hasRemaining()) {
						aChannel.write(aBuffer);
					}
				}
			}
		}
	}

	/**
	 * Write the records in the filtered list to the STS with the given name.
	 * 
	 * @param aChannel The channel to write the NSA file records to.
	 * @param aBuffer The output buffer.
	 * @param aName The name of the filtered records to write to the STS.
	 * @param aFilteredList The list of filtered records.
	 * @throws PssInternalException If an Internal error occurs.
	 * @throws IOException If an I/O error occurs.
	 */
	private void writeFilteredList(WritableByteChannel aChannel,
			ByteBuffer aBuffer, String aName, List aFilteredList)
			throws PssInternalException, IOException {

		logger.logFine(new StringBuffer().append(
				"AbstractSmartlinkCollector.writeFilteredList: Writing to ")
				.append(fileName).append(", ").append(aName).toString());

		stsDataManager.addSmartLinkActivityRecord("SL_SUMMARY_TABLE",
				instanceId, timeslice, new String[]{""}, fileName);
		stsDataManager.addSmartLinkActivityRecord("SL_SUMMARY_TABLE",
				instanceId, timeslice, new String[]{aName}, fileName);

		byte[] newLine = "\n".getBytes();

		if (writeToDebugFile) {
			aBuffer.clear();
			aBuffer.put(newLine).put(aName.getBytes()).put(newLine).flip();
			while (aBuffer.hasRemaining()) {
				aChannel.write(aBuffer);
			}
		}

		if (!aFilteredList.isEmpty()) {
			// The filtered list is sorted and joined with commas into a single record and a single
			// file line.
			Collections.sort(aFilteredList);

			StringBuffer buffer = new StringBuffer();
			for (Iterator iterator = aFilteredList.iterator(); iterator
					.hasNext();) {
				buffer.append(iterator.next());
				if (iterator.hasNext()) {
					buffer.append(",");
				}
			}
			String list = buffer.toString();

			stsDataManager.addSmartLinkActivityRecord("SL_SUMMARY_TABLE",
					instanceId, timeslice, new String[]{list}, fileName);
			if (writeToDebugFile) {
				CollectorUtils.writeInChunks(list.getBytes(), aChannel, aBuffer,
						aBuffer.capacity());
				aBuffer.clear();
				aBuffer.put(newLine).flip();
				while (aBuffer.hasRemaining()) {
					aChannel.write(aBuffer);
				}
			}
		}
	}

	/**
	 * Delete old files (NSA or DSA) that we no longer need.
	 * 
	 * @param anExtension The extension of the files to delete.
	 * @param aTimesliceToDelete The last timeslice to delete.
	 */
	private void deleteOldFiles(String anExtension, long aTimesliceToDelete) {

		final long timesliceToDelete = aTimesliceToDelete;

		// The pattern matches the names built in initSlice: two upper-case letters, this instance,
		// a 10-digit timeslice and a css of "30" or "300", then anything up to the extension.
		// Group 3 is the timeslice that gets compared.
		final Pattern pattern = Pattern.compile(
				new StringBuffer().append("([A-Z]{2})_(").append(instanceId)
						.append(")_(\\d{10})_(3[0]{1,2})").append(".*").append(
								anExtension).toString());

		File[] filesToDelete = path.listFiles(new FilenameFilter() {
			public boolean accept(File aDir, String aName) {

				Matcher matcher = pattern.matcher(aName);
				return matcher.lookingAt()
						&& (Long.parseLong(matcher.group(3)) <= timesliceToDelete);
			}
		});
		for (int i = 0; i < filesToDelete.length; i++) {
			filesToDelete[i].delete();
		}
	}

	/**
	 * @param instanceId The instance ID.
	 * @return The maximum amount of records that should be included in this
	 *         file, or -1 for no limit.
	 */
	protected abstract int getTopN(int instanceId);

	/* Unsupported methods */

	public boolean finish(String aPath, String aFileName) {
		throw new UnsupportedOperationException("This method is not supported.");
	}

	public boolean finish(byte[] aDataArray, String aJrVersion, String aTechnology,
			int anInstanceId, long aTimeslice, int aCss) throws IOException {
		throw new UnsupportedOperationException("This method is not supported.");
	}

	public void addRecord(SmartlinkSummaryWebRecord aRecord)
			throws PssInternalException {
		throw new UnsupportedOperationException("This method is not supported.");
	}

	public String[] addRecord(String line, String[] lastColorsArray, String fileName)
			throws PssInternalException {
		throw new UnsupportedOperationException("This method is not supported.");
	}

	/**
	 * An SLS activity record. This object is used for both roots and nodes.
	 */
	public class ActivityRecord implements Comparable, SmartlinkStsTopNRecord {
	
		private boolean isRoot;
		private boolean isActive;
		private boolean hasSequenceTexts = true;
		float duration;
		float longestDuration;
		float shortestDuration;
		int executions;
		float sumOfSquares;
		float updatedDuration;
	
		String technology;
	
		String incomingColor;
		String currentColor;
		String fullColor;
	
		long urlHash;
		long multiplePageTitleHash;

		private List sequences;
	
		String urlText;
		String multiplePageTitleText;
		String debugDelimiter;
		
		// Weight of the number of executions in the filtering grade.
		protected int executionsVsAvgTimeWeight;
	
		/**
		 * shortestDuration starts at Float.MAX_VALUE, so the first merged value always replaces
		 * it.
		 */
		public ActivityRecord(String anIncomingColor, String aCurrentColor, int anExecutionsVsAvgTimeWeight) {
			this.isRoot = CollectorUtils.isRoot(anIncomingColor);
			setColors(anIncomingColor, aCurrentColor);
			this.sequences = new ArrayList();
			this.debugDelimiter = "#~#";
			this.executionsVsAvgTimeWeight = anExecutionsVsAvgTimeWeight;
			this.shortestDuration = Float.MAX_VALUE;
		}
	
		/**
		 * Create a copy of this object, so that it can be added to a different
		 * activity list.
		 * 
		 * @return The created copy.
		 */
		public ActivityRecord createCopy() {
	
			// The copy keeps colors and weight, and then takes counts and sequences through merge,
			// so durations are rebuilt from its sequences.
			ActivityRecord newRecord = new ActivityRecord(incomingColor,
					currentColor, executionsVsAvgTimeWeight);
			newRecord.merge(this);
			newRecord.technology = technology;
			newRecord.setUrlText(urlText);
	
			return newRecord;
		}
	
		/**
		 * isRoot.
		 * @return true if the activity record is a root; false--otherwise.
		 */
		public boolean isRoot() {
			return isRoot;
		}

		/**
		 * isActive.
		 * @return true if the activity record is active; false--otherwise.
		 */
		public boolean isActive() {
			return isActive;
		}
		/**
		 * 
		 * @param isActive
		 */
		public void setActive(boolean isActive) {
			this.isActive = isActive;
		}
	
		private void addDuration(float aDuration) {
			this.duration += aDuration;
			this.sumOfSquares += (aDuration * aDuration);
		}

		private void addUpdatedDuration(float anUpdatedDuration) {
			this.updatedDuration+= anUpdatedDuration;
		}

		public void setLongestDuration(float aLongestDuration) {
			if (aLongestDuration > longestDuration) {
				longestDuration = aLongestDuration;
			}
		}
	
		public void setShortestDuration(float aShortestDuration) {
			if (aShortestDuration < shortestDuration) {
				shortestDuration = aShortestDuration;
			}
		}
	
		/**
		 * Add to the number of executions.
		 * 
		 * @param aNumberOfExecutions The number to add.
		 */
		public void addExecutions(int aNumberOfExecutions) {
			this.executions += aNumberOfExecutions;
		}
	
		/**
		 * Get the top-n grade for this record.
		 * 
		 * @return The top-n grade for this record.
		 */
		public double getTopnGrade() {
			return SmartlinkStsFilteringUtil.calcFilteringGrade(executions, duration, -1,
					-1, executionsVsAvgTimeWeight, 0);
		}
	
		protected boolean retainInTopn() {
			return false;
		}
	
		/**
		 * Set the technology of the collector.
		 * 
		 * @param aTechnology The technology of the collector.
		 */
		public void setTechnology(String aTechnology) {
			this.technology = aTechnology;
		}
	
		/**
		 * Sets the colors of this activity record.
		 * 
		 * @param anIncomingColor The incoming color of this record.
		 * @param aCurrentColor The current color of this record.
		 */
		protected void setColors(String anIncomingColor, String aCurrentColor) {
			incomingColor = anIncomingColor;
			currentColor = aCurrentColor;
			fullColor = new StringBuffer().append(anIncomingColor).append(
					aCurrentColor).toString();
		}
	
		/**
		 * Get the new currernt color (in case it was changed) for this record.
		 * 
		 * @return The new current color for this record.
		 */
		public String getNewCurrentColor() {
			return null;
		}
	
		/**
		 * Set the new current color for this record. Used only for web records.
		 * 
		 * @param aNewCurrentColor The new current color for the root record.
		 */
		public void setNewCurrentColor(String aNewCurrentColor) {
		}
	
		/**
		 * Sets the page title. Used only for web records.
		 * 
		 * @param aPageTitleText The title
		 */
		public void setPageTitle(String aPageTitleText) {
		}
	
		/**
		 * Sets the location identifier. Used only for web records.
		 * 
		 * @param aLocationIdentifier The location identifier
		 */
		public void setLocationIdentifierBase64(String aLocationIdentifier) {
		}
	
		/**
		 * Sets the location identifier text. Used only for web records.
		 * 
		 * @param aLocationIdentifierText The location identifier text.
		 */
		public void setLocationIdentifierText(String aLocationIdentifierText) {
		}
	
		/**
		 * Sets the browser type identifier text. Used only for web records.
		 * 
		 * @param aBrowserTypeIdentifier The browser type identifier text.
		 */
		public void setBrowserTypeIdentifierText(String aBrowserTypeIdentifier) {
		}
	
		/**
		 * Sets the platform identifier text. Used only for web records.
		 * 
		 * @param aPlatformIdentifier The platform identifier text.
		 */
		public void setPlatformIdentifierText(String aPlatformIdentifier) {
		}
	
		/**
		 * Sets the user identifier text. Used only for web records.
		 * 
		 * @param aUserIdentifierText The user identifier text.
		 */
		public void setUserIdentifierText(String aUserIdentifierText) {
		}
	
		/**
		 * Sets the URL hash.
		 * 
		 * @param aUrlHash The URL hash to associate.
		 */
		public void setUrlHash(long aUrlHash) {
			this.urlHash = aUrlHash;
		}
	
		/**
		 * Adds a sequence to the sequences associated with this activity record.
		 * 
		 * @param aSequenceHash The sequence name hash.
		 * @param aDuration The sequence duration.
		 */
		public void addSequence(String aSequenceHash, float aDuration) {
	
			Sequence sequence = new Sequence(fullColor, aSequenceHash, aDuration);
			addSequence(sequence);
		}
	
		/**
		 * Add a sequence to the current sequences.
		 * 
		 * @param aSequence The sequence to be added.
		 */
		protected void addSequence(Sequence aSequence) {
	
			// Once any sequence with an empty name has been added, this record prints "[N/A]" for
			// its sequences from then on.
			hasSequenceTexts &= !aSequence.sequence.equals("");
			// Sequences with the same name and parent color are merged, so the list holds at most
			// one entry per sequence.
			if (sequences.contains(aSequence)) {
				Sequence sequence = (Sequence) sequences
						.get(sequences.indexOf(aSequence));
				sequence.merge(aSequence);
			} else {
				sequences.add(aSequence);
			}
	
			// Record duration and updated duration grow together with each added sequence. Merging
			// records therefore adds durations through the sequences rather than directly.
			addDuration(aSequence.seqDuration);
			addUpdatedDuration(aSequence.seqUpdatedDuration);
		}
	
		/**
		 * Merge a sequence to the current sequences.
		 * 
		 * @param aSequence The sequence to be merged.
		 */
		protected void mergeSequence(Sequence aSequence) {
	
			Sequence newSequence = new Sequence();
			newSequence.merge(aSequence);
			addSequence(newSequence);
		}

		/**
		 * Adds time to a specific sequence by SequenceId
		 * 
		 * @param aSequenceId
		 * @param udpatedDuration
		 */
		protected void addUpdatedDurationForSequenceId(String aSequenceId, float udpatedDuration) {
			Sequence currentSeq;
			for (int idx = 0; idx < sequences.size(); idx++) {
				currentSeq = (Sequence) sequences.get(idx);
				if (currentSeq.sequence.equals(aSequenceId)) {
					currentSeq.addUpdatedDuration(udpatedDuration);
					return;
				}
			}
		}
		
		/**
		 * Set updatedDuration to duration by SequenceId
		 * 
		 * @param aSequenceId
		 */
		protected void setUpdatedDurationToDurationForSequenceId(String aSequenceId) {
			Sequence currentSeq;
			for (int idx = 0; idx < sequences.size(); idx++) {
				currentSeq = (Sequence) sequences.get(idx);
				if (currentSeq.sequence.equals(aSequenceId)) {
					currentSeq.setUpdatedDurationToDuration();
					return;
				}
			}
		}
		
		/**
		 * Sets the URL text.
		 * 
		 * @param aUrlText The URL text to associate.
		 */
		public void setUrlText(String aUrlText) {
			this.urlText = aUrlText;
			this.urlHash = CollectorUtils.hash(new StringBuffer()
					.append(technology).append(aUrlText).toString());
			multiplePageTitleText = new StringBuffer().append(
					"Multiple title for ").append(urlText).toString();
			multiplePageTitleHash = CollectorUtils.hash(multiplePageTitleText);
		}
	
		/**
		 * Merge the given <code>ActivityRecord</code> into this record. This
		 * method exists so that descendant classes can override generic and
		 * mandatory behavior regarding the merge with descendant-specific
		 * behavior.
		 * 
		 * @param anActivityRecord The <code>ActivityRecord</code> to merge into
		 *            this one.
		 */
		protected void merge(ActivityRecord anActivityRecord) {
	
			float sumOfSquaresBefore = sumOfSquares;
			setLongestDuration(anActivityRecord.longestDuration);
			setShortestDuration(anActivityRecord.shortestDuration);
			addExecutions(anActivityRecord.executions);
	
			for (Iterator iterator = anActivityRecord.sequences.iterator(); 
					iterator.hasNext();) {
				Sequence otherSequence = (Sequence) iterator.next();
				mergeSequence(otherSequence);
			}
			sumOfSquares = sumOfSquaresBefore + anActivityRecord.sumOfSquares;
		}
	
		public String toString() {
			StringBuffer builder = new StringBuffer();
			builder.append(getDataText()).append(",").append(getSequencesText());
			if (writeDebug()) {
				builder.append(getDebugText());
			}
			return builder.toString();
		}
	
		/**
		 * Get the raw metric data for the current execution object.
		 * 
		 * @return The raw metric data for the current execution.
		 */
		protected String getDataText() {
			StringBuffer builder = new StringBuffer();
	
			builder.append(technology).append(',');
			builder.append(incomingColor).append(',');
			builder.append(currentColor).append(',');
	
			if (urlHash == -1L) {
				builder.append("N/A").append(',');
			} else {
				builder.append(CollectorUtils.convertToBase64(urlHash)).append(',');
			}
	
			builder.append(CollectorUtils.toString(duration)).append(',');
			builder.append(executions).append(',');
			builder.append(CollectorUtils.toString(longestDuration)).append(',');
			builder.append(CollectorUtils.toString(shortestDuration)).append(',');
			builder.append(CollectorUtils.toString(sumOfSquares)).append(',');
			builder.append(CollectorUtils.toString(updatedDuration));
	
			return builder.toString();
		}
	
		/**
		 * Get the text of the sequences of this record.
		 * 
		 * @return The sequences text.
		 */
		private String getSequencesText() {
	
			// "[N/A]" is written when sequences are missing, unnamed, or at or over the threshold:
			// 100 for wc roots and 5 for the others.
			if (!hasSequenceTexts || sequences.isEmpty() || sequences.size() >= (
							CollectorUtils.rootIsWc(fullColor)
							? wcSequenceAggregationThreshold
							: nonWcSequenceAggregationThreshold)) {
				return "[N/A]";
			}
	
			Collections.sort(sequences);
			// Roots list only sequence names. Nodes list each sequence with its metrics in
			// parentheses.
			boolean useSequenceDuration = !isRoot;
	
			StringBuffer builder = new StringBuffer();
			builder.append('[');
	
			for (Iterator iterator = sequences.iterator(); iterator.hasNext();) {
				Sequence sequence = (Sequence) iterator.next();
				if (useSequenceDuration) {
					builder.append('(').append(sequence).append(')');
				} else {
					builder.append(sequence.getSequence());
				}
				if (iterator.hasNext()) {
					builder.append(',');
				}
			}
			builder.append(']');
	
			return builder.toString();
		}
	
		/**
		 * Get the debug data for the current execution.
		 * 
		 * @return The debug data.
		 */
		protected String getDebugText() {
			return new StringBuffer().append(debugDelimiter).append("url: ")
					.append(urlText).toString();
		}
	
		protected boolean writeDebug() {
			return AbstractSmartlinkCollector.this.writeTacDebugText;
		}
	
		/**
		 * Records are equal by full color alone. This is the key the lists use to find and merge
		 * duplicates.
		 */
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof ActivityRecord))
				return false;
	
			final ActivityRecord that = (ActivityRecord) o;
	
			return fullColor != null ? fullColor.equals(that.fullColor)
					: that.fullColor == null;
		}
	
		public int hashCode() {
			return (fullColor != null ? fullColor.hashCode() : 0);
		}
	
		public int compareTo(Object o) {
			return fullColor.compareTo(((ActivityRecord) o).fullColor);
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getRecordType()
		 */
		public String getRecordType() {
			return technology;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getUrlText()
		 */
		public String getUrlText() {
			return urlText;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getURLHash()
		 */
		public long getURLHash() {
			return urlHash;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getColorHash()
		 */
		public long getColorHash() {
			try {
				return TacBase64
						.TACConvertFromBase64(CollectorUtils.extractRootColorUrl(fullColor));
			} catch (PssInternalException e) {
				logger.logSevere("3010544",
						"Color has bad format", new String[]{fullColor}, e);
				return 0L;
			}
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getAppUserHash()
		 */
		public long getAppUserHash() {
			return -1L;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getAppUserText()
		 */
		public String getAppUserText() {
			return null;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getLocationIdentifierText()
		 */
		public String getLocationIdentifierText() {
			return null;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getTitleHash()
		 */
		public long getTitleHash() {
			return -1L;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getTitleText()
		 */
		public String getTitleText() {
			return null;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#hasRealCompleteExecutions()
		 */
		public boolean hasRealCompleteExecutions() {
			return false;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getMultipleTitleHash()
		 */
		public long getMultipleTitleHash() {
			return multiplePageTitleHash;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getMultipleTitleText()
		 */
		public String getMultipleTitleText() {
			return multiplePageTitleText;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getBrowserHash()
		 */
		public long getBrowserHash() {
			return -1L;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getBrowserText()
		 */
		public String getBrowserText() {
			return null;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getPlatformHash()
		 */
		public long getPlatformHash() {
			return -1L;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getPlatformText()
		 */
		public String getPlatformText() {
			return null;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getNewUrlText()
		 */
		public String getNewUrlText() {
			return null;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getNewURLHash()
		 */
		public Long getNewURLHash() {
			return null;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.sydalia.insight.shared.stc.SmartlinkStsTopNRecord#getEnvironmentId()
		 */
		public int getEnvironmentId() {
			return -1;
		}
		
		/**
		 * A sequence as part of an <code>ActivityRecord</code>.
		 */
		protected class Sequence implements Comparable {
	
			String parentFullColor;
			String sequence;
			float seqDuration;
			float seqUpdatedDuration;
			float seqLongestDuration;
			float seqShortestDuration;
			long seqExecutions;
	
			private Sequence() {
				this.seqShortestDuration = Float.MAX_VALUE;
			}
	
			private void init(String aParentFullColor, String aSequence,
					float aDuration) {
	
				this.parentFullColor = aParentFullColor;
				this.sequence = aSequence;
				this.seqDuration = aDuration;
				this.seqLongestDuration = aDuration;
				this.seqShortestDuration = aDuration;
				this.seqExecutions = 1;
			}
	
			public Sequence(String aParentFullColor, String aSequence,
					float aDuration) {
				init(aParentFullColor, aSequence, aDuration);
			}
	
			public Sequence(String aParentFullColor, String aSequence,
					float aDuration, float aSeqDuration) {
				init(aParentFullColor, aSequence, aDuration);
				this.seqUpdatedDuration = aSeqDuration;
			}
	
			public Sequence createCopy() {
				return new Sequence(parentFullColor, sequence, seqDuration, seqUpdatedDuration);
			}
	
			public String getSequence() {
				return sequence;
			}
	
			protected void merge(Sequence aSequence) {
	
				this.parentFullColor = aSequence.parentFullColor;
				this.sequence = aSequence.sequence;
				this.seqDuration += aSequence.seqDuration;
				this.seqUpdatedDuration += aSequence.seqUpdatedDuration;
				this.seqExecutions += aSequence.seqExecutions;
				this.seqLongestDuration = Math.max(this.seqLongestDuration,
						aSequence.seqLongestDuration);
				this.seqShortestDuration = Math.min(this.seqShortestDuration,
						aSequence.seqShortestDuration);
			}
	
			public long getExecutions() {
				return seqExecutions;
			}
	
			public float getUpdatedDuration() {
				return this.seqUpdatedDuration;
			}
	
			public void addUpdatedDuration(float anUpdatedDuration) {
				this.seqUpdatedDuration += anUpdatedDuration;
			}

			public void setUpdatedDurationToDuration() {
				this.seqUpdatedDuration = this.seqDuration;
			}

			public float getSeqLongestDuration() {
				return seqLongestDuration;
			}
	
			public void setSeqLongestDuration(float seqLongestDuration) {
				this.seqLongestDuration = seqLongestDuration;
			}
	
			public float getSeqShortestDuration() {
				return seqShortestDuration;
			}
	
			public void setSeqShortestDuration(float seqShortestDuration) {
				this.seqShortestDuration = seqShortestDuration;
			}
	
			public boolean equals(Object o) {
				if (!(o instanceof Sequence)) {
					return false;
				}
	
				Sequence that = (Sequence) o;
				return sequence.equals(that.sequence)
						&& parentFullColor.equals(that.parentFullColor);
			}
	
			public int hashCode() {
				return sequence.hashCode() + parentFullColor.hashCode();
			}
	
			public String toString() {
				return new StringBuffer().append(sequence).append(",").append(
						CollectorUtils.toString(seqDuration)).append(",").append(
						CollectorUtils.toString(seqUpdatedDuration)).append(",").append(
						CollectorUtils.toString(seqExecutions)).append(",").append(
						CollectorUtils.toString(seqLongestDuration)).append(",").append(
						CollectorUtils.toString(seqShortestDuration)).toString();
			}
	
			/**
			 * Sequences are ordered by name only. Objects of other types compare as equal.
			 */
			public int compareTo(Object o) {
	
				if (!(o instanceof Sequence)) {
					return 0;
				}
	
				return sequence
						.compareTo(((Sequence) o).sequence);
			}
		}
	}

	public class InvokedActivityRecord extends ActivityRecord {

		public InvokedActivityRecord(String anIncomingColor, String aCurrentColor, int anExecutionsVsAvgTimeWeight) {
			super(anIncomingColor, aCurrentColor, anExecutionsVsAvgTimeWeight);
		}

		/**
		 * Overrides ActivityRecord getDataText to mark the record as invoked and
		 * to append placeholder user and location identifiers to currentColor.
		 * 
		 * @return The raw metric data for the current execution.
		 */
		protected String getDataText() {
			StringBuffer builder = new StringBuffer();
	
			builder.append("@").append(technology).append(',');
			builder.append(incomingColor).append(',');
			
			builder.append(currentColor);
			if (!technology.equals("DB")) {
				// Non-DB invoked records get fixed user and location identifiers added to the
				// current color.
				builder.append('^').append("1234567890A").append('^').append(999); // fake user and location identifiers.
			}
			builder.append(',');
	
			builder.append(CollectorUtils.toString(duration)).append(',');
			builder.append(executions).append(',');
			builder.append(CollectorUtils.toString(longestDuration)).append(',');
			builder.append(CollectorUtils.toString(shortestDuration)).append(',');
			builder.append(CollectorUtils.toString(sumOfSquares)).append(',');
			builder.append(CollectorUtils.toString(updatedDuration));
	
			return builder.toString();
		}
	}
	
	/**
	 * WebActivityRecord is an activity record containing web/Ajax SLS activities
	 */
	public class WebActivityRecord extends ActivityRecord {
	
		private final int SLAS = 4;
	
		// True for a non-root whose incoming color contains its current color.
		private boolean isMainComponent;
		private int environmentId;
		private float firstByteTime;
		private float renderingTime;
		private float networkTime;
		private int webErrors;
		private int notRespondingExecutions;
		private int abandonedExecutions;
		private int cachedExecutions;
		private int[] sla;
		private long pageSize;
		private boolean isAjax;
		private long pageTitleHash;
		private String pageTitleText;
		private int contentTypeId;
		private String contentTypeText;
		private long userIdentifierHash;
		private String locationIdentifierBase64;
		private long browserTypeIdentifierHash;
		private long platformIdentifierHash;
		private GroupingRule groupingRule;
	
		private String userIdentifierText;
		private String locationIdentifierText;
		private String browserTypeIdentifierText;
		private String platformIdentifierText;
		private String methodTypeIdentifierText;
	
		private String newCurrentColor;
		private String newRootUrlText;
	
		// Weight of the SLA in the filtering grade.
		protected int slaWeight;
	
		// Whether duration should be calculated by the SMT method.
		private boolean shouldCalculateDurationBySMT;
	
		public WebActivityRecord(String anIncomingColor, String aCurrentColor, int anExecutionsVsAvgTimeWeight, int anSlaWeight, boolean aShouldCalculateDurationBySMT) {
			super(anIncomingColor, aCurrentColor, anExecutionsVsAvgTimeWeight);
			this.sla = new int[SLAS];
			// For a non-root record, it is a main component when its incoming color contains its
			// current color. Main components are never dropped by top-n or top-m filtering.
			if (!isRoot()) {
				this.isMainComponent = anIncomingColor.indexOf(aCurrentColor) > -1;
			}
			this.slaWeight = anSlaWeight;
			this.shouldCalculateDurationBySMT = aShouldCalculateDurationBySMT;
		}
	
		/**
		 * Create a copy of this object, so that it can be added to a different
		 * activity list.
		 * 
		 * @return The created copy.
		 */
		public ActivityRecord createCopy() {
	
			WebActivityRecord newRecord = new WebActivityRecord(incomingColor,
					currentColor, executionsVsAvgTimeWeight, slaWeight, shouldCalculateDurationBySMT);
			newRecord.isMainComponent = isMainComponent;
			newRecord.technology = technology;
			newRecord.environmentId = environmentId;
			newRecord.setUrlText(urlText);
			newRecord.pageTitleHash = pageTitleHash;
			newRecord.multiplePageTitleHash = multiplePageTitleHash;
			newRecord.pageTitleText = pageTitleText;
			newRecord.setContentTypeText(contentTypeText);
			newRecord.setUserIdentifierText(userIdentifierText);
			newRecord.locationIdentifierBase64 = locationIdentifierBase64;
			newRecord.setBrowserTypeIdentifierText(browserTypeIdentifierText);
			newRecord.setPlatformIdentifierText(platformIdentifierText);
			newRecord.setMethodTypeIdentifierText(methodTypeIdentifierText);
			newRecord.locationIdentifierText = locationIdentifierText;
			newRecord.groupingRule = groupingRule;
			newRecord.newCurrentColor = newCurrentColor;
			newRecord.newRootUrlText = newRootUrlText;
			newRecord.shouldCalculateDurationBySMT = shouldCalculateDurationBySMT;
			newRecord.merge(this);
	
			return newRecord;
		}
	
		/**
		 * Add a sequence.
		 * 
		 * @param aSequenceHash The hash code of the sequence signature.
		 * @param aDuration The duration of the sequence.
		 * @param aNetworkTime The network time of the sequence.
		 * @param aNumberOfWebErrors The number of web errors in this sequence.
		 * @param aNumberOfNRExecutions The number of "not responding"
		 *            executions in this sequence.
		 * @param aNumberOfCachedExecutions The number of cached executions in
		 *            this sequence.
		 * @param anSlaIndex The SLA index of this sequence.
		 * @param aPageSize The page size of this sequence.
		 */
		public void addSequence(String aSequenceHash, float aDuration,
				float aNetworkTime, int aNumberOfWebErrors,
				int aNumberOfNRExecutions, int aNumberOfCachedExecutions,
				int anSlaIndex, long aPageSize) {
	
			WebSequence sequence = new WebSequence(fullColor,
					aSequenceHash, aDuration, aNetworkTime, aNumberOfWebErrors,
					aNumberOfNRExecutions, aNumberOfCachedExecutions,
					anSlaIndex, aPageSize);
			addSequence(sequence);
		}
	
		/**
		 * Merge a sequence to the current sequences.
		 * 
		 * @param aSequence The sequence to be merged.
		 */
		protected void mergeSequence(Sequence aSequence) {
	
			WebSequence newSequence = new WebSequence();
			newSequence.merge((WebSequence) aSequence);
			addSequence(newSequence);
		}
	
		/**
		 * @return The environment ID. This field is relevant only for roots.
		 */
		public int getEnvironmentId() {
			return environmentId;
		}
	
		/**
		 * @param anEnvironmentId The environment ID to set. This field is
		 *            relevant only for roots.
		 */
		public void setEnvironmentId(int anEnvironmentId) {
			environmentId = anEnvironmentId;
		}
	
		/**
		 * Add given value to existing first byte time.
		 * 
		 * @param aFirstByteTime The value to add to the existing value.
		 */
		public void addFirstByteTime(float aFirstByteTime) {
			this.firstByteTime += aFirstByteTime;
		}
	
		/**
		 * Add given value to existing rendering time.
		 * 
		 * @param aRenderingTime The value to add to the existing value.
		 */
		public void addRenderingTime(float aRenderingTime) {
			this.renderingTime += aRenderingTime;
		}
	
		/**
		 * Add given value to existing abandoned executions.
		 * 
		 * @param aNumberOfAbandonedExecutions The value to add to the existing
		 *            value.
		 */
		public void addAbandonedExecutions(int aNumberOfAbandonedExecutions) {
			this.abandonedExecutions += aNumberOfAbandonedExecutions;
		}
	
		/**
		 * Get the top-n grade for this record.
		 * 
		 * @return The top-n grade for this record.
		 */
		public double getTopnGrade() {
			return SmartlinkStsFilteringUtil.calcFilteringGrade(executions, 
					duration, sla[0], sla[1], executionsVsAvgTimeWeight,
					slaWeight);
		}
	
		protected boolean retainInTopn() {
			return isMainComponent || webErrors > 0;
		}
	
		/**
		 * @param aFlag Is this an Ajax request.
		 */
		public void setIsAjax(boolean aFlag) {
			this.isAjax = aFlag;
		}
	
		/**
		 * @param aPageTitleText The title of the record.
		 */
		public void setPageTitle(String aPageTitleText) {
			pageTitleText = aPageTitleText;
			pageTitleHash = CollectorUtils.hash(aPageTitleText);
		}
	
		/**
		 * Set the content type ID.
		 * 
		 * @param aContentTypeId The content type id of the transaction.
		 */
		public void setContentTypeId(int aContentTypeId) {
			this.contentTypeId = aContentTypeId;
		}
	
		/**
		 * Set the content type text.
		 * 
		 * @param aContentType The text representative of the content type id of
		 *            the transaction.
		 */
		public void setContentTypeText(String aContentType) {
			this.contentTypeText = aContentType;
		}
	
		public void setLocationIdentifierBase64(String aLocationIdentifier) {
			this.locationIdentifierBase64 = aLocationIdentifier;
		}
	
		public void setBrowserTypeIdentifierText(String aBrowserTypeIdentifier) {
			this.browserTypeIdentifierText = aBrowserTypeIdentifier;
			this.browserTypeIdentifierHash = aBrowserTypeIdentifier == null ? 0
					: CollectorUtils.hash(browserTypeIdentifierText);
		}
	
		public void setPlatformIdentifierText(String aPlatformIdentifier) {
			this.platformIdentifierText = aPlatformIdentifier;
			this.platformIdentifierHash = aPlatformIdentifier == null ? 0
					: CollectorUtils.hash(platformIdentifierText);
		}
	
		public void setMethodTypeIdentifierText(String aMethodTypeIdentifier) {
			this.methodTypeIdentifierText = aMethodTypeIdentifier;
		}
	
		public void setUserIdentifierText(String aUserIdentifierText) {
			userIdentifierText = aUserIdentifierText;
			userIdentifierHash = CollectorUtils.hash(aUserIdentifierText);
		}
	
		public String getLocationIdentifierText() {
			return locationIdentifierText;
		}
	
		public void setLocationIdentifierText(String aLocationIdentifierText) {
			this.locationIdentifierText = aLocationIdentifierText;
		}
	
		public void setGroupingRule(GroupingRule aGroupingRule) {
			this.groupingRule = aGroupingRule;
		}
	
		public String getNewCurrentColor() {
			return newCurrentColor;
		}
	
		/**
		 * Set the new current color for the root record.
		 * 
		 * @param aNewCurrentColor The new current color for the root record.
		 */
		public void setNewCurrentColor(String aNewCurrentColor) {
			this.newCurrentColor = aNewCurrentColor;
		}
	
		/**
		 * Set the new URL text for the root record.
		 * 
		 * @param aNewRootUrlText The new URL text for the root record.
		 */
		public void setNewUrlText(String aNewRootUrlText) {
			this.newRootUrlText = aNewRootUrlText;
		}
		
		/**
		 * Get the new URL text for the root record.
		 * 
		 * @return The new URL text for the root record.
		 */
		public String getNewUrlText() {
			return this.newRootUrlText;
		}	
		
		/**
		 * Get the new URL hash for the root record.
		 * 
		 * @return The new URL hash for the root record.
		 */
		public Long getNewURLHash() {
			if ((newCurrentColor != null) && (newCurrentColor.length() > 0)) {
				String newBase64HV = CollectorUtils.getHashFromWCRootColor(newCurrentColor);
				Long urlHashValue = new Long(CollectorUtils.convertToLong(newBase64HV));
				return urlHashValue;
			}
			return null;
		}
		
		/**
		 * Merge the given <code>ActivityRecord</code> into this record. This
		 * method exists so that descendant classes can override generic and
		 * mandatory behavior regarding the merge with descendant-specific
		 * behavior.
		 * 
		 * @param anActivityRecord The <code>ActivityRecord</code> to merge into
		 *            this one.
		 */
		protected void merge(ActivityRecord anActivityRecord) {
	
			super.merge(anActivityRecord);
	
			WebActivityRecord webActivityRecord = (WebActivityRecord) anActivityRecord;
			addFirstByteTime(webActivityRecord.firstByteTime);
			addRenderingTime(webActivityRecord.renderingTime);
			this.networkTime += webActivityRecord.networkTime;
			this.webErrors += webActivityRecord.webErrors;
			this.notRespondingExecutions += webActivityRecord.notRespondingExecutions;
			addAbandonedExecutions(webActivityRecord.abandonedExecutions);
			this.cachedExecutions += webActivityRecord.cachedExecutions;
			this.pageSize += webActivityRecord.pageSize;
			this.sla[0] += webActivityRecord.sla[0];
			this.sla[1] += webActivityRecord.sla[1];
			this.sla[2] += webActivityRecord.sla[2];
			this.sla[3] += webActivityRecord.sla[3];
			// The flag is taken from the last merged record and is not combined.
			this.shouldCalculateDurationBySMT = webActivityRecord.shouldCalculateDurationBySMT;
		}
	
		/**
		 * Get the raw metric data for the current execution object.
		 * 
		 * @return The raw metric data for the current execution.
		 */
		protected String getDataText() {
	
			StringBuffer builder = new StringBuffer();
			builder.append(super.getDataText()).append(',');
			builder.append(environmentId).append(',');
			builder.append(CollectorUtils.toString(firstByteTime)).append(',');
			builder.append(CollectorUtils.toString(renderingTime)).append(',');
			builder.append(CollectorUtils.toString(networkTime)).append(',');
			builder.append(webErrors).append(',');
			builder.append(notRespondingExecutions).append(',');
			builder.append(abandonedExecutions).append(',');
			builder.append(cachedExecutions).append(',');
			builder.append(sla[0]).append('^');
			builder.append(sla[1]).append('^');
			builder.append(sla[2]).append('^');
			builder.append(sla[3]).append(',');
			builder.append(pageSize).append(',');
			(technology.equals("WC") ? builder.append(isAjax)
					: builder.append("N/A")).append(',');
			builder.append(CollectorUtils.convertToBase64(pageTitleHash))
					.append(',');
			builder.append(
					CollectorUtils.convertToBase64(multiplePageTitleHash))
					.append(',');
			(technology.equals("WS") ? builder.append(contentTypeId)
					: builder.append("N/A")).append(',');
			builder.append(methodTypeIdentifierText == null ? "N/A"
					: methodTypeIdentifierText).append(',').append('|');
			builder.append(
					userIdentifierHash == 0 ? ""
							: CollectorUtils.convertToBase64(userIdentifierHash))
					.append('|');
			builder.append(locationIdentifierBase64).append('|');
			builder.append(
					platformIdentifierHash == 0 ? ""
							: CollectorUtils.convertToBase64(platformIdentifierHash))
					.append('|');
			builder.append(
					browserTypeIdentifierHash == 0 ? ""
							: CollectorUtils
									.convertToBase64(browserTypeIdentifierHash))
					.append('|').append(',');
	
			// groupingRule must be set before text output, or this line throws.
			builder.append('{').append(groupingRule.getStringValue()).append(
					"},");
	
			builder
					.append(
							newCurrentColor != null && !newCurrentColor.equals("") ? newCurrentColor
									: "N/A").append(',');
	
			builder.append(shouldCalculateDurationBySMT);
	
			return builder.toString();
		}
	
		/**
		 * Get the debug data for the current execution.
		 * 
		 * @return The debug data.
		 */
		protected String getDebugText() {
	
			StringBuffer builder = new StringBuffer();
	
			builder.append(super.getDebugText());
	
			builder.append(debugDelimiter).append("title: ").append(
					pageTitleText);
			builder.append(debugDelimiter).append("method: ").append(
					methodTypeIdentifierText);
			builder.append(debugDelimiter).append("user: ").append(
					userIdentifierText);
			builder.append(debugDelimiter).append("location: ").append(
					locationIdentifierText);
			builder.append(debugDelimiter).append("platform: ").append(
					platformIdentifierText);
			builder.append(debugDelimiter).append("browser: ").append(
					browserTypeIdentifierText);
			builder.append(debugDelimiter).append("content-type: ").append(
					contentTypeText);
			builder.append(debugDelimiter).append("new-current-color: ").append(
					newCurrentColor != null && !newCurrentColor.equals("") ? newCurrentColor : "N/A");
			builder.append(debugDelimiter).append("new-url-text: ").append(
					newRootUrlText == null ? "N/A" : newRootUrlText);
	
			return builder.toString();
		}
	
		protected boolean writeDebug() {
			// Records with not-responding executions always write debug text.
			return AbstractSmartlinkCollector.this.writeTacDebugText
					|| notRespondingExecutions > 0;
		}
	
		public long getAppUserHash() {
			return userIdentifierHash;
		}
	
		public String getAppUserText() {
			return userIdentifierText;
		}
	
		public long getTitleHash() {
			return pageTitleHash;
		}
	
		public String getTitleText() {
			return pageTitleText;
		}
	
		public long getBrowserHash() {
			return browserTypeIdentifierHash;
		}
	
		public String getBrowserText() {
			return browserTypeIdentifierText;
		}
	
		public long getPlatformHash() {
			return platformIdentifierHash;
		}
	
		public String getPlatformText() {
			return platformIdentifierText;
		}
	
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof WebActivityRecord))
				return false;
			if (!super.equals(o))
				return false;
	
			final WebActivityRecord r = (WebActivityRecord) o;
	
			// Web records additionally have to match on title, browser, platform and new current
			// color. This is how the aggregators find records that have become identical.
			return pageTitleHash == r.pageTitleHash
					&& browserTypeIdentifierHash == r.browserTypeIdentifierHash
					&& platformIdentifierHash == r.platformIdentifierHash
					&& (newCurrentColor == null ? r.newCurrentColor == null
							: newCurrentColor.equals(r.newCurrentColor));
		}
	
		public int hashCode() {
			int result = super.hashCode();
			result = 31 * result + (int) (pageTitleHash ^ (pageTitleHash >>> 32));
			result = 31 * result
					+ (int) (browserTypeIdentifierHash ^ (browserTypeIdentifierHash >>> 32));
			result = 31
					* result
					+ (int) (platformIdentifierHash ^ (platformIdentifierHash >>> 32));
			result = 31 * result
					+ (newCurrentColor == null ? 0 : newCurrentColor.hashCode());
			return result;
		}
	
		/**
		 * A web sequence as part of an <code>ActivityRecord</code>.
		 */
		protected class WebSequence extends Sequence {
	
			private float seqNetworkTime;
			private int seqWebErrors;
			private int seqNotRespondingExecutions;
			private int seqCachedExecutions;
			private int[] seqSla;
			private long seqPageSize;
	
			private WebSequence() {
				this.seqSla = new int[SLAS];
			}
	
			public WebSequence(String aParentFullColor, String aSequence,
					float aDuration, float aNetworkTime, int aNumberOfWebErrors,
					int aNumberOfNRExecutions, int aNumberOfCachedExecutions,
					int anSlaIndex, long aPageSize) {
	
				super(aParentFullColor, aSequence, aDuration);
	
				this.seqNetworkTime = aNetworkTime;
				this.seqWebErrors = aNumberOfWebErrors;
				this.seqNotRespondingExecutions = aNumberOfNRExecutions;
				this.seqCachedExecutions = aNumberOfCachedExecutions;
				this.seqPageSize = aPageSize;
	
				this.seqSla = new int[SLAS];
	
				// Building a web sequence also adds its counters to the record that encloses it.
				// merge creates sequences through the private constructor, so nothing is counted
				// twice there.
				networkTime += aNetworkTime;
				webErrors += aNumberOfWebErrors;
				notRespondingExecutions += aNumberOfNRExecutions;
				cachedExecutions += aNumberOfCachedExecutions;
				pageSize += aPageSize;
	
				// anSlaIndex must be between 0 and 3, otherwise the array access throws.
				seqSla[anSlaIndex]++;
				sla[anSlaIndex]++;
			}
	
			public Sequence createCopy() {
	
				WebSequence result = new WebSequence();
	
				result.parentFullColor = parentFullColor;
				result.sequence = sequence;
				result.seqDuration = seqDuration;
				result.seqUpdatedDuration = seqUpdatedDuration;
				result.seqLongestDuration = seqLongestDuration;
				result.seqShortestDuration = seqShortestDuration;
				result.seqNetworkTime = seqNetworkTime;
				result.seqWebErrors = seqWebErrors;
				result.seqNotRespondingExecutions = seqNotRespondingExecutions;
				result.seqCachedExecutions = seqCachedExecutions;
				result.seqSla = new int[SLAS];
				result.seqExecutions = seqExecutions;
	
				for (int i = 0; i < seqSla.length; i++) {
					result.seqSla[i] = seqSla[i];
				}
	
				result.seqPageSize = seqPageSize;
	
				return result;
			}
	
			protected void merge(Sequence aSequence) {
	
				super.merge(aSequence);
				WebSequence webSequence = (WebSequence) aSequence;
	
				this.seqNetworkTime += webSequence.seqNetworkTime;
				this.seqWebErrors += webSequence.seqWebErrors;
				this.seqNotRespondingExecutions += webSequence.seqNotRespondingExecutions;
				this.seqCachedExecutions += webSequence.seqCachedExecutions;
				this.seqPageSize += webSequence.seqPageSize;
	
				this.seqSla[0] += webSequence.seqSla[0];
				this.seqSla[1] += webSequence.seqSla[1];
				this.seqSla[2] += webSequence.seqSla[2];
				this.seqSla[3] += webSequence.seqSla[3];
			}
	
			public String toString() {
	
				StringBuffer builder = new StringBuffer();
	
				builder.append(super.toString()).append(',');
				builder.append(CollectorUtils.toString(seqNetworkTime)).append(
						',');
				builder.append(seqWebErrors).append(',');
				builder.append(seqNotRespondingExecutions).append(',');
				builder.append(seqCachedExecutions).append(',');
				builder.append(seqSla[0]).append('^');
				builder.append(seqSla[1]).append('^');
				builder.append(seqSla[2]).append('^');
				builder.append(seqSla[3]).append(',');
				builder.append(seqPageSize);
	
				return builder.toString();
			}
		}
	
	}
	
	/**
	 * Basic functionality for wrappers.
	 */
	private abstract class BaseWrapper implements Wrapper, Comparable {
	
		ActivityRecord wrapped;
		BaseWrapper parent;
		Map childWrappers = new TreeMap();
	
		public ActivityRecord addActivityRecord(ActivityRecord anActivityRecord)
				throws PssInternalException {
	
			// Only roots set the wrapper's summary record. The first one is copied, so later
			// merges do not change the caller's record.
			if (anActivityRecord.isRoot()) {
				if (wrapped == null) {
					wrapped = anActivityRecord.createCopy();
				} else {
					wrapped.merge(anActivityRecord);
				}
			}
			// Records travel down the tree environment, page (root URL), title plus new color,
			// then identifiers, and end up in the record lists.
			String key = getChildKey(anActivityRecord);
			BaseWrapper childWrapper = (BaseWrapper) childWrappers.get(key);
			if (childWrapper == null) {
				childWrapper = createChildWrapper();
				childWrapper.parent = this;
				childWrappers.put(key, childWrapper);
			}
	
			return childWrapper.addActivityRecord(anActivityRecord);
		}
	
		public List getRecords(boolean isRoot, boolean isActive) {
			List result = new ArrayList();
			for (Iterator iterator = childWrappers.values().iterator(); 
					iterator.hasNext();) {
				Wrapper next = (Wrapper) iterator.next();
				List records = next.getRecords(isRoot, isActive);
				if (records != null) {
					result.addAll(records);
				}
			}
			return result;
		}
	
		public Collection getChildren() {
			return childWrappers.values();
		}
	
		public ActivityRecord getWrapped() {
			return wrapped;
		}
	
		/**
		 * Wrappers without a root record are never kept.
		 */
		public boolean retainInTopn() {
			return hasRoot() && wrapped.retainInTopn();
		}
	
		public int size(boolean isRoot, boolean isActive) {
	
			int result = 0;
	
			for (Iterator iterator = childWrappers.values().iterator(); 
					iterator.hasNext();) {
				Wrapper next = (Wrapper) iterator.next();
				result += next.size(isRoot, isActive);
			}
			return result;
		}
	
		public int size() {
			int result = 0;
			for (Iterator iterator = childWrappers.values().iterator(); 
					iterator.hasNext();) {
				Wrapper next = (Wrapper) iterator.next();
				result += next.size();
			}
			return result;
		}
	
		public boolean hasRoot() {
			return wrapped != null;
		}
	
		boolean shouldAggregate(int aType, int aThreshold) {
	
			if (checkAggregationType(aType, aThreshold)) {
				return true;
			}
	
			for (Iterator iterator = childWrappers.values().iterator(); 
					iterator.hasNext();) {
				BaseWrapper child = (BaseWrapper) iterator.next();
				if (child.shouldAggregate(aType, aThreshold)) {
					return true;
				}
			}
			return false;
		}
	
		public int aggregate(Aggregator anAggregator) throws PssInternalException {
			if (!shouldAggregate(anAggregator.getType(),
					anAggregator.getThreshold())) {
				return 0;
			}
			return doAggregate(anAggregator);
		}
	
		int doAggregate(Aggregator anAggregator) throws PssInternalException {
	
			int result = 0;
			boolean wrapperChanged = false;
			Map changedChildren = new HashMap();
	
			for (Iterator iterator = childWrappers.values().iterator(); 
					iterator.hasNext();) {
				BaseWrapper oldChild = (BaseWrapper) iterator.next();
				// The child's key is taken before and after aggregation. When aggregation changes
				// the key, the child is moved, and children that now share a key are merged. The
				// count of merged records is returned.
				String oldKey = oldChild.wrapped == null ? null
						: getChildKey(oldChild.wrapped);
				if (!wrapperChanged && wrapped != null) {
					anAggregator.changeRecord(wrapped);
					wrapperChanged = true;
				}
				result += oldChild.doAggregate(anAggregator);
				String childKey = oldChild.wrapped == null ? null
						: getChildKey(oldChild.wrapped);
				if ((childKey == null && oldKey != null)
						|| (childKey != null && !childKey.equals(oldKey))) {
					iterator.remove();
					BaseWrapper newChild = (BaseWrapper) changedChildren
							.get(childKey);
					if (newChild == null) {
						changedChildren.put(childKey, oldChild);
					} else {
						result += newChild.merge(oldChild);
					}
				}
			}
			// Moved children are put back only after iteration, so the TreeMap is never changed
			// while it is being walked.
			childWrappers.putAll(changedChildren);
			return result;
		}
	
		abstract String getChildKey(ActivityRecord anActivityRecord)
				throws PssInternalException;
	
		abstract BaseWrapper createChildWrapper();
	
		int merge(BaseWrapper aWrapper) throws PssInternalException {
			int result = 0;
	
			for (Iterator iterator = aWrapper.childWrappers.values().iterator(); 
					iterator.hasNext();) {
				BaseWrapper otherChild = (BaseWrapper) iterator.next();
				String otherChildKey = otherChild.wrapped == null ? null
						: getChildKey(otherChild.wrapped);
				BaseWrapper child = (BaseWrapper) childWrappers.get(otherChildKey);
				if (child == null) {
					child = createChildWrapper();
					child.parent = this;
					childWrappers.put(otherChildKey, child);
				}
				result += child.merge(otherChild);
				// This runs once per child, so a wrapper that has several children is merged into
				// wrapped more than once.
				if (wrapped == null) {
					wrapped = aWrapper.wrapped;
				} else {
					wrapped.merge(aWrapper.wrapped);
				}
			}
	
			return result;
		}
	
		abstract boolean checkAggregationType(int aType, int aThreshold);
	
		/**
		 * Both wrappers must have a root record, since the grade is read from wrapped.
		 */
		public int compareTo(Object o) {
			double grade1 = wrapped.getTopnGrade();
			double grade2 = ((BaseWrapper) o).wrapped.getTopnGrade();
			return (grade1 < grade2) ? -1 : ((grade1 > grade2) ? 1 : 0);
		}
	
		public String toString() {
			return wrapped == null ? "Empty wrapper" : wrapped.toString();
		}
	}

	/**
	 * Wrapper holding the activity records, grouped by their root and active
	 * flags.
	 */
	private class IdentifiersWrapper extends BaseWrapper {
	
		private Map activityRecordLists = new HashMap();
	
		public ActivityRecord addActivityRecord(ActivityRecord anActivityRecord) {
	
			// DB records shorter than the threshold are renamed to a single shared current color,
			// which gathers them into one record.
			if (anActivityRecord.technology.equals("DB") 
					&& anActivityRecord.duration < 
					dbExitPointDurationThreshold) {
				anActivityRecord.setColors(anActivityRecord.incomingColor, "~////I3OTHER");
			}
	
			ActivityRecord result;
	
			String key = getChildKey(anActivityRecord);
			if (!activityRecordLists.containsKey(key)) {
				activityRecordLists.put(key, new ArrayList());
			}
			List activityRecords = (List) activityRecordLists.get(key);
			if (activityRecords.contains(anActivityRecord)) {
				ActivityRecord record = (ActivityRecord) activityRecords
						.get(activityRecords.indexOf(anActivityRecord));
				record.merge(anActivityRecord);
				result = record;
			} else {
				activityRecords.add(anActivityRecord);
				result = anActivityRecord;
			}
	
			// The leaf keeps a running total of every record it receives, roots and nodes alike.
			if (wrapped == null) {
				wrapped = anActivityRecord.createCopy();
			} else {
				wrapped.merge(anActivityRecord);
			}
	
			if (anActivityRecord.isRoot()) {
				addRecordCounters(anActivityRecord);
			}
	
			return result;
		}
	
		public List getRecords(boolean isRoot, boolean isActive) {
			Object result = activityRecordLists.get(getKey(isRoot, isActive));
			return result == null ? new ArrayList() : (List) result;
		}
	
		public int size(boolean isRoot, boolean isActive) {
			List list = (List) activityRecordLists.get(getKey(isRoot, isActive));
			return list == null ? 0 : list.size();
		}
	
		/**
		 * The top-n size counts complete roots only.
		 */
		public int size() {
			int result = 0;
			List list = (List) activityRecordLists.get(getKey(true, false));
			result += (list == null ? 0 : list.size());
			return result;
		}
	
		boolean checkAggregationType(int aType, int aThreshold) {
			return aType == Aggregator.TOP_M;
		}
	
		/**
		 * Top-m aggregation works on leaves. Here the leaf record is changed directly, and
		 * doAggregate in the base class is bypassed.
		 */
		public int doAggregate(Aggregator anAggregator) {
			anAggregator.changeRecord(wrapped);
			return anAggregator.aggregate(this);
		}
	
		int merge(BaseWrapper aWrapper) {
			IdentifiersWrapper recordsWrapper = (IdentifiersWrapper) aWrapper;
			int result = 0;
	
			String key = getKey(true, true);
			if (recordsWrapper.activityRecordLists.containsKey(key)) {
				result += mergeList((List) recordsWrapper.activityRecordLists
						.get(key));
			}
			key = getKey(true, false);
			if (recordsWrapper.activityRecordLists.containsKey(key)) {
				result += mergeList((List) recordsWrapper.activityRecordLists
						.get(key));
			}
			key = getKey(false, true);
			if (recordsWrapper.activityRecordLists.containsKey(key)) {
				result += mergeList((List) recordsWrapper.activityRecordLists
						.get(key));
			}
			key = getKey(false, false);
			if (recordsWrapper.activityRecordLists.containsKey(key)) {
				result += mergeList((List) recordsWrapper.activityRecordLists
						.get(key));
			}
	
			return result;
		}
	
		private boolean containsRecord(ActivityRecord anActivityRecord) {
			String key = getChildKey(anActivityRecord);
			if (!activityRecordLists.containsKey(key)) {
				return false;
			}
			List activityRecords = (List) activityRecordLists.get(key);
			return activityRecords.contains(anActivityRecord);
		}
	
		private int mergeList(List aListOfRecords) {
			int result = 0;
	
			for (Iterator iterator = aListOfRecords.iterator(); iterator.hasNext();) {
				ActivityRecord record = (ActivityRecord) iterator.next();
				// A record that is already present is merged into it and counted as one record
				// fewer.
				if (containsRecord(record)) {
					result++;
				}
				addActivityRecord(record);
			}
			return result;
		}
	
		String getChildKey(ActivityRecord anActivityRecord) {
			return getKey(anActivityRecord.isRoot(), anActivityRecord.isActive());
		}
	
		private String getKey(boolean isRoot, boolean isActive) {
			return new StringBuffer().append(Boolean.toString(isRoot)).append(
					Boolean.toString(isActive)).toString();
		}

		BaseWrapper createChildWrapper() {
			return null;
		}

		/**
		 * Distinct-value counters live on the ancestors, so each record updates every level above
		 * its leaf.
		 */
		public void addRecordCounters(ActivityRecord anActivityRecord) {
			for (BaseWrapper w = parent; w!=null; w=w.parent) {
				w.addRecordCounters(anActivityRecord);
			}
		}
	
		public void removeRecordCounters(ActivityRecord anActivityRecord) {
			for (BaseWrapper w = parent; w!=null; w=w.parent) {
				w.removeRecordCounters(anActivityRecord);
			}
		}
	}

	/**
	 * Wrapper for <browser>-<platform>-<user>-<location> key.
	 */
	private class TransactionWrapper extends BaseWrapper {
	
		private Set browsers = new HashSet();
		private Set platforms = new HashSet();
		private Set users = new HashSet();
		private Set locations = new HashSet();
	
		boolean checkAggregationType(int aType, int aThreshold) {
			return (aType == Aggregator.BROWSER || aType == Aggregator.PLATFORM ||
					aType == Aggregator.USER_LOCATION) &&
					getNumberOfChildren(aType) > aThreshold;
		}

		public void addRecordCounters(ActivityRecord anActivityRecord) {
			this.browsers.add(anActivityRecord.getBrowserText());
			this.platforms.add(anActivityRecord.getPlatformText());
			this.users.add(anActivityRecord.getAppUserText());
			this.locations.add(anActivityRecord.getLocationIdentifierText());
		}

		public void removeRecordCounters(ActivityRecord anActivityRecord) {
			this.browsers.remove(anActivityRecord.getBrowserText());
			this.platforms.remove(anActivityRecord.getPlatformText());
			this.users.remove(anActivityRecord.getAppUserText());
			this.locations.remove(anActivityRecord.getLocationIdentifierText());
		}

		String getChildKey(ActivityRecord anActivityRecord) {
			return new StringBuffer().append(anActivityRecord.getBrowserText())
					.append(anActivityRecord.getPlatformText()).append(
					anActivityRecord.getAppUserText()).append(
					anActivityRecord.getLocationIdentifierText()).toString();
		}
	
		BaseWrapper createChildWrapper() {
			return new IdentifiersWrapper();
		}

		/**
		 * The user/location count is the larger of the distinct users and the distinct locations.
		 */
		private int getNumberOfChildren(int aType) {
			return aType == Aggregator.BROWSER ? browsers.size() :
				aType == Aggregator.PLATFORM ? platforms.size() :
				aType == Aggregator.USER_LOCATION ? 
						Math.max(users.size(), locations.size()) : 0;
		}
	}

	/**
	 * Wrapper for <title>-<new current color> key.
	 */
	private class PageWrapper extends BaseWrapper {

		private Set postParameters = new HashSet();
		private Set titles = new HashSet();
		
		boolean checkAggregationType(int aType, int aThreshold) {
			return (aType == Aggregator.POST_PARAMETERS ||
					aType == Aggregator.TITLE) &&
					getNumberOfChildren(aType) > aThreshold;
		}
		public void addRecordCounters(ActivityRecord anActivityRecord) {
			this.postParameters.add(anActivityRecord.getNewCurrentColor());
			this.titles.add(anActivityRecord.getTitleText());
		}

		public void removeRecordCounters(ActivityRecord anActivityRecord) {
			this.postParameters.remove(anActivityRecord.getNewCurrentColor());
			this.titles.remove(anActivityRecord.getTitleText());
		}
		
		String getChildKey(ActivityRecord anActivityRecord) {
			return new StringBuffer().append(anActivityRecord.getTitleText())
					.append(anActivityRecord.getNewCurrentColor()).toString();
		}

		BaseWrapper createChildWrapper() {
			return new TransactionWrapper();
		}

		private int getNumberOfChildren(int aType) {
			return aType == Aggregator.POST_PARAMETERS ? 
					postParameters.size() : aType == Aggregator.TITLE ?
							titles.size() : 0;
		}
	}

	/**
	 * Wrapper for an environment; its children are keyed by root color URL.
	 */
	private class EnvironmentWrapper extends BaseWrapper {

		String getChildKey(ActivityRecord anActivityRecord)
				throws PssInternalException {
			return CollectorUtils.extractRootColorUrl(anActivityRecord.fullColor);
		}

		BaseWrapper createChildWrapper() {
			return new PageWrapper();
		}
	
		boolean checkAggregationType(int aType, int aThreshold) {
			return false;
		}

		public void addRecordCounters(ActivityRecord anActivityRecord) {}
		public void removeRecordCounters(ActivityRecord anActivityRecord) {}
	}

	private static abstract class Aggregator {

		static final int POST_PARAMETERS = 0;
		static final int TITLE = 1;
		static final int BROWSER = 2;
		static final int PLATFORM = 3;
		static final int USER_LOCATION = 4;
		static final int TOP_M = 5;

		private static final String AGGREGATED_BROWSER_TEXT = "Multiple browsers";
		private static final String AGGREGATED_PLATFORM_TEXT = "Multiple platforms";
		private static final String AGGREGATED_USER_TEXT = "Multiple users";
		private static final String AGGREGATED_LOCATION_TEXT = "Multiple locations";

		public abstract int aggregate(Wrapper aWrapper);

		int aggregate(Wrapper aWrapper, List aListOfRecords) {
			List newList = new ArrayList();

			for (Iterator iterator = aListOfRecords.iterator(); iterator
					.hasNext();) {

				ActivityRecord next = (ActivityRecord) iterator.next();
				// The counters are removed before the record is changed and added back after, so
				// the parent sets track the changed values.
				aWrapper.removeRecordCounters(next);
				changeRecord(next);
				aWrapper.addRecordCounters(next);

				if (newList.contains(next)) {
					ActivityRecord record = (ActivityRecord) newList.get(newList
							.indexOf(next));
					record.merge(next);
				} else {
					newList.add(next);
				}
			}
			// The result is the number of records merged away by the change.
			int result = aListOfRecords.size() - newList.size();
			aListOfRecords.clear();
			aListOfRecords.addAll(newList);
			return result;
		}

		abstract void changeRecord(ActivityRecord anActivityRecord);

		abstract int getThreshold();

		abstract int getType();

		static final Aggregator POST_PARAMETERS_AGGREGATOR = new Aggregator() {

			public int aggregate(Wrapper aWrapper) {

				int result = 0;
				List completeRoots = aWrapper.getRecords(true, false);
				if (completeRoots != null) {
					result += aggregate(aWrapper, completeRoots); // Merge roots
					result += aggregate(aWrapper, aWrapper.getRecords(false,
							false)); // Merge nodes
				}

				return result;
			}

			public void changeRecord(ActivityRecord anActivityRecord) {
				anActivityRecord.setNewCurrentColor(null);
			}

			int getThreshold() {
				return topPostParameters;
			}

			public int getType() {
				return POST_PARAMETERS;
			}
		};

		static final Aggregator TITLE_AGGREGATOR = new Aggregator() {

			public int aggregate(Wrapper aWrapper) {

				int result = 0;
				List completeRoots = aWrapper.getRecords(true, false);
				if (completeRoots != null) {
					result += aggregate(aWrapper, completeRoots); // Merge roots
				}

				return result;
			}

			void changeRecord(ActivityRecord anActivityRecord) {
				anActivityRecord.setPageTitle(anActivityRecord
						.getMultipleTitleText());
			}

			int getThreshold() {
				return topTitles;
			}

			int getType() {
				return TITLE;
			}
		};

		static final Aggregator BROWSER_AGGREGATOR = new Aggregator() {

			public int aggregate(Wrapper aWrapper) {

				int result = 0;
				List completeRoots = aWrapper.getRecords(true, false);
				if (completeRoots != null) {
					result += aggregate(aWrapper, completeRoots); // Merge roots
					result += aggregate(aWrapper, aWrapper.getRecords(false,
							false)); // Merge nodes
				}

				return result;
			}

			void changeRecord(ActivityRecord anActivityRecord) {
				anActivityRecord
						.setBrowserTypeIdentifierText(AGGREGATED_BROWSER_TEXT);
			}

			int getThreshold() {
				return topIdentifiers;
			}

			int getType() {
				return BROWSER;
			}
		};

		static final Aggregator PLATFORM_AGGREGATOR = new Aggregator() {

			public int aggregate(Wrapper aWrapper) {

				int result = 0;
				List completeRoots = aWrapper.getRecords(true, false);
				if (completeRoots != null) {
					result += aggregate(aWrapper, completeRoots); // Merge roots
				}

				return result;
			}

			void changeRecord(ActivityRecord anActivityRecord) {
				anActivityRecord
						.setPlatformIdentifierText(AGGREGATED_PLATFORM_TEXT);
			}

			int getThreshold() {
				return topIdentifiers;
			}

			int getType() {
				return PLATFORM;
			}
		};

		static final Aggregator USER_LOCATION_AGGREGATOR = new Aggregator() {

			public int aggregate(Wrapper aWrapper) {

				int result = 0;
				List completeRoots = aWrapper.getRecords(true, false);
				if (completeRoots != null) {
					result += aggregate(aWrapper, completeRoots); // Merge roots
					result += aggregate(aWrapper, aWrapper.getRecords(false,
							false)); // Merge nodes
				}

				return result;
			}

			public void changeRecord(ActivityRecord anActivityRecord) {
				anActivityRecord.setUserIdentifierText(AGGREGATED_USER_TEXT);
				anActivityRecord
						.setLocationIdentifierBase64(CollectorUtils.convertToBase64(AGGREGATED_LOCATION_TEXT));
				anActivityRecord
						.setLocationIdentifierText(AGGREGATED_LOCATION_TEXT);
				anActivityRecord
						.setColors(CollectorUtils
								.removeIdentifiersFromColor(anActivityRecord.incomingColor),
								CollectorUtils
										.removeIdentifiersFromColor(anActivityRecord.currentColor));
			}

			int getThreshold() {
				return topIdentifiers;
			}

			public int getType() {
				return USER_LOCATION;
			}
		};

		static abstract class TopmAggregator extends Aggregator {

			public int aggregate(Wrapper aWrapper) {

				int result = 0;
				List completeNodes = aWrapper.getRecords(false, false);
				if (completeNodes != null
						&& completeNodes.size() > getThreshold()) {
					result += aggregate(completeNodes); // Merge complete nodes
				}
				List activeNodes = aWrapper.getRecords(false, true);
				if (activeNodes != null && activeNodes.size() > getThreshold()) {
					result += aggregate(activeNodes); // Merge active nodes
				}

				return result;
			}

			int aggregate(List aListOfRecords) {

				int result = 0;
				ActivityRecord aggregated = null;

				Collections.sort(aListOfRecords,
						CollectorUtils.TOPN_GRADE_COMPARATOR);
				// Records are sorted by grade, and everything except the top topM is removed. The
				// caller guarantees that the list is larger than topM.
				List toRemove = new ArrayList(aListOfRecords.subList(0,
						aListOfRecords.size() - topM));
				List filteredNodes = getFilteredList();

				for (Iterator iterator = toRemove.iterator(); iterator
						.hasNext();) {
					ActivityRecord next = (ActivityRecord) iterator.next();
					if (!next.retainInTopn()) {
						// Removed nodes are merged into one record whose current color is replaced
						// by a fixed hash. Their identifiers are kept from the incoming color. The
						// record is labelled "Additional invocation".
						aListOfRecords.remove(next);
						filteredNodes.add(new StringBuffer().append(next.fullColor)
								.append(next.writeDebug() ? next.getDebugText(): "").toString());
						result++;
						if (aggregated == null) {
							aggregated = next.createCopy();
						} else {
							aggregated.merge(next);
						}
					}
				}
				if (aggregated != null) {
					int index = aggregated.incomingColor
							.indexOf('|');
					String identifiers = index > -1 ? aggregated.incomingColor
							.substring(index, aggregated.incomingColor
									.indexOf('|',
											index + 1) + 1) : "";
					aggregated.currentColor = new StringBuffer().append(
							aggregated.currentColor.substring(0,
									aggregated.currentColor.indexOf(':') + 1))
							.append(
									CollectorUtils
											.convertToBase64(1551784457L)).append(
									identifiers).toString();

					aggregated.urlText = "Additional invocation";
					aggregated.urlHash = 1551784457L;
					aListOfRecords.add(aggregated);
					// The one record added back offsets one of the removed records in the count.
					result--;
				}

				return result;
			}

			abstract List getFilteredList();

			void changeRecord(ActivityRecord anActivityRecord) {
			}

			int getThreshold() {
				return topM;
			}

			int getType() {
				return TOP_M;
			}
		}
	}

	/**
	 * Interface for activity wrappers (roots with nodes). Every wrapper can have
	 * children of other such wrappers.
	 */
	private interface Wrapper {

		boolean IS_ROOT = true;
		boolean IS_ACTIVE = true;

		ActivityRecord addActivityRecord(ActivityRecord anActivityRecord)
				throws PssInternalException;

		List getRecords(boolean isRoot, boolean isActive);

		Collection getChildren();

		int size(boolean isRoot, boolean isActive);

		int size();

		boolean hasRoot();

		int aggregate(Aggregator anAggregator)
				throws PssInternalException;

		ActivityRecord getWrapped();

		boolean retainInTopn();

		void addRecordCounters(ActivityRecord anActivityRecord);
		void removeRecordCounters(ActivityRecord anActivityRecord);
	}

}
