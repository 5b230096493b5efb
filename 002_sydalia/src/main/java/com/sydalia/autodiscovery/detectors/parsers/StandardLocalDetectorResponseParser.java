/*
 * Turns a local detector's text output into a DetectorResponse holding either the discovered
 * instances or one error. parseLocalDetectorResponse handles only lines starting with "+" and
 * tries each one as an instance line, then as a server line. The helpers fill per-call maps keyed
 * by name, and updateDetectorResponse copies the result into the response. A "+FAIL" line switches
 * all later lines to error parsing: the first gives the code and description, and later ones add
 * parameters.
 */
package com.sydalia.autodiscovery.detectors.parsers;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.I3Error;
import com.sydalia.autodiscovery.detectors.I3XMLDetectorResponse;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.TopologyEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Default implementation of LocalDetectorResponseParser interface, parsing a typical detector response.
 *
 */
public class StandardLocalDetectorResponseParser implements LocalDetectorResponseParser {

	/**
	 * The following pattern handles the following type of string:
	 * /instances/[technology]/[serverName]/[instanceName]/prop_name prop_value
	 */
	private final static String INSTANCE_LINE_REGEX = "/instances/([^/]+)/([^/]+)/([^/]+)/([\\S]+)/?\\s+(.*)";

	/**
	 * The following pattern handles the following type of string:
	 * /instances/[technology]/[serverName]/[instanceName]/
	 * Meaning that we will only create the instance in the topology with no properties.
	 */
	private final static String NEW_INSTANCE_LINE_REGEX = "/instances/([^/]+)/([^/]+)/([^/]+)/?";
	/**
	 * Matches a server line such as "/servers/db1/version 12 SP2", giving server name, property
	 * name and a value that may contain spaces.
	 */
	private final static String SERVER_LINE_REGEX = "/servers/([^/]+)/([\\S]+)\\s+(.*)";
	/**
	 * The code runs up to the first colon, so "E42: bad path: /x" gives code "E42" and description
	 * "bad path: /x" once trimmed.
	 */
	private final static String ERROR_CODE_LINE_REGEX = "([^:]+):(.*)";
	/**
	 * The name stops at the first "=", so "PARAM path=a=b" gives name "path" and value "a=b".
	 */
	private final static String ERROR_PARAM_LINE_REGEX = "PARAM\\s+([^=]+)=(.*)";

	private final static Pattern INSTANCE_LINE_PATTERN = Pattern.compile(INSTANCE_LINE_REGEX);
	private final static Pattern NEW_INSTANCE_LINE_PATTERN = Pattern.compile(NEW_INSTANCE_LINE_REGEX);
	private final static Pattern SERVER_LINE_PATTERN = Pattern.compile(SERVER_LINE_REGEX);
	private final static Pattern ERROR_LINE_PATTERN = Pattern.compile(ERROR_CODE_LINE_REGEX);
	private final static Pattern ERROR_PARAM_LINE_PATTERN = Pattern.compile(ERROR_PARAM_LINE_REGEX);

	/**
	 * Repeated lines for these properties on an existing instance are joined with a space rather
	 * than replaced: ports 1521 then 1522 give "1521 1522".
	 */
	private final static Set<String> INSTANCE_LIST_PROPERTIES = new HashSet<String>();

	static {
		INSTANCE_LIST_PROPERTIES.add("ports");
		INSTANCE_LIST_PROPERTIES.add("services");
		INSTANCE_LIST_PROPERTIES.add("listenerPids");
	}

