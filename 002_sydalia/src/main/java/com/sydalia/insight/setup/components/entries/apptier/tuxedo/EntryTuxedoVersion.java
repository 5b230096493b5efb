/*
 * Offers tuxedo-version as a detection table with one row per version returned by
 * FactoryTuxedoVersion. Each row pairs a version code with its display text in the UI language
 * taken from the parameters. handleDefaults keeps the display default in step with a default
 * version code, and the value stays editable.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.versions.FactoryTuxedoVersion;
import com.sydalia.insight.setup.components.types.versions.TuxedoVersion;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryTuxedoVersion extends CollectionEntryDetectTable {

	/**
	 * Constructor.
	 * @param setupProcess Setup process.
	 * @throws PssInternalException Thrown when an exception occurs.
	 */
	public EntryTuxedoVersion(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "tuxedo-version";
	}
	
	/** {@inheritDoc} */
	@Override
	protected void buildTable() throws PssInternalException {
		
		// set table names
		setNames("tuxedo-version", "tuxedo-version-display");
		
		// add Tuxedo versions
		FactoryTuxedoVersion factory = new FactoryTuxedoVersion();
		// Rows follow the order that getAllVersions returns: the first column holds the code
		// stored in tuxedo-version, and the second holds the text for tuxedo-version-display.
		for (TuxedoVersion version : factory.getAllVersions()) {
			addRow(version.getCode(), version.getResourceText(new UiLanguage(getParameters())));
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void handleDefaults() throws PssInternalException {
		String versionCode = getDefaults().getParameterValue("tuxedo-version");
		// Without a default version code, no display default is set.
		if (versionCode != null) {
			FactoryTuxedoVersion factory = new FactoryTuxedoVersion();
			// The default code is looked up in the factory, and its text in the current UI
			// language becomes the tuxedo-version-display default.
			TuxedoVersion version = factory.getVersion(versionCode);
			String versionDisplay = version.getResourceText(new UiLanguage(getParameters()));
			getDefaults().setDefaultValue("tuxedo-version-display", versionDisplay);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected boolean isAllowEditChange() {
		return true;
	}
}
