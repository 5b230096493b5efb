package com.sydalia.autodiscovery.detectors.processors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.shared.util.ReflectionUtils;
import com.sydalia.autodiscovery.topology.Instance;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class can be used as a base for most detector response processors.
 * Its main purpose is to iterate over all the instances and call updateInstance() method.
 * This should be the main method that should be implemented by any subclass.
 * 
 */
public abstract class AbstractDetectorResponseProcessor implements
		DetectorResponseProcessor {

	/**
	 * Property key names used on Instance objects; INSTANCE_NAME and PORTS match the keys written
	 * by the response parser.
	 */
	public static final String VERSION = "version";
	public static final String INSTANCE_NAME = "instanceName";
	public static final String CONFIG_FILE = "configFile";
	public static final String HOME_DIR = "homeDir";
	public static final String VERSION_BITS_NUM = "versionBitsNum";
	public static final String PRODUCT_NAME = "productName";
	public static final String EXECUTABLE_PATH = "executablePath";
	public static final String JAVA_HOME = "javaHome";
	public static final String DESCRIPTION = "description";
	public static final String PORTS = "ports";

	/**
	 * Iterates over all the instances.
	 * In most cases this method doesn't need to be overridden, instead the step of updating the instance should be done
	 * in updateInstance() method.
	 * 
	 * @param response
	 *            the detector response in a parsed format.
	 */
	public DetectorResponse processDetectorResponse(DetectorResponse response) {
		// getInstances groups instances by a string key, each mapped to a list, and every instance
		// in every list is passed to updateInstance in list order.
		Map<String, List<Instance>> serversInstances = response.getInstances();
		Iterator<List<Instance>> instancesIterator = serversInstances.values()
				.iterator();
		while (instancesIterator.hasNext()) {
			List<Instance> currServerInstances = instancesIterator
					.next();
			int currNumOfInstances = currServerInstances.size();
			for (int i = 0; i < currNumOfInstances; i++) {
				Instance currInstance = currServerInstances.get(i);
				updateInstance(currInstance);
			}
		}

		return response;
	}

	/**
	 * updates the given instance.
	 * 
	 * @param currInstance
	 *            the instance to be updated.
	 */
	public abstract void updateInstance(Instance currInstance);

	/**
	 * Builds a processor reflectively through its no-argument constructor; the class must
	 * implement DetectorResponseProcessor or the cast fails.
	 */
	public static DetectorResponseProcessor createDetectorProcessorObject(
			String className) throws ADException {
		Class[] constructorArgsType = new Class[0];
		Object[] propertiesArgs = new Object[0];
		DetectorResponseProcessor detectorProcessor = null;

		try {
			detectorProcessor = (DetectorResponseProcessor) ReflectionUtils
					.createObject(className, constructorArgsType,
							propertiesArgs);
		} catch (Exception e) {
			// Uses the cause's message and the cause itself, so the caught exception must carry a
			// non-null cause.
			throw new ADException(e.getCause().getMessage(),
					11,
					e.getCause());
		}
		return detectorProcessor;
	}

}
