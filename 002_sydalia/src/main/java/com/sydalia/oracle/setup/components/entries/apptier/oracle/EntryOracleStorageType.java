/*
 * Offers a choice table for "install-storage-type" whose single row is the cross-point
 * installation code with its localized label. The default is the empty string, and
 * isAllowEditChange returns true. EntryOracleStorageTypeValidate accepts exactly these two values,
 * so the two classes must be changed together.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

public class EntryOracleStorageType extends CollectionEntryDetectTable {

    public EntryOracleStorageType(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
	protected String getRequiredField() throws PssInternalException {
		return "install-storage-type";
	}

    @Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

    @Override
    protected void handleDefaults() throws PssInternalException {
        getDefaults().setDefaultValue("install-storage-type", "");
    }

    @Override
    protected void buildTable() throws PssInternalException {
    	// The table has two columns: the field holds the code, and "install-storage-type-display"
    	// holds the text shown.
    	setNames(getRequiredField(), getRequiredField() + "-display" );
    	UiLanguage uiLanguage = new UiLanguage(getParameters());
    	UiMessageConstants uiMessageConstants = new UiMessageConstants(uiLanguage);

    	// The label is looked up under the code plus "-display", in the UI language taken from the
    	// current parameters.
    	String code = RegisteredProductOracle.INSTALLATION_CROSS_POINT.getCode();
    	 addRow (code, uiMessageConstants.getConstant(code + "-display"));
    }
}