	/**
	 * Parses the result from a detector, checking if a given detector finished with error or success.
	 * 
	 * @param detectorParams
	 *            Used to describe the detector in error messages.
	 * @param detectorResponseStr
	 *            the response line as string format to be parsed.
	 * @return a DetectorResponse object representing the parsed result of the detctor that was run.
	 * @throws ADException
	 *             in case of internal error or malformed detector response.
	 * 
	 */
	public DetectorResponse parseLocalDetectorResponse(LegacyDetectorParams detectorParams, String detectorResponseStr) throws ADException {
		// An ADException for a bad row passes through unchanged, while any other throwable is
		// wrapped as status 14 with the full response text.
		try {
			DetectorResponse detectorResponse = new I3XMLDetectorResponse(null);
			Map<String, Instance> instancesMap = new HashMap<String, Instance>();
			Map<String, Server> serversMap = new HashMap<String, Server>();
			String[] lines = StringUtils.stringToArray(detectorResponseStr, "\n");
			// Once set, this is never cleared, so every later "+" line is read as an error line
			// even if it looks like an instance line.
			boolean hadFailure = false;
			I3Error i3Error = null;
			int invalidRowIndex = -1;
			String invalidRow = null;

			for (int i = 0; i < lines.length && invalidRowIndex == -1; i++) {
				String currLine = lines[i];
				ADLogger.focalLogger.finest("Parsing line:" + currLine);

				// Lines without a leading "+" are ignored, including ones with whitespace before
				// the "+". The trim also drops a trailing carriage return.
				if (currLine.startsWith("+")) {
					currLine = currLine.substring(1).trim();
					if ((currLine.length() == 0) || (currLine.equals("SUCCESS"))) {
						continue;
					}
					// Each FAIL discards the error built so far, so only the block after the last
					// FAIL reaches the response.
					if (currLine.startsWith("FAIL")) {
						hadFailure = true;
						i3Error = null;
					} else if (hadFailure) {
						// The first line after FAIL must match the code pattern, and null marks
						// the row invalid. Later lines are read as PARAM lines for the current
						// error.
						i3Error = parseErrorLine(currLine, i3Error);
						if (i3Error == null) {
							invalidRowIndex = i + 1;
							invalidRow = currLine;
						}
					} else {
						boolean isInstanceLine = parseInstanceLine(currLine, instancesMap);
						if (!isInstanceLine) {
							boolean isServerLine = parseServerLine(currLine, serversMap);
							if (!isServerLine) {
								invalidRowIndex = i + 1;
								invalidRow = currLine;
							}
						}
					}

					// Stops at the first unmatched row with status 15, reporting its 1-based line
					// number and text.
					if (invalidRow != null) {
						throw new ADException("1005165", new Object[] { detectorParams.getMsgCode(), detectorParams.getHostName(), Integer.valueOf(invalidRowIndex),
								invalidRow, detectorResponseStr }, 15);
					}
				}
			}

			updateDetectorResponse(detectorResponse, instancesMap, serversMap, i3Error);

			return detectorResponse;
		} catch (ADException e) {
			throw e;
		} catch (Throwable t) {
			throw new ADException("1005164",
					new Object[] { detectorParams.getMsgCode(), detectorParams.getHostName(), detectorResponseStr }, 14, t);
		}
	}

	/**
	 * Tries the pattern with a property and value first, then the bare instance path, which
	 * creates the instance with no property. For example, "/instances/oracle/db1/ORCL/ports 1521"
	 * yields server db1, instanceName ORCL, technology oracle and ports 1521.
	 */
	private boolean parseInstanceLine(String line, Map<String, Instance> instancesMap) {
		boolean isInstanceLine;
		String[] instanceDetails = StringUtils.parseByRegexPattern(line, INSTANCE_LINE_PATTERN);
		if (instanceDetails.length == 0) {
			instanceDetails = StringUtils.parseByRegexPattern(line, NEW_INSTANCE_LINE_PATTERN);
		}
		if (instanceDetails.length > 0) {
			isInstanceLine = true;
			String technology = instanceDetails[0];
			String serverName = instanceDetails[1];
			String instanceName = instanceDetails[2];
			String instancePropertyName;
			String instancePropertyValue;
			if (instanceDetails.length > 3) {
				instancePropertyName = instanceDetails[3];
				instancePropertyValue = instanceDetails[4];
			} else {
				instancePropertyName = null;
				instancePropertyValue = null;
			}

			// The key omits technology, so the same server and instance names under two
			// technologies share one Instance that keeps the first technology.
			String instanceKey = serverName + "_" + instanceName;

			Instance instance = instancesMap.get(instanceKey);
			boolean isNewInstance;
			if (instance == null) {
				isNewInstance = true;
				instance = new Instance(serverName);
				instance.setProperty("instanceName", instanceName);
				instance.setProperty("technology", technology);
				instancesMap.put(instanceKey, instance);
			} else {
				isNewInstance = false;
			}

			if (instancePropertyName != null && instancePropertyValue != null) {
				if (!isNewInstance && INSTANCE_LIST_PROPERTIES.contains(instancePropertyName)) {
					String instancePropertyValueOrig = instance.getProperty(instancePropertyName);
					if (instancePropertyValueOrig != null) {
						instancePropertyValue = instancePropertyValueOrig + " " + instancePropertyValue;
					}
				}

				// For non-list properties the trimmed value replaces any earlier one.
				instance.setProperty(instancePropertyName, instancePropertyValue.trim());
			}
		} else {
			isInstanceLine = false;
		}
		return isInstanceLine;
	}

