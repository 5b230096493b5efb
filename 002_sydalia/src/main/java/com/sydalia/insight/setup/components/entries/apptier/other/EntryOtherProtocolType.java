/*
 * Table detector for "other-protocol-type". Each row pairs a code from FactoryOtherProtocolType
 * with its resource text in the user's UI language. handleDefaults fills the display default
 * whenever a protocol default already exists. Edit changes are allowed.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.protocoltype.FactoryOtherProtocolType;
import com.sydalia.insight.setup.components.types.protocoltype.OtherProtocolType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryOtherProtocolType extends CollectionEntryDetectTable {

	public EntryOtherProtocolType(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "other-protocol-type";
	}
	
	@Override
	protected void buildTable() throws PssInternalException {
		// The first name is the code column and the second is the display column that users see.
		setNames("other-protocol-type", "other-protocol-type-display");
		
		UiLanguage language = new UiLanguage(getParameters());
		FactoryOtherProtocolType factory = new FactoryOtherProtocolType();
		for(OtherProtocolType protocolType : factory.getAllTypes()) {
			addRow(protocolType.getCode(), protocolType.getResourceText(language));
		}
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		UiLanguage language = new UiLanguage(getParameters());
		// A protocol default is present, for example, when EntryOtherLoadInstanceData has copied
		// one from another instance. Only then is the matching display text set.
		String protocolType = getDefaults().getParameterValue("other-protocol-type");
		if(protocolType!=null) {
			String displayResource = new FactoryOtherProtocolType().getByName(protocolType).getResourceText(language);
			getDefaults().setDefaultValue("other-protocol-type-display", displayResource);
		}
	}
	
    protected boolean isAllowEditChange() throws PssInternalException { return true; }
	
}
