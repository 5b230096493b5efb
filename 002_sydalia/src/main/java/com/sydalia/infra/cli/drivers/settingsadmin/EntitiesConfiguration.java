package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

/**
 * The entities that grouping and SLA definitions may be set on, per technology, as the dialogs'
 * configuration files hold them: a TECHNOLOGY element (its type the technology code) with its
 * ENTITY elements, a file each under products/i3fp/dialogs/etc.
 */
public class EntitiesConfiguration {
	/**
	 * Relative paths, so they resolve against the process's working directory.
	 */
	public static final String GROUPING_FOLDER = "./products/i3fp/dialogs/etc/grouping";
	public static final String SLA_RESPONSE_FOLDER = "./products/i3fp/dialogs/etc/sla/response";
	public static final String SLA_SERVICE_FOLDER = "./products/i3fp/dialogs/etc/sla/service";

	private static EntitiesConfiguration m_instance = null;

	private HashMap<String, Element> m_grouping;
	private HashMap<String, Element> m_slaResponse;
	private HashMap<String, Element> m_slaService;

	/**
	 * Loaded once per JVM on first use; later changes to the files are not seen.
	 */
	public static synchronized EntitiesConfiguration getInstance() throws PssInternalException {
		if (m_instance == null) {
			m_instance = new EntitiesConfiguration();
		}
		return m_instance;
	}

	private EntitiesConfiguration() throws PssInternalException {
		m_grouping = load(GROUPING_FOLDER);
		m_slaResponse = load(SLA_RESPONSE_FOLDER);
		m_slaService = load(SLA_SERVICE_FOLDER);
	}

	private static HashMap<String, Element> load(String folder) throws PssInternalException {
		HashMap<String, Element> technologies = new HashMap<String, Element>();
		File[] files = new File(folder).listFiles();
		// A missing folder, or one that cannot be listed, gives an empty map, so lookups return
		// null instead of failing.
		if (files == null) {
			return technologies;
		}
		for (File file : files) {
			if (!new EnhancedFile(file).isXml()) {
				continue;
			}
			Element technology = new XmlBuilder(file).getRoot();
			// Keyed by the root's type attribute; of two files for one technology, the one read
			// last is kept.
			technologies.put(technology.getAttributeValue("type"), technology);
		}
		return technologies;
	}

	/**
	 * @return the grouping configuration of the technology, null when there is none
	 */
	public Element getGroupingConfigurationByTechnology(String technologyCode) {
		return m_grouping.get(technologyCode);
	}

	/**
	 * @param slaType "R" for response time, "S" for service time
	 * @return the SLA configuration of the technology, null when there is none
	 */
	public Element getSlaConfigurationByTechnologyAndType(String technologyCode, String slaType) {
		if ("R".equals(slaType)) {
			return m_slaResponse.get(technologyCode);
		}
		if ("S".equals(slaType)) {
			return m_slaService.get(technologyCode);
		}
		// Any other SLA type gets null, as does a technology that has no file.
		return null;
	}
}