	/**
	 * Creates each server on its first line with PARTIAL status. A later line with the same
	 * property name replaces the value.
	 */
	private boolean parseServerLine(String line, Map<String, Server> serversMap) {
		boolean isServerLine;
		String[] serverDetails = StringUtils.parseByRegexPattern(line, SERVER_LINE_PATTERN);
		if (serverDetails.length > 0) {
			isServerLine = true;
			String serverName = serverDetails[0];
			String serverPropertyName = serverDetails[1];
			String serverPropertyValue = serverDetails[2].trim();
			Server server = serversMap.get(serverName);
			if (server == null) {
				server = new Server(serverName, TopologyEntity.DiscoveryStatus.PARTIAL);
				serversMap.put(serverName, server);
			}

			server.setServerProperty(serverPropertyName, serverPropertyValue);
		} else {
			isServerLine = false;
		}
		return isServerLine;
	}

	/**
	 * A parsed error is added alone and the collected instances are dropped. Otherwise each
	 * instance is added in HashMap order, which is unspecified.
	 */
	private void updateDetectorResponse(DetectorResponse detectorResponse, Map<String, Instance> instancesMap, Map<String, Server> serversMap, I3Error i3Error) {
		if (i3Error == null) {
			Iterator<Instance> instancesIterator = instancesMap.values().iterator();
			while (instancesIterator.hasNext()) {
				Instance currInstance = instancesIterator.next();
				detectorResponse.addInstance(currInstance);
			}
		} else {
			detectorResponse.addI3Error(i3Error);
		}
	}

	private I3Error parseErrorLine(String line, I3Error i3Error) {
		if (i3Error == null) {
			i3Error = parseErrorCodeLine(line);
		} else {
			i3Error = parseErrorParamLine(line, i3Error);
		}
		return i3Error;
	}

	/**
	 * A line with no colon cannot match, so this returns null, which the caller reports as an
	 * invalid row.
	 */
	private I3Error parseErrorCodeLine(String line) {
		I3Error i3Error;
		String[] errorDetails = StringUtils.parseByRegexPattern(line, ERROR_LINE_PATTERN);
		if (errorDetails.length > 0) {
			String errorCode = errorDetails[0].trim();
			String errorDesc = errorDetails[1].trim();
			i3Error = new I3Error(errorCode, errorDesc, null);
		} else {
			i3Error = null;
		}
		return i3Error;
	}

	private I3Error parseErrorParamLine(String line, I3Error i3Error) {
		String[] errorDetails = StringUtils.parseByRegexPattern(line, ERROR_PARAM_LINE_PATTERN);
		String errorParamName = errorDetails[0].trim();
		String errorParamValue = errorDetails[1].trim();

		if (i3Error != null) {
			i3Error.addErrorParam(errorParamName, errorParamValue);
		}
		return i3Error;
	}

}
