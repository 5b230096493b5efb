/*
 * Holds one language's release time, title, description, product, optional installation and
 * numbered resource texts for an update, either created in code or read from a resources_ file.
 * toXml has two forms: a file form with raw codes and resource texts, which save writes and the
 * file constructor reads back, and a display form with localized product and installation texts.
 * integrateToResources writes each resource text as a UI constant locally and on the checked
 * servers' database proxies.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.server.ServersWithUpdates;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.HashMap;

import org.jdom.CDATA;
import org.jdom.Element;

public class UpdateResourcesPerLanguage {
	private static final String RELEASE_TIME = "release-time";
	private static final String TITLE = "title";
	private static final String PRODUCT = "product";
    private static final String INSTALLATION = "installation";
	private static final String DESCRIPTION = "description";
	private static final String RESOURCES = "added-resources";
    
	private UiLanguage m_language;
	private long m_releaseTime;
	private String m_title;
	private String m_description;
	private ProductCode m_product;
	private InstallationCode m_installation;
	private HashMap<Integer, String> m_resources;

	public UpdateResourcesPerLanguage(UiLanguage language, String title, String description, ProductCode productCode, InstallationCode installationCode ) {
		m_language = language;
		// A newly created entry is stamped with the current time.
		m_releaseTime = System.currentTimeMillis();
		m_title = title;
		m_description = description;
		m_product = productCode;
		m_installation = installationCode;
		m_resources = new HashMap<Integer, String>();
	}

	public UpdateResourcesPerLanguage(File file) throws PssInternalException {
		int startPosition = UpdateResources.RESOURCE_FILE_PREFIX.length();
		// The language code is the two characters right after the prefix, e.g. "resources_en.xml"
		// gives "en".
		String language = file.getName().substring(startPosition, startPosition+2);
		m_language = new UiLanguage(language);

        final Element xml = new XmlBuilder(file).getRoot();
        m_releaseTime = EnhancedTime.parseGmtTime(XmlUtility.getChildTextMandatory(xml, RELEASE_TIME));
        m_title = XmlUtility.getChildTextMandatory(xml, TITLE);
        m_description = XmlUtility.getChildTextMandatory(xml, DESCRIPTION);
        final RegisteredProducts products = RegisteredProducts.getInstance();
        String product = XmlUtility.getChildTextMandatory(xml, PRODUCT);
        m_product = products.produceProduct(product); 
        // Installation is optional and stays null when the element is absent.
        String installation = xml.getChildText(INSTALLATION);
        if(installation==null) {
            m_installation = null;
        } else {
            m_installation = products.produceInstallationDynamic(installation);
        }
        m_resources = new HashMap<Integer, String>();
        final Element resources = xml.getChild(RESOURCES);
        if(resources!=null) {
            // resource elements are named "t<id>"
            for(Object child : resources.getChildren()) {
                final Element resource = (Element) child;
                // The first character is dropped and the rest parsed, so "t1204" becomes 1204; a
                // non-numeric remainder throws NumberFormatException.
                int resourceId = Integer.parseInt(resource.getName().substring(1));
                m_resources.put(Integer.valueOf(resourceId), resource.getText());
            }
        }
	}
	
	/**
	 * The id is written as a child, but the file constructor does not read it back; callers supply
	 * it separately.
	 */
	public Element toXml(UiLanguage language, boolean isFileCreation, UpdateId id) throws PssInternalException {
		final Element details = new Element("update");

		details.addContent(new Element("id").setText(id.toString()));		
		details.addContent(new Element(RELEASE_TIME).setText(new EnhancedTime(m_releaseTime).getTimeForTextMessage()));
		details.addContent(new Element(TITLE).setText(m_title));

		String product;
		String installation = "";
		if(isFileCreation) {
		    // file form keeps the raw codes, display form uses the language texts
		    product = m_product.getCode();
		    if(m_installation!=null) {
		        installation = m_installation.getCode();
		        details.addContent(new Element(INSTALLATION).setText(installation));
		    }
		} else {
		    product = m_product.getResourceText(language);
		    if(m_installation!=null) {
		        installation = m_installation.getResourceText(language);
		    }
	        // Display form always emits installation, with empty text when there is none, while
	        // file form emits it only when present.
	        details.addContent(new Element(INSTALLATION).setText(installation));
		}
		details.addContent(new Element(PRODUCT).setText(product));
		// Description goes in a CDATA section, so markup in it stays text.
		details.addContent(new Element(DESCRIPTION).setContent(new CDATA(m_description)));
		
		// Resource texts are written only in file form, each as an element named "t" followed by
		// its id.
		if(isFileCreation) {
			final Element resources = new Element(RESOURCES);
			details.addContent(resources);

			for(Integer resourceId : m_resources.keySet()) {
				final String text = m_resources.get(resourceId);
				resources.addContent(new Element("t"+resourceId).setText(text));
			}
		}
		
		return details;
	}
	
	public UiLanguage getLanguage() {
		return m_language;
	}

	public void addResource(int id, String text) {
		m_resources.put(Integer.valueOf(id), text);
	}

	public void save(String folder, UpdateId id) throws PssInternalException {
		// The file name uses the language's string form, which the file constructor reads back as
		// the two characters after the prefix.
		String fileName = UpdateResources.RESOURCE_FILE_PREFIX+m_language+".xml";
		new XmlPrinter(toXml(m_language, true, id)).print(folder+"/"+fileName);
	}

	public void integrateToResources(ServersWithUpdates servers) throws PssInternalException {
	    DbProxies proxies = servers.getCheckedServers().getProxies();
	    // The main infrastructure proxy is taken out of the list, so the inner loop skips it,
	    // while every text is still set once on the local proxy.
	    proxies.remove(RegisteredProductInfrastructure.TYPE_MAIN.getProxy());
	    final UiMessageConstants constants = new UiMessageConstants(m_language);
	    for(Integer resource : m_resources.keySet()) {
	        constants.setConstantOnLocalProxy(m_product.getCode(), resource.toString(), m_resources.get(resource));
	        for(DbProxy dbProxy : proxies) {
	            constants.setConstantOnProxy(dbProxy, m_product.getCode(), resource.toString(), m_resources.get(resource));
	        }
	    }
	}

	public String getTitle() {
		return m_title;
	}
    public ProductCode getProduct() {
        return m_product;
    }

}
