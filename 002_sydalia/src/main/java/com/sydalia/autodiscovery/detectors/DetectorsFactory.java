package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.parsers.LocalDetectorResponseParser;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.Env;
import com.sydalia.autodiscovery.shared.util.ReflectionUtils;
import com.sydalia.autodiscovery.shared.util.XMLReadSerializable;
import com.sydalia.autodiscovery.shared.util.XMLUtils;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Factory to create different detectors by MessageCode into different targets
 * that the AD can communicate with.
 * The class loads a file called "detectorsConfiguration" with I3, (or File system at tests) that
 * defines what classes to load.
 * The user of this class doesn't need to know how to create the detector object,
 * with the needed programmed parameters, or other dependences. This factory
 * will do the work for the user by providing a single point of creation.
 *
 */
public class DetectorsFactory implements XMLReadSerializable
{
    /**
     * Set by the static block and by reInitialize; it is left null when loading the configuration
     * fails, which makes getDetectorsFactory throw.
     */
    private static volatile DetectorsFactory m_detectorsFactory; // save a single object in the factory

    // The configuration file name within I3
    private static final String DETECTORS_CONFIGURATION_FILE = "detectorsConfiguration";
    // The configuration file name, used only when tests are executed
    private static final String DETECTORS_CONFIGURATION_FILE_TEST = "testDetectorsConfiguration";

    private Map<String, DetectorEntry> m_javaDetectorsMap = new HashMap<String, DetectorEntry>();
    private Map<String, DetectorEntry> m_localDetectorsMap = new HashMap<String, DetectorEntry>();

    // XML tags names
    private static final String JAVA_DETECTORS = "javaDetectors";
    private static final String DETECTOR = "detector";
    private static final String LOCAL_DETECTORS="localDetectors";
    private static Class adTransportSessionClass;
    private static Class javaDetectorEntryClass;

