/*
 * Singleton, cached view of the setup settings, built by CachedRegistryTree from the base path
 * "/registry/products/infrastructure/setup" and the child name "settings". Getters read from
 * getTree() through XmlFlat, with product settings addressed as "products/<code>/<setting>". save
 * writes a clone of the settings child back through QuickRegistry.setTree. refresh drops the
 * instance so the next getInstance builds a new one from the registry.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.CachedRegistryTree;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlFlat;

import org.jdom.Element;

/**
 * Install and Run-time Configuration.
 * This class holds various installation configuration. The configuration is stored under the following path:
 * /registry/products/infrastructure/setup/settings
 */
public class SetupRegistrySettings extends CachedRegistryTree {

	/**
	 * Child element under the setup path that holds the settings; the constructor and save both
	 * use it.
	 */
	private static final String SETTINGS = "settings";

	public static final String REGISTRY_PATH_SETTINGS = "/registry/products/infrastructure/setup/settings";
	public static final String REGISTRY_PATH_MANUAL_SCHEMA_SETTINGS = "/registry/products/infrastructure/setup/manual-schema-settings/";
	public static final String REGISTRY_PATH_CD_PATH= "/registry/products/infrastructure/setup/cd-path/location";

	public static final String SETTING_PARALLEL_CHECK = "parallel-check";
	public static final String SETTING_AUTO_REMOVE_BA = "auto-remove-ba";
	public static final String GENERAL_IGNORE = "general-add-ignore";
	public static final String ENABLE_LOCAL_SERVER_CLI = "enable-local-server-cli";
	public static final String DISABLED_ENTRIES = "disabled-collection";
	public static final String SETTING_EXTRACT_FACTOR = "extract-disk-space-factor";
	public static final String SETTING_CONVERT_LISTENER_REQUEST = "convert-listener-request-timeout";
	public static final String SETTING_CONVERT_LISTENER_SCRIPT = "convert-listener-script-timeout";
	public static final String AUTO_RECOVER_INSTANCE_ID = "auto-recover-instance-id";
	public static final String HANDLE_SERVICES_AUTHENTICATION = "handle-services-authentication";

	/** Singleton field */
	private static volatile SetupRegistrySettings m_instance;

	/**
	 * getProductSetting
	 *
	 * @param productCode Product name
	 * @param settingName Setting name
	 * @return the setting value (as a string)
	 */
	public String getProductSetting(ProductCode productCode, String settingName) {
		// For a product whose code is "abc" and setting "x", this reads the text of
		// "products/abc/x".
		return new XmlFlat(getTree()).getElementText("products/" + productCode.getCode() + "/" + settingName);
	}

	public Element getProductTree(ProductCode productCode, String settingName) {
		return new XmlFlat(getTree()).getElement("products/" + productCode.getCode() + "/" + settingName);
	}
	/**
	 * getSettingGeneralIgnore
	 *
	 * @return the general-add-ignore setting
	 */
	public boolean getSettingGeneralIgnore() throws PssInternalException {
		return getSettingBoolean(GENERAL_IGNORE);
	}


	public boolean getProductSettingBoolean(ProductCode productCode, String settingName) {
		// new Boolean(String) yields true only for "true" in any case; null or any other text
		// yields false.
		return (new Boolean(getProductSetting(productCode, settingName))).booleanValue();
	}




	public Element getSubTree(String key) {
		return new XmlFlat(getTree()).getElement(key);
	}

	/**
	 * Private so that the only instances come from getInstance.
	 */
	private SetupRegistrySettings() throws PssInternalException {
		super("/registry/products/infrastructure/setup", SETTINGS, null);
	}

    public void save() throws PssInternalException {
        // Cloning gives setTree a parentless copy, so the element is not taken out of the cached
        // tree.
        Element clone = this.getTree().getChild(SETTINGS);
        clone  = (Element)clone.clone();
        QuickRegistry.setTree("/registry/products/infrastructure/setup", clone);
    }

	/**
	 * Singleton getInstance method
	 *
	 * @return SetupRegistrySettings object
	 */
	public static synchronized SetupRegistrySettings getInstance() throws PssInternalException {
		// The lazy creation happens inside a synchronized method, so concurrent first calls build
		// a single instance.
		if (m_instance == null) {
			m_instance = new SetupRegistrySettings();
		}
		return m_instance;
	}

	public static void refresh() {
		// Not synchronized; the volatile field makes the null visible to the next getInstance.
		// Callers that still hold the old instance keep its old tree.
		m_instance = null;
	}
}
