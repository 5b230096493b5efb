/*
 * Loads the collector-install settings file and turns each "web-server" element into a
 * WebServerType, kept both in file order and by name. The configuration tree below it is built
 * recursively: each WebServerType builds its versions, each version its applications, and ERP
 * applications their application versions. Callers reach it through getInstance and then pick a
 * server type by name or from the "web-type" parameter.
 */
package com.sydalia.web.setup.components.configuration;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lazy singleton that loads the settings file once, relative to the installation root folder.
 * Creation has no synchronization.
 */
public class CollectorInstallConfiguration {
	/**
	 * Relative path; getFullPath resolves it against the installation root before the XML is
	 * parsed.
	 */
	public static final String SETTINGS_FILE = "./products/i3fp/registry/products/indepth-web/collector_install.xml";
	
	private static CollectorInstallConfiguration m_instance = null;
	
	private List<WebServerType> m_webServerTypes;
	private Map<String, WebServerType> m_webServerTypesByName;
	
	
	private CollectorInstallConfiguration() {
		m_webServerTypes = new ArrayList<WebServerType>();
		m_webServerTypesByName = new HashMap<String, WebServerType>();
		
		Logger.init(); //use logger also here.
		
		Conf configuration = ConfFactory.createXMLConf(CommunicationRootFolder.getFullPath(SETTINGS_FILE));
		Iterator<Conf> iter = configuration.getConfs("web-server");
		while(iter.hasNext()) {
			Conf webServerConfiguration = iter.next();
			// InstanceFactory builds the object described by the node and, judging by the cast,
			// runs its init; a node that yields another class fails here with ClassCastException.
			WebServerType webServer = (WebServerType)InstanceFactory.newInstance(webServerConfiguration);
			m_webServerTypes.add(webServer);
			// A repeated name keeps both entries in the list, but the map holds only the last one,
			// so name lookups reach the later entry.
			m_webServerTypesByName.put(webServer.getName(), webServer);
		}
	}
	
	/**
	 * The first call parses the file; later calls return the same object, so changes to the file
	 * are not picked up until the process restarts.
	 */
	public static CollectorInstallConfiguration getInstance() {
		if (m_instance == null) 
			m_instance = new CollectorInstallConfiguration();
		return m_instance;
	}
	
	public List<WebServerType> getWebServerTypes() {
		return m_webServerTypes;
	}
	
	public WebServerType getWebServerType(Parameters parameters) throws PssInternalException {
		String type = parameters.getParameterValue("web-type", true);
		return getWebServerType(type);
	}
	
	/**
	 * Unknown or null names throw InfraException whose message lists every known type name, which
	 * helps a user correct the "web-type" value.
	 */
	public WebServerType getWebServerType(String type) throws PssInternalException {
		WebServerType webServerType = m_webServerTypesByName.get(type);
		if (webServerType == null) {
			String values = new EnhancedSet<String>(m_webServerTypesByName.keySet()).toNiceString();
			throw new InfraException(null, "invalid web server type: " + type + ". Specify one of: " + values);
		}
		return webServerType;
	}
	
}