    /**
     * Runs once, when the class is first used. Any failure is logged rather than thrown, so class
     * loading always succeeds and the failure only shows up later in getDetectorsFactory.
     */
    static
    {
        try
        {
            m_detectorsFactory = new DetectorsFactory();
            String detectorConfig;
            // Test mode reads a separate configuration file, so tests can register detectors
            // without touching the production list.
            if(Env.isTestMode())
                detectorConfig = DETECTORS_CONFIGURATION_FILE_TEST;
            else
                detectorConfig = DETECTORS_CONFIGURATION_FILE;
            Element detectorsRootElement = XMLUtils.getConfigXMLRootElement(detectorConfig);
            ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
                                      "loaded detectors configuration file " + detectorConfig +
                                      ": " + detectorsRootElement, null);
            m_detectorsFactory.init(detectorsRootElement);
        }
        catch(Exception e)
        {
            // Drops the partly initialized instance so that callers never see a factory with
            // half-filled maps.
            m_detectorsFactory = null;
            ADLogger.focalLogger.log(Level.SEVERE,
                                      "1005005",
                                      new Object[] {DETECTORS_CONFIGURATION_FILE,
                                                      "Error loading the file from I3, or the FileSystem"}, e);
        }
    }

    /**
     * Return a detector factory. The factory is for information / creation combined together.
     * The factory is a Singleton, and contains read-only data, and therefore can be shared by
     * multiple requests.
     *
     *
     * @return A detector factory with the information.
     *
     * @throws PssInternalException Thrown if the factory was not properly initialized.
     */
    public static DetectorsFactory getDetectorsFactory() throws PssInternalException
    {
        // Null here means the last load failed; the error is raised per call instead of once at
        // class load.
        if (m_detectorsFactory == null)
        {
            throw new ADException("1005110", null, 1, null);
        }

        return m_detectorsFactory;
    }

    /**
     * Gets the detectors information read-only data and loads it into the memory,
     * in a HashMap.
     * @param element -
     *            the root XML element of the file containing detector information.
     *
     * @throws ADException Thrown if a problem occurred when initializing the
     * the DetectorsFactory.
     */
    public void init(Element element) throws ADException
    {
        // add java detectors into map
        Element detectors = element.getChild(JAVA_DETECTORS);

        ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE,
                                  "loaded " + JAVA_DETECTORS + " sub element:" + detectors,
                                  null);

        // If the javaDetectors element is missing, detectors is null here, and the result depends
        // on how XmlUtility.getChildren treats a null parent.
        List<Element> detectorsList = XmlUtility.getChildren(detectors, DETECTOR);
        ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE,
                                  "loaded " + DETECTOR + " sub elements:" + detectorsList,
                                  null);

        for(int i = 0; i < detectorsList.size(); i++)
        {
            // The constructor reads the element itself, so a detector element missing a required
            // attribute fails here and stops the whole init.
            DetectorEntry detectorEntry =  new JavaDetectorEntry(detectorsList.get(i));
            // Entries with the same message code and OS type overwrite each other, so the last one
            // in the file wins.
            loadDetectorEntryToMap(m_javaDetectorsMap , detectorEntry);
        }

        ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE,
                                  "after adding java detectors. Detectors Map:" + m_javaDetectorsMap,
                                  null);

        // add local detectors into map
        Element localDetectors = element.getChild(LOCAL_DETECTORS);
        detectorsList = XmlUtility.getChildren(localDetectors, DETECTOR);
        for(int i = 0; i < detectorsList.size(); i++)
        {
            DetectorEntry detectorEntry =  new LocalDetectorEntry(detectorsList.get(i));
            loadDetectorEntryToMap(m_localDetectorsMap , detectorEntry);
        }

        ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE,
                                  "after adding local detectors. Detectors Map:" + m_localDetectorsMap,
                                  null);

    }

    /**
     * Load  or clone a detector . In case of clone the new targetOSType defines
     * the key to store the entry ({@link #getKey(String, String)})
     * @param detectorsEntries map with the entries
     * @param detectorEntry the java detector entry
     */
    private void loadDetectorEntryToMap(Map<String, DetectorEntry> detectorsEntries,
                                        DetectorEntry detectorEntry) throws ADException
    {
        String key = null;
        // A target OS of "all" (any case) is stored twice, once under the windows key and once
        // under the unix key.
        if(detectorEntry.getTargetOSType().equalsIgnoreCase("all"))
        {
            // clone entry for another OS type
            detectorEntry.setTargetOSType("windows");
            key = getKey(detectorEntry.getMessageCode(), "windows");
            // The original object must be stored before cloning, because the unix copy is then
            // changed through the new reference.
            detectorsEntries.put(key, detectorEntry);

            try {
                // Object.clone is shallow, so both copies share fields such as the params list and
                // any cached detector.
                detectorEntry = (DetectorEntry)detectorEntry.clone();
            } catch (CloneNotSupportedException e) {
                throw new ADException("Unable to clone detector entry", 11);
            }

            detectorEntry.setTargetOSType("unix");
            key = getKey(detectorEntry.getMessageCode(), "unix");
            detectorsEntries.put(key, detectorEntry);
        }
        else
        {
            key = getKey(detectorEntry.getMessageCode(), detectorEntry.getTargetOSType());
            detectorsEntries.put(key, detectorEntry);
        }
    }

    /**
     * Retrieves the java detector with the given msgCode, and the given targetOSType.
     *
     * @param msgCode - the java detector msgCode
     * @return the java detector - null if not found
     * @throws ADException catastrophic error - failed to create detector
     */
    public Detector getJavaDetector(String msgCode, String targetOSType) throws ADException
    {
        return getJavaDetector(msgCode, targetOSType, null);
    }

    /**
     * Returns null when no entry matches. Calls without a transport session get a clone of a
     * detector cached on the entry; calls with one get a detector created for that session.
     */
    public Detector getJavaDetector(String msgCode, String targetOSType, ADTransportSession transportSession)
            throws ADException
    {
        String key = getKey(msgCode, targetOSType);
        Detector detector = null;

        JavaDetectorEntry javaDetectorEntry = (JavaDetectorEntry) m_javaDetectorsMap.get(key);

        try
        {
            if(javaDetectorEntry != null)
            {
                long startTime = System.currentTimeMillis();

                // A detector bound to a transport session is created for this caller only; the
                // detector without a session is created once per entry and callers get clones of it
                if(transportSession != null)
                {
                    detector = createJavaDetectorObject(javaDetectorEntry, transportSession);
                }
                else
                synchronized(javaDetectorEntry)
                {
                    detector = javaDetectorEntry.getDetector();
                    if(detector == null)
                    {
                    	// The cached instance is created without a transport session.
                    	detector = createJavaDetectorObject(javaDetectorEntry, null);
                        javaDetectorEntry.setDetector(detector);
                    }
                }

                // Callers get their own copy, so per-request state never touches the cached
                // instance.
                detector = (Detector)detector.clone();
                ADLogger.performanceLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
                                                "Creating detector for msgcode:" +
                                                msgCode + " on target host:" +
                                                targetOSType + " total time is: " +
                                                (System.currentTimeMillis() - startTime) +
                                                " milliseconds", null);
            }
        }
        catch(ADException e)
        {
           // Only reached when javaDetectorEntry is non-null, since all throwing calls are inside
           // the null check.
           ADLogger.focalLogger.log(Level.WARNING,
                                     "1005112",
                                     new Object[]
                                     {javaDetectorEntry.getClassName()},
                                     e);
           throw e;
        }

        return detector;
    }

    /**
     * Retrieves the local detector with the given msgCode, and the given targetOSType.
     *
     *
     * @param msgCode - the detector's message code
     * @return the detector entry - null if not found
     */
    public LocalDetectorEntry getLocalDetectorEntry(String msgCode, String osType)
    {
        String key = getKey(msgCode, osType);
        LocalDetectorEntry localDetectorEntry = (LocalDetectorEntry)m_localDetectorsMap.get(key);
        return localDetectorEntry;
    }

    /**
     * Checks whether specific java detector exists for the parameters
     * @param msgCode the message code of the detector
     * @param targetOSType the target OS type of the detector
     * @return true if the detector exists on the factory, else false
     */
    public boolean hasJavaDetector(String msgCode, String targetOSType)
    {
        String key = getKey(msgCode, targetOSType);
        boolean rc = m_javaDetectorsMap.containsKey(key);
        return rc;
    }

    /**
     * Retrieve local detector parser for the msgCode
     * @param msgCode the msgCode
     * @param targetOSType the target OS type of the detector
     * @return the local detector message parser or null if not found
     * @throws ADException if failed creating the parser
     */
    public LocalDetectorResponseParser getLocalDetectorParser(String msgCode, String targetOSType) throws ADException
    {
        String   key   = getKey(msgCode, targetOSType);
        LocalDetectorResponseParser parser = null;

        DetectorEntry detectorEntry = m_localDetectorsMap.get(key);

        if(detectorEntry != null)
        {
            String parserClassName = detectorEntry.getClassName();

            try
            {
            	// A new parser is created on every call; nothing is cached.
            	parser = (LocalDetectorResponseParser)ReflectionUtils
                											.createObject(parserClassName, null, null);
            }
            catch(Exception e)
            {
            	throw new ADException(e.getMessage(),
            							16,
            							e.getCause());
            }
        }
        return parser;
    }

    /**
     * Return a concatenated string of [messageCode]_[osType]
     * @param msgCode the message code
     * @param targetOSType the OS type ("windows" / "unix")
     * @return the concatenated string
     */
    private String getKey(String msgCode, String targetOSType)
    {
        // return concatenated string of [messageCode]_[osType]
        String osType = (targetOSType != null) ? EnhancedString.lower(targetOSType) : "";
        // A null msgCode becomes the text "null" in the key.
        return (new StringBuffer().append(msgCode).append("_").append(osType)).toString();
    }

    private Detector createJavaDetectorObject(JavaDetectorEntry entry, ADTransportSession transportSession)
            throws ADException
    {
        Class<?>[] constructorArgsType;
        Object[] propertiesArgs;

        // The constructor signature depends on whether a session was given: (JavaDetectorEntry) or
        // (JavaDetectorEntry, ADTransportSession). The detector class must declare the matching
        // public constructor.
        if(transportSession == null)
        {
            // Lazily caches the Class object for JavaDetectorEntry in a static field.
            constructorArgsType = new Class[] {javaDetectorEntryClass ==
                null ? (javaDetectorEntryClass =
                        new JavaDetectorEntry[0].getClass().getComponentType())
                : javaDetectorEntryClass};
            propertiesArgs =  new Object[] {entry};
        }
        else
        {
            constructorArgsType = new Class[2];
            constructorArgsType[0] = javaDetectorEntryClass ==
                null ? (javaDetectorEntryClass =
                        new JavaDetectorEntry[0].getClass().getComponentType())
                : javaDetectorEntryClass;
            constructorArgsType[1] = adTransportSessionClass == null ?
                (adTransportSessionClass =
                 new ADTransportSession[0].getClass().getComponentType()) : adTransportSessionClass;

            propertiesArgs =  new Object[] {entry, transportSession};
        }

        try
        {
        	Detector detector = (Detector)ReflectionUtils.
        								createObject(entry.getClassName(),
        							                 constructorArgsType,
                	                                 propertiesArgs);
        	return detector;
        }
        catch(Exception e)
        {
        	// Reports the cause, as in a reflective constructor failure, or the exception itself
        	// when it has no cause.
        	Throwable cause = (e.getCause() != null) ? e.getCause() : e;
        	throw new ADException(cause.getMessage(),
        							11,
        							cause);
        }

    }

    /**
     * Retrieves the java detector entry with the given msgCode, and the given
     * targetOSType.
     *
     * @param msgCode - the java detector msgCode
     * @return the java detector entry
     */
    public DetectorEntry getDetectorEntry(String msgCode, String targetOSType)
    {
        String key = getKey(msgCode, targetOSType);
        return m_javaDetectorsMap.get(key);
    }

    /**
     * Reinitialize detectors factory data
     */
    public static void reInitialize()
    {
        try
        {
        	// Assigned only after init completes, so other threads never see a factory with
        	// empty maps.
        	DetectorsFactory detectorsFactory = new DetectorsFactory();
            String detectorConfig;

            if(Env.isTestMode())
                detectorConfig = DETECTORS_CONFIGURATION_FILE_TEST;
            else
                detectorConfig = DETECTORS_CONFIGURATION_FILE;

            Element detectorsRootElement = XMLUtils.getConfigXMLRootElement(detectorConfig);
            detectorsFactory.init(detectorsRootElement);
            m_detectorsFactory = detectorsFactory;
        }
        catch(Exception e)
        {
        	m_detectorsFactory = null;
            ADLogger.focalLogger.log(Level.SEVERE,
                                      "1005005",
                                      new Object[] {DETECTORS_CONFIGURATION_FILE,
                                                      "Error loading the file from I3, or the FileSystem"}, e);
        }
    }
}
