/*
 * Builds a host detector whose logic comes from an XML definition instead of code. The constructor
 * picks a definition file from the entry's message code and target OS type, loads its root element
 * through a static LRU cache, and turns the "flows" child into one command tree with
 * AbstractCommandFactory. Each detect0 call first resets the shared Context with the target host,
 * the input and the primary keys declared by the Flows root. It then runs the tree against the
 * probes manager and copies the context's findings into the response. All three remote filter
 * getters return null.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.AbstractHostDetector;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.JavaDetectorEntry;
import com.sydalia.autodiscovery.detectors.ProcessFilter;
import com.sydalia.autodiscovery.detectors.RegistryFilter;
import com.sydalia.autodiscovery.detectors.ServicesFilter;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.LRUCache;
import com.sydalia.autodiscovery.shared.util.XMLReadSerializable;
import com.sydalia.autodiscovery.shared.util.XMLUtils;
import com.sydalia.shared.util.logger.Level;

import java.io.File;
import java.util.Map;

import org.jdom.Element;

public class GenericDetector extends AbstractHostDetector 
										implements XMLReadSerializable{
	
	/**
	 * Sized to MAX_FLOWS; slot 0 must hold a Flows, because initContext casts it without a check.
	 */
	private AbstractCommand[] 	 m_commands;

	/**
	 * One Context per detector instance, reused by every detect0 call and reset by initContext at
	 * the start of each.
	 */
	private Context m_context;
	
	/**
	 * Shared by every instance and keyed by the registry-relative name, e.g.
	 * "detectors/generic/A_win"; it is only read or written inside the synchronized
	 * getGenericFileElement.
	 */
	private static Map<String, Element> m_genericFilesCache;
	
	private static final String FLOWS = "flows";
	private static final int MAX_FLOWS = 1;
	
	/**
	 * Only used to check on disk that a definition exists; the name handed to the loader uses
	 * REGISTRY_FOLDER instead.
	 */
	private static final String GENERIC_DETECTORS_FOLDER = 
			"products/i3fp/registry/products/auto-discovery/detectors/generic/";
	
	private static final String REGISTRY_FOLDER = 
		"detectors/generic/";
	
	private static final String XML_SUFFIX = ".xml";


	static {
		// Read once, when the class is loaded, so later changes to the configured size do not
		// resize the cache.
		int LRUSize = ADConfig.getADConfig().getGenericElementCacheSize();
		m_genericFilesCache = 
			new LRUCache<String, Element>(LRUSize);
	}
	
	public GenericDetector(JavaDetectorEntry entry) throws ADException{
		this(entry, null);
	}
	
	public GenericDetector(JavaDetectorEntry entry, ADTransportSession transportSession) throws ADException{
		super(entry, transportSession);
		m_context = new Context();
		// Throws ADException before init runs if no definition file exists or it cannot be loaded.
		Element rootElement = getGenericFileRootElement(entry.getMessageCode(),
														entry.getTargetOSType()
													    );

		try{
			init(rootElement);
		}
		catch (GenericDetectorException e){
			// Errors from building the command tree reach the caller as ADException, with the
			// GenericDetectorException as cause.
			throw new ADException("1005118",new Object[0],11,e);
		}
	}

	public void init(Element rootElement) throws GenericDetectorException{

		Element flowsElement = rootElement.getChild(FLOWS);
		m_commands = new AbstractCommand[MAX_FLOWS];
		
		//build Flows
		m_commands[0] = AbstractCommandFactory.getCommand(null,flowsElement);
	
	
	}
	
	/**
	 * Tries "<code>_<os>.xml" first, then falls back to "<code>_all.xml". For example, code "A"
	 * and OS "win" check "…/generic/A_win.xml"; if that is missing and "…/generic/A_all.xml"
	 * exists, the method returns "detectors/generic/A_all". It returns null when neither file
	 * exists.
	 */
	private String getGenericXMLFileName(String messageCode, String osType) {
		
		String genericFileName = new StringBuffer().append(messageCode).append("_").append(osType).toString();
		String fullFileName = new StringBuffer().append(GENERIC_DETECTORS_FOLDER).append(genericFileName).append(XML_SUFFIX).toString();
		ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, 
									new StringBuffer().append("trying to load generic file ").append(fullFileName).toString(),
									null
									);
		File file = new File(fullFileName);
		if (!file.exists()){
			genericFileName = new StringBuffer().append(messageCode).append("_").append("all").toString();
			ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, 
										new StringBuffer().append("couldn't find ").append(fullFileName).append(". Trying ").
                                            append(GENERIC_DETECTORS_FOLDER).append(genericFileName).append(XML_SUFFIX).toString(),
										null
										);
			fullFileName = new StringBuffer().append(GENERIC_DETECTORS_FOLDER).append(genericFileName).append(XML_SUFFIX).toString();
			file = new File(fullFileName);
			if (!file.exists()){
				genericFileName = null;
			}
		}
		
		// The returned name has the registry folder prefix but no ".xml" suffix, which is the form
		// the cache key and XMLUtils loader receive.
		if (genericFileName != null){
			genericFileName = new StringBuffer().append(REGISTRY_FOLDER).append(genericFileName).toString();
		}
		
		ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, 
									new StringBuffer().append("final file name ").append(genericFileName).toString(),
									null
									);
		return genericFileName;
	}
	///////////////////////////////// Detector interfaces ///////////////////////
	
	protected DetectorResponse detect0(String input, DetectorResponse response) throws ADException{
		try{
			// The context must be reset before any command runs, or values from the previous input
			// would leak into this run.
			initContext(input);
			for (int i = 0; i < m_commands.length; i++){
				m_commands[i].execute(m_context, m_probesManager);
				// The response is updated after every flow, so each flow's findings are copied
				// before the next one runs.
				m_context.updateDetectorResponse(response);
			}
			return response;
		}
		catch (Throwable t){
			// Catches every Throwable, including runtime errors from command execution, and wraps
			// it with the input in the message.
			throw new ADException("Failed to run generic detector with input " + input, 12, t);
		}
	}
	
	
	private void initContext(String input){
		m_context.updateDetectorParams(m_targetHostName, input);
		// Relies on the factory having built a Flows from the "flows" element.
		Flows flows = (Flows)m_commands[0];
		Map<String, String[]> instancesPrimaryKeys = flows.getInstancesPrimaryKeys();
		m_context.setInstancesPrimaryKeys(instancesPrimaryKeys);
		
	}
	
	public ProcessFilter getRemoteProcessFilter(){
		return null;
	}
	
	public RegistryFilter getRemoteRegistryFilter(){
		return null;
	}
	
	public ServicesFilter getRemoteServicesFilter(){
		return null;
	}

	////////////////////////////////////////////////////////////////////////////
	
	public Object clone(){
		GenericDetector detector = null;
		try{
			 // Uses the one-argument constructor, so the clone has no transport session. It
			 // rebuilds its command tree from the cached root element instead of reading the file
			 // again.
			 detector = new GenericDetector(getJavaDetectorEntry());
		}catch (ADException e) {
			//no op
		}
		return detector;
	}
	
	
	private Element getGenericFileRootElement(String messageCode, String osType) throws ADException {
		Element rootElement = null;
		String genericFileXMLName = getGenericXMLFileName(messageCode, osType);
		// Null here means neither the OS-specific file nor the "all" file was found.
		if (genericFileXMLName == null){
			throw new ADException("1005117", new Object[]{messageCode, osType}, 11, null);
		}
		
		try {
			rootElement = getGenericFileElement(genericFileXMLName);
		}
		catch (Exception e){
			throw new ADException("1005116", new Object[]{genericFileXMLName}, 11, e);
		}	
		return rootElement;
	}
	
	/**
	 * Synchronized and static, so the check and put are atomic across all instances. If loading
	 * throws, nothing is cached under that name and the next call tries again.
	 */
	private static synchronized Element getGenericFileElement(String rootElementName) throws Exception {
		Element element = m_genericFilesCache.get(rootElementName);
		if (element == null){
			element = XMLUtils.getConfigXMLRootElement(rootElementName);
			m_genericFilesCache.put(rootElementName, element);			
		}
		return element;
	}
	
}
