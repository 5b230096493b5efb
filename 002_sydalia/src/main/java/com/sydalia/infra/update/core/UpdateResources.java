/*
 * Collects an update's per-language texts from the resources_ files in its folder, keyed by
 * language. Saving and resource integration are forwarded to each language entry, and lookups fall
 * back when the requested language is absent.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.server.ServersWithUpdates;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

public class UpdateResources {
    public static final String RESOURCE_FILE_PREFIX = "resources_";    
    /**
     * Used as a regular expression where each dot matches any character: the lowercased name
     * "resources_en.xml" matches because "e", "n" and "." fill the three dots.
     */
    public static final String RESOURCE_FILE_PATTERN = RESOURCE_FILE_PREFIX+"...xml";
	private HashMap<UiLanguage, UpdateResourcesPerLanguage> m_languages;
	
	public UpdateResources(String path) throws PssInternalException {
		m_languages = new HashMap<UiLanguage, UpdateResourcesPerLanguage>();
		
		boolean found = false;
		File[] files = new File(path).listFiles();
		for(File file : files) {
			String name = file.getName();
			if(EnhancedString.lower(name).matches(RESOURCE_FILE_PATTERN)) {
				UpdateResourcesPerLanguage resourceLang = new UpdateResourcesPerLanguage(file);
				// A later file with the same language replaces the earlier entry.
				m_languages.put(resourceLang.getLanguage(), resourceLang);
				found = true;
			}
		}
		// At least one file must match, which keeps the map non-empty so the fallbacks below can
		// always take a first value.
		if(!found) {
		    throw new InfraException(null,"resources files missing for update "+path);
		}
	}

	public Element toXml( UiLanguage language, boolean includeResources, UpdateId id) throws PssInternalException {
		UpdateResourcesPerLanguage perLanguage = getLanguageResource(language);
		return perLanguage.toXml(language, includeResources, id);
	}

	public void save(String folder, UpdateId id) throws PssInternalException {
		for(UpdateResourcesPerLanguage perLanguage : m_languages.values()) {
			perLanguage.save(folder, id);
		}
	}

	public void integrateToResources(ServersWithUpdates servers) throws PssInternalException {
		for(UpdateResourcesPerLanguage perLanguage : m_languages.values()) {
			perLanguage.integrateToResources(servers);
		}
	}

	// falls back to the default language, then to any available language
	public UpdateResourcesPerLanguage getLanguageResource(UiLanguage language) {
		UpdateResourcesPerLanguage perLanguage = m_languages.get(language);
		if(perLanguage==null) {
			perLanguage = m_languages.get(UiLanguage.DEFAULT);
		}
		if(perLanguage==null) {
			perLanguage = m_languages.values().iterator().next();
		}
		return perLanguage;
	}
	
    /**
     * The product comes from whichever entry the map iterates first.
     */
    public ProductCode getProduct() {
        return m_languages.values().iterator().next().getProduct();
    }	
}
