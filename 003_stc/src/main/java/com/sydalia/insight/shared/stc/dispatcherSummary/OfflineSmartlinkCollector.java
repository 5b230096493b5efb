package com.sydalia.insight.shared.stc.dispatcherSummary;

import com.sydalia.insight.shared.stc.AbstractSmartlinkCollector;
import com.sydalia.insight.shared.stc.CollectorUtils;
import com.sydalia.insight.shared.stc.SmartlinkCollectors;
import com.sydalia.insight.shared.stc.SmartlinkLoggerInterface;
import com.sydalia.insight.shared.stc.StcConstants;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Collector for the offline path: it reads DSA data from files on disk or from an in-memory byte
 * array and feeds each record into the summary. Top N settings come from registry values and are
 * shared by all instances of this class.
 */
public class OfflineSmartlinkCollector extends BaseAbstractSmartlinkCollector {

	private static int executionsVsAvgTimeWeight = 2;
	private static int defaultTopn = 100;
	private static int j2eeTopnPercentage = 50;
	
	private static SmartlinkLoggerInterface logger = SmartlinkCollectors.getLogger();
	
	// Holds JE instanceid from the processed dsa files
	private static final Set instancesHashSet = Collections.synchronizedSet(new HashSet());
	
	// Hashtable that holds mapping id=topnvalue (JEinstance)
	private static final Map topNValuesMap = Collections.synchronizedMap(new HashMap());

	static {
		RegistryValue registryValue;
		
		registryValue = new RegistryValue() {
			public String getName() { return "executions-vs-time-for-topn-grade"; } // $codepro.audit.disable returnValueNotChecked
			public void setValue(String aValue) { executionsVsAvgTimeWeight = Integer.parseInt(aValue); }
		};
	
		Updater.add(registryValue);
		
		registryValue = new RegistryValue() {
			/**
			 * Gives the Top N percentage of JE instances priority over the other registry values
			 * that are used to set the Top N value for JE instances.
			 */
			int getPriority() { return 1; } // $codepro.audit.disable visibilityModifiers
			public String getName() { return "j2ee-topn-threshold-percentage"; } // $codepro.audit.disable returnValueNotChecked
			public void setValue(String aValue) { j2eeTopnPercentage = Integer.parseInt(aValue); }
		};
	
		Updater.add(registryValue);
		
		registryValue = new RegistryValue() {
			public String getName() { return "j2ee-topn-threshold"; } // $codepro.audit.disable returnValueNotChecked
			public void setValue(String aValue) {
				try {
					int threshold = Integer.parseInt(aValue);
					setJ2eeTopnThreshold(threshold);
				}
				catch (PssInternalException e) {
					logger.logFine("Failed to read j2ee-topn-threshold from registry. Will use default of 100.");
				}
			}
		};

		Updater.add(registryValue);
		
		registryValue = new RegistryValue() {
			public String getName() { return "dotnet-topn-threshold"; } // $codepro.audit.disable returnValueNotChecked
			public void setValue(String aValue) {
				try {
					int threshold = Integer.parseInt(aValue);
					setDotnetTopnThreshold(threshold);
				}
				catch (PssInternalException e) {
					logger.logFine("Failed to read dotnet-topn-threshold from registry. Will use default of 100.");
				}
			}
		};
		
		Updater.add(registryValue);
		
		Updater.update();
	}
	
	public OfflineSmartlinkCollector(String aTechnology, String aPath, SmartlinkLoggerInterface aLogger) throws PssInternalException {
		super(aTechnology, 0, aPath, aLogger);
	}
	
