/*
 * Loads the SDK settings of one product/SDK pair once, at construction, from a registry subtree
 * with a per-pair backup XML file. Any load or parse failure is logged and leaves the SDK
 * disabled, with the unparsed numbers at zero and the folder null. Callers then only read the
 * values through the getters, which never reload. SdkHandler uses this object to decide whether
 * and how to write data files.
 */
package com.sydalia.shared.util.sdk;

import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;

import org.jdom.Element;

/**
 * SDK settings of one implementor, loaded from the registry (with a local
 * backup file).
 */
public class SdkConfiguration {
	/**
	 * Stays false unless the registry tree is read and every field after it parses; the failure
	 * paths below rely on this default.
	 */
	private boolean m_enabled = false;
	private long m_fileCreatePeriod;
	private long m_fileErrorRetryPeriod;
	private int m_maxFilesAllowed;
	private int m_maxRecordsPerFile;
	private long m_requiredDiskSpaceKb;
	/**
	 * Null when the setting is missing or loading failed. SdkHandler.getDataFolder then falls back
	 * to a default folder.
	 */
	private String m_filesFolder;

	private String m_productCode;
	private String m_sdkName;

	public SdkConfiguration(String productCode, String sdkName) {
		m_productCode = productCode;
		m_sdkName = sdkName;
		load();
	}

	private void load() {
		// Each product/SDK pair gets its own backup file name under infra/sdk. For example,
		// product "IN" and SDK "XX" give registry_backup_IN_XX.xml.
		final String backup = CommunicationRootFolder.getFullPath(
				"infra" + File.separator
						+ "sdk" + File.separator
						+ "registry_backup_"
						+ m_productCode
						+ "_"
						+ m_sdkName
						+ ".xml");

		Element registry_tree;
		try {
			registry_tree = QuickRegistry.getTree(
					"/registry/products/infrastructure/sdk/implementor/"
							+ m_productCode + "/" + m_sdkName, backup);
		} catch (PssInternalException ex) {
			SdkLogger.getLogger().warning(
					"1002100",
					"failed loading SDK",
					new Object[] { m_sdkName, m_productCode }, ex);
			// Returning here keeps every field at its default, so isEnabled() reports false.
			return;
		}

		// Fields are parsed in order, so a failure partway leaves earlier fields set and later
		// ones at their zero defaults; m_enabled is then set back to false.
		try {
			// A missing "enabled" child yields a null text, which Boolean turns into false rather
			// than an exception. The numeric children below instead throw on a missing or
			// non-numeric value.
			m_enabled = new Boolean(registry_tree.getChildText("enabled"))
					.booleanValue();
			m_fileCreatePeriod = Long.parseLong(registry_tree
					.getChildText("file-create-period-milliseconds"));
			m_fileErrorRetryPeriod = Long.parseLong(registry_tree
					.getChildText("file-error-retry-milliseconds"));
			m_maxFilesAllowed = Integer.parseInt(registry_tree
					.getChildText("max-files-allowed"));
			m_maxRecordsPerFile = Integer.parseInt(registry_tree
					.getChildText("max-records-per-file"));
			m_requiredDiskSpaceKb = Long.parseLong(registry_tree
					.getChildText("required-disk-space-kb"));
			m_filesFolder = registry_tree
					.getChildText("data-files-absolute-folder");
		} catch (Exception ex) // missing or malformed settings
		{
			m_enabled = false;
			SdkLogger.getLogger().warning(
					"1002100",
					"failed loading SDK",
					new Object[] { m_sdkName, m_productCode }, ex);
			return;
		}
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	public long getFileCreatePeriod() {
		return m_fileCreatePeriod;
	}

	public long getFileErrorRetryPeriod() {
		return m_fileErrorRetryPeriod;
	}

	public int getMaxFilesAllowed() {
		return m_maxFilesAllowed;
	}

	public int getMaxRecordsPerFile() {
		return m_maxRecordsPerFile;
	}

	public long getRequireDiskSpaceKb() {
		return m_requiredDiskSpaceKb;
	}

	public String getFilesFolder() {
		return m_filesFolder;
	}
}
