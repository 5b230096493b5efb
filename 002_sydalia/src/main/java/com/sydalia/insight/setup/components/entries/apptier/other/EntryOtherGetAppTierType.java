/*
 * Table detector for "other-apptier-type". Each row pairs a type code from FactoryOtherAppTierType
 * with its resource text in the user's UI language. handleDefaults keeps the display column in
 * step with a preselected type. Edit changes are allowed.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.apptiertype.FactoryOtherAppTierType;
import com.sydalia.insight.setup.components.types.apptiertype.OtherAppTierType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryOtherGetAppTierType extends CollectionEntryDetectTable {

	public EntryOtherGetAppTierType(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "other-apptier-type";
	}
	
	@Override
	protected void buildTable() throws PssInternalException {
		// The first name is the value column that holds the code. The second is the display column
		// shown to the user.
		setNames("other-apptier-type", "other-apptier-type-display");
		
		// The language is derived from the current parameters, so the display text follows the
		// user's UI language.
		UiLanguage language = new UiLanguage(getParameters());
		FactoryOtherAppTierType factory = new FactoryOtherAppTierType();
		for(OtherAppTierType apptierType : factory.getAllTypes()) {
			addRow(apptierType.getCode(), apptierType.getResourceText(language));
		}
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		UiLanguage language = new UiLanguage(getParameters());
		String appTierType = getDefaults().getParameterValue("other-apptier-type");
		// The display default is filled only when a type default already exists. With no type
		// default, both columns stay empty.
		if(appTierType!=null) {
			String displayResource = new FactoryOtherAppTierType().getByName(appTierType).getResourceText(language);
			getDefaults().setDefaultValue("other-apptier-type-display", displayResource);
		}
	}
	
    protected boolean isAllowEditChange() throws PssInternalException { return true; }
	
}