	public boolean finish(String aPath, String aFileName) {
		long startSummaryTime = System.currentTimeMillis();
		
		Matcher matcher = StcConstants.STC_FILENAME_PATTERN.matcher(aFileName);
		if (!matcher.find()) {
			logger.logSevere(
				"3010538",
				"DSA file name has bad format",
				new String[] {aFileName}
			);
			
			// A badly named file cannot be tied to an instance or timeslice, so every file sharing
			// its prefix is deleted and the call reports failure.
			File[] files = new File(aPath).listFiles(
				new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.startsWith(aFileName); // $codepro.audit.disable crossReference, useMethodReference
					}
				}
			);
			for (int i=0; i<files.length; i++) {
				files[i].delete();
			}
			return false;
		}
		
		String instanceId = matcher.group(2);
		// The instance is remembered so that later registry updates of the Top N thresholds also
		// cover it. Thresholds are only applied to instances already in this set.
		instancesHashSet.add(instanceId);
		
		String timeslice = matcher.group(3);
		logger.logFine("STARTING reading data [instance=" + instanceId + ", timeslice=" + timeslice + "]");
		
		initSlice(
			matcher.group(1), // technology
			Integer.parseInt(instanceId), 
			Long.parseLong(timeslice), 
			Integer.parseInt(matcher.group(4)) // css
		);
		
		// Data read here already comes from a DSA file, so the lines must not be written back to a
		// DSA file.
		writeDsaFlag = false;
		
		boolean dataWasLoaded = true;
		
		File[] files = new File(aPath).listFiles(
			new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith(aFileName) && name.endsWith("dsa"); // $codepro.audit.disable crossReference, useMethodReference
				}
			}
		);
		
		for (int i=0; i<files.length; i++) {
			long startFileProcessTime = 0;
			
			if (ThreadLogger.isEnabled()) {
				startFileProcessTime = System.currentTimeMillis();
			}
			
			File dsa = files[i];
			long dsaLength = dsa.length();
			
			String name = dsa.getName();
			// Drops the four-character ".dsa" suffix to get the shared prefix of the marker files.
			String fileNamePrefix = name.substring(0, name.length() - 4);
			
			File dok = new File(aPath, fileNamePrefix + ".dok");
			File dispatched = new File(aPath, fileNamePrefix + ".dispatched");
			
			// A DSA file is only read once its .dok or .dispatched marker exists. Without a marker
			// the file is left in place and only a warning is logged.
			if (!dok.exists() && !dispatched.exists()) {
				logger.logWarning(
					"3010539",
					"DOK doesn't exist for file",
					new String[] {dsa.getName()}
				);
			}
			else {
				try {
					// An empty DSA file is skipped without error, but its markers are still
					// deleted below.
					if (dsaLength > 0) {
						read(new FileReader(dsa), name);
					}
				}
				catch (Exception e) {
					String dsaName = dsa == null ? null : dsa.getName();
					
					logger.logSevere(
						"3010540",
						"Error occurred while parsing DSA data",
						new String[] {dsaName},
						e
					);
					
					dataWasLoaded = false;
				}
				finally {
					// The markers are deleted even when parsing fails, so a broken file is not
					// read again through this path.
					dok.delete();
					dispatched.delete();
				}
			}
			
			if (ThreadLogger.isEnabled()) {
				ThreadLogger.log(" >", "FINISHED processing file: " + aFileName + " [size = " + dsaLength + " bytes , elapsed time = " + (System.currentTimeMillis() - startFileProcessTime) + " ms].");
			}
		}
		logger.logFine("FINISHED reading data [instance=" + instanceId + ", timeslice=" + timeslice + ", elapsed time=" + (System.currentTimeMillis() - startSummaryTime) + " ms]");
		
		// finish() is evaluated first, so the slice is always summarised even when one of the
		// files failed to load.
		return finish() && dataWasLoaded;
	}

	/**
	 * Call method that process the DSA data for current timeslice
	 * @param aDataArray Contains the DSA data
	 * @param aJrVersion The JR version to set
	 * @param aTechnology The data technology
	 * @param anInstanceId The instance id
	 * @param aTimeslice The time of current timeslice when data was gathered, in milliseconds
	 * @param aCss CSS Seconds of the timeslice
	 * @return The boolean value of finish
	 */
	public boolean finish(byte[] aDataArray, String aJrVersion, String aTechnology, int anInstanceId, long aTimeslice, int aCss) {
		long startSummaryTime = System.currentTimeMillis();
		logger.logFine("STARTING reading data [instance=" + anInstanceId + ", timeslice=" + aTimeslice + "]");
		
		// Converts milliseconds to seconds, so that 1700000000123 becomes 1700000000. The summary
		// and the DSA file name use seconds.
		long timeslice = aTimeslice / 1000;
		initSlice(aTechnology, anInstanceId, timeslice, aCss);
			
		setJrVersion(aJrVersion);
		
		// The name follows the technology_instance_timeslice_css form that the file-based finish
		// expects.
		String name = aTechnology + "_" + anInstanceId + "_" + timeslice + "_" + aCss;
		
		initDsaFile(name + ".dsa");

		try {
			read(new InputStreamReader(new ByteArrayInputStream(aDataArray)), name);
		}
		catch (Exception e) {
			logger.logSevere(
					"3010540",
					"Error occurred while parsing DSA data",
					new String[] {name},
					e
			);
		}
		
		if (logger.isDebugLevelFiner()) {
			logger.logFiner(
					"FINISHED reading data [instance=" + anInstanceId + 
					", timeslice=" + aTimeslice + 
					", elapsed time=" + (float) (System.currentTimeMillis() - startSummaryTime) / 1000 + " seconds]"
			);
		}

		return finish();
	}
	
	protected int getTopN(int anInstanceId) {
		// return Top N value for JE instance requested from topNValuesMap, or the default one.
		Object topN = topNValuesMap.get(Integer.toString(anInstanceId));
		
		// Values in the map are stored as integer strings. An instance with no entry gets
		// defaultTopn (100).
		return topN instanceof String ? Integer.parseInt((String) topN) : defaultTopn; // $codepro.audit.disable nestedConditionalExpression
	}

	public void stop() {
		// nothing to do
	}
	
	public String[] addRecord(String line, String[] lastColorsArray, String fileName) throws PssInternalException {
		//Check if we need to write to DSA and do it
		if (writeDsaFlag && channel != null) {
			addToDsa(line);
		}
		
		Matcher matcher = StcConstants.JE_DN_DSA_RECORD_PATTERN.matcher(line);
		
		if (matcher.find()) {
			double startTime = Double.parseDouble(matcher.group(1));
			double endTime = Double.parseDouble(matcher.group(2));
			
			String incomingColor = matcher.group(3);
			String currentColor = matcher.group(4);
            
			if (endTime < startTime) {
				logger.logWarning (
					"3010498",
					"DSA data problem",
					new String[] {
						fileName,
						line,
						"end time (" + endTime + ") < start time (" + startTime + ")"
					}
				);
			}
            
            // Both range checks only warn. The record is still added.
            if (endTime > getCss()) {
            	logger.logWarning (
					"3010498",
					"DSA data problem",
					new String[] {
						fileName,
						line,
						"end time (" + endTime + ") > slice size (" + getCss() + ")"
					}
				);
            }
            
			boolean isRoot = CollectorUtils.isRoot(incomingColor);
			// A record is treated as still running only when its end time equals the slice size
			// exactly.
			boolean isActive = endTime == getCss();
						
			// A root record carries its sequence on the current color, and any other record
			// carries it on the incoming color.
			String sequence = CollectorUtils.getSequenceFromColor(isRoot ? currentColor : incomingColor);
			
			if (sequence == null || sequence.equals("")) {
				logger.logSevere (
					"3010549",
					"Wrong DSA file format name",
					new String[] {incomingColor + currentColor}
				);
				
				// A record without a sequence id is dropped, and the remembered colors from the
				// previous S or R record stay as they were.
				return lastColorsArray;
			}
			
			if (!isRoot) {
				// throw away the sequence from incomingColor
				incomingColor = CollectorUtils.removeSequenceFromColor(incomingColor);
			}
			// throw away the sequence from currentColor
			currentColor = CollectorUtils.removeSequenceFromColor(currentColor);
			
			AbstractSmartlinkCollector.ActivityRecord activityRecord = new AbstractSmartlinkCollector.ActivityRecord(
				incomingColor,
				currentColor,
				executionsVsAvgTimeWeight
			);
			
			activityRecord.setTechnology(getTechnology());
			activityRecord.setActive(isActive);
			
			if (matcher.group(7) != null) {
				activityRecord.setUrlText(matcher.group(7));
			}
			
			String url = matcher.group(5); // hashcode
			// Uses -1 when the record has no URL hash.
			activityRecord.setUrlHash(url != null && !url.equals("") ? CollectorUtils.convertToLong(url) : -1);
			
			// A negative duration from end time < start time is clamped to 0, so durations such as
			// 2.5 - 3.0 count as 0.
			float duration = (float) Math.max(endTime - startTime, 0);
			
			activityRecord.addSequence(sequence, duration);
			activityRecord.addExecutions(1);
			activityRecord.setLongestDuration(duration);
			activityRecord.setShortestDuration(duration);
			
            /**
             * S and R methods are a different collection of data,
             * so we will remember the colors each time.
             */
			//these colors will be used in case we have been delivered a invoked record 
			//which consists only of the full invoked signature
			//of the method and will exclude these colors 
			//or if the I id is missed so we can identify the sequence id
			lastColorsArray[0] = incomingColor;
			// Invoked records that follow take their parent colors and sequence from these slots.
			lastColorsArray[1] = currentColor;
			lastColorsArray[2] = sequence;
			
			addActivity(activityRecord, isActive, startTime, endTime, sequence);
		}
		else {
			matcher = StcConstants.INVOKED_DSA_RECORD_PATTERN.matcher(line);
			
			if (matcher.find()) {
				// Before any S or R record has been read in this file, the slots are null and the
				// sequence check below drops the record.
				String lastFullColor = lastColorsArray[0] + lastColorsArray[1];
				String lastSequence = lastColorsArray[2];
								
				double startTime = Double.parseDouble(matcher.group(1));
				double endTime = Double.parseDouble(matcher.group(2));
				
				String currentColor = matcher.group(3);
				
				if (lastSequence == null || lastSequence.equals("")) {
					logger.logSevere (
						"3010549",
						"Record with no sequence id will be deleted.",
						new String[] {lastFullColor + currentColor}
					);
					
					return lastColorsArray;
				}
				
				if (endTime < startTime) {
					logger.logWarning(
						"3010498",
						"DSA data problem.",
						new String[] {
							fileName,
							line,
							"end time (" + endTime + ") < start time (" + startTime + ")"
						}
					);
				}
	            
	            if (endTime > getCss()) {
	            	logger.logWarning(
						"3010498",
						"DSA data problem.",
						new String[] {
							fileName,
							line,
							"end time (" + endTime + ") > slice size (" + getCss() + ")"
						}
				);
	            }
				
				// excluding sequence from current color
				currentColor = CollectorUtils.removeSequenceFromColor(currentColor);
				
				AbstractSmartlinkCollector.InvokedActivityRecord activityRecord = new AbstractSmartlinkCollector.InvokedActivityRecord(
					lastFullColor,
					currentColor,
					executionsVsAvgTimeWeight
				);
				
			    boolean isActive = endTime == getCss();
				activityRecord.setActive(isActive);
				
				// In an invoked record the technology comes from the record itself, not from the
				// collector.
				activityRecord.setTechnology(matcher.group(4));
				
				if (matcher.group(6) != null) {
					activityRecord.setUrlText(matcher.group(6));
				}
				
				float duration = (float) Math.max(endTime - startTime, 0);
				
				activityRecord.addSequence(lastSequence, duration);
				activityRecord.addExecutions(1);
				activityRecord.setLongestDuration(duration);
				activityRecord.setShortestDuration(duration);
				
				addActivity(activityRecord, isActive, startTime, endTime, lastSequence);
			}
			else {
				logger.logSevere(
					"3010491",
					"Unable to parse the line",
					new String[] {line}
				);
			}
		}
		return lastColorsArray;
	}
	
	private void read(Reader aReader, String fileName) throws IOException, PssInternalException {
		logger.logFiner("Reading: " + fileName);
		
		BufferedReader in = null;
		
        // We keep here the last two colors to use in case we have
        // a invoked record missing the full invoked signature
		// 0 index will keep the last(R/S)Color (without sequence id)
		// 1 index will keep the last(R/S)CurColor (without sequence id)
		// 2 index will keep the sequence id from the last(R/S)x
		String[] lastColorsArray = new String[3];
		
		try {
			String line;
			
			in = new BufferedReader(aReader);
			
			while ((line = in.readLine()) != null) {
                // Blank lines are skipped, so they are never written to the DSA or logged as
                // unparsable.
                if (line.equals("")) {
                    continue;
                }

                logger.logFiner("Processing line: " + line);
				
				// The array is passed back in to keep the last S or R colors across lines.
				lastColorsArray = addRecord(line, lastColorsArray, fileName);
			}
		}
		finally {
			if (in != null) {
				in.close();
			}
		}
	}
	
	private void addToDsa(String aLine) {
		if (ThreadLogger.isEnabled()) {
			ThreadLogger.log(" >", "ADD line to dsa: " + dsa.getName());
		}
		
		try {
			CollectorUtils.writeInChunks((aLine + "\n").getBytes(), channel, buffer, buffer.capacity());
		} catch (IOException e) {
			logger.logWarning(
				"3010547", 
				"Couldn't write to DSA file", 
				new String[] {dsa.getName()},
				e
			);
		}
	}
	
	/**
	 * Calculates the Top N thresholds of the JE instances from their collector.xml when the threshold is "0"
	 * @param aThreshold Top N threshold for JE instances
	 * @throws PssInternalException In case the thresholds could not be calculated
	 */
	private static void setJ2eeTopnThreshold(int aThreshold) throws PssInternalException {
		// Only a threshold of 0 triggers the per-instance calculation. Any other value leaves the
		// map unchanged.
		if (aThreshold == 0) {
			float percentage = j2eeTopnPercentage;
			// Turns the percentage into a fraction, so that 50 becomes 0.5.
			percentage /= 100;
			queryJ2eeTopnThresholds(percentage);
		}
	}
	
	/**
	 * Sets the given threshold as the Top N value of every known instance
	 * @param aThreshold The Top N threshold
	 * @throws PssInternalException PssInternalException
	 */
	private static void setDotnetTopnThreshold(int aThreshold) throws PssInternalException {
		String topnThreshold = Integer.toString(aThreshold);
		
		if (instancesHashSet == null) {
			return;
		}
		
		// A synchronized set still has to be locked by hand while it is iterated, otherwise
		// concurrent adds from finish can break the iteration.
		synchronized(instancesHashSet) {
			Iterator iterator = instancesHashSet.iterator();
			
			while (iterator.hasNext()) {
				// Overwrites any value stored for the same instance, including ones calculated
				// from collector.xml.
				topNValuesMap.put(iterator.next(), topnThreshold);
			}
		}
	}
	
	/**
	 * Calculating the topn of the wanted instances
	 * @param aPercentage percentage of the topN calculation for j2ee jes
	 * @throws RetrieverException In case the query returned an error.
	 * @throws PssInternalException General exceptions from this class.
	 */
	private static void queryJ2eeTopnThresholds(float aPercentage) throws PssInternalException {
		StringBuffer buffer = new StringBuffer();
		
		// Held only while the id list is built, so the remote query below runs without the lock.
		synchronized(instancesHashSet) {
			Iterator iterator = instancesHashSet.iterator();
			
			while (iterator.hasNext()) {
				buffer.append(iterator.next());
				
				if (iterator.hasNext()) {
					buffer.append(',');
				}
			}
		}

		// get instance id, instance name and server name of the instances
		Hashtable parameters = new Hashtable();
		// With no known instances, the literal "null" is put into the query in place of an id
		// list.
		parameters.put("~instanceIds~", buffer.length() > 0 ? buffer.toString() : "null");
		
		QueriesBuilder queryBuilder = new QueriesBuilder("IS", true);
		
		queryBuilder.addPreDefinedRequest(
			"getInstanceAndServerName", // queryName
			"getInstanceAndServerName", // id
			null, // newName
			null, // newDescription
			"ps_is_predefined_queries.xml", // requestFileName
			null, // filename
			parameters, // parameters
			null // synonyms
		);
		
		Document response = queryBuilder.sendRequestToFocal();
				
		String error = getQueryError(response);

		if (error != null) {
			throw new RetrieverException("Error occurred in query: " + error);
		}
		
		// for each instance, access the server and check for filteringMaxInvocationTrees param in collector.xml
		Iterator rowsIterator = response.getRootElement().getChild("rowset").getChildren("row").iterator();
		
		while (rowsIterator.hasNext()) {
			Element next = (Element) rowsIterator.next();
			String instanceId = next.getChildText("INCE_ID");
			String instanceName = next.getChildText("INCE_NAME");
			String server = next.getChildText("INSM_NAME");

			FilesHandler fh = new FilesHandler(server);
			String fileName = "/products/j2ee/config/" + instanceName + "/collector.xml";
			String content = fh.getFileContent(fileName);
			Element preAggElement = XmlBuilder.loadString(content).getRoot().getChild("filteringMaxInvocationTrees");
			
			// Instances whose collector.xml lacks the element keep their previous entry or the
			// default.
			if (preAggElement != null) {
				// calculating final topN value, stored as an integer string for getTopN
				String j2eeTopnThreshold = Integer.toString((int) (Integer.parseInt(preAggElement.getText()) * aPercentage));
				topNValuesMap.put(instanceId, j2eeTopnThreshold); // adding value.
			}	
		}
	}
	
	/**
	 * Collects error text from both rowsets/error and rowset/error. It returns null when neither
	 * is present, so callers test for null rather than for an empty string.
	 */
	private static String getQueryError(Document aResponse) {
		StringBuffer error = new StringBuffer();
		
		Element rowsetsElement = aResponse.getRootElement().getChild("rowsets");
		
		if (rowsetsElement != null) {
			Element errorElement = rowsetsElement.getChild("error");
			
			if (errorElement != null) {
				Element description = errorElement.getChild("description");
				
				if (description != null) {
					error.append(description.getText()).append(", ");
				}
			}
		}
		
		// The root element itself is checked for a rowset error, independent of the rowsets check
		// above.
		rowsetsElement = aResponse.getRootElement();

		if (rowsetsElement != null) {
			Element rowset = rowsetsElement.getChild("rowset");
			
			if (rowset != null) {
				Element errorElement = rowset.getChild("error");
				
				if (errorElement != null) {
					Element code = errorElement.getChild("code");
					
					if (code != null) {
						error.append(code.getText()).append(", ");
					}
					
					Element description = errorElement.getChild("description");
					
					if (description != null) {
						error.append(description.getText());
					}
				}
			}
		}
		
		return error.length() > 0 ? error.toString() : null;
	}
}
