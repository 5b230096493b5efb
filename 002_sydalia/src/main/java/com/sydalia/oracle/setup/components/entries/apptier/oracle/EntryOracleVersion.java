/*
 * Offers the Oracle version as a choice table built from every version FactoryOracleVersion knows,
 * pairing each code with its localized text, and mirrors the default version into an
 * "oracle-version-display" default.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import java.util.Iterator;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.types.version.FactoryOracleVersion;
import com.sydalia.oracle.setup.components.types.version.OracleVersion;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryOracleVersion extends CollectionEntryDetectTable
{
    public EntryOracleVersion(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        addScope("setup-mode");        
    }
    
    /**
     * The display column and default name are derived from this value by adding "-display", giving
     * "oracle-version-display".
     */
    protected String getRequiredField() throws PssInternalException
    {
        return "oracle-version";
    }
    
    protected void handleDefaults() throws PssInternalException
    {
        UiLanguage lang = new UiLanguage(getParameters());
        // With no default version nothing is set, and no display default is created.
        String value = getDefaults().getParameterValue("oracle-version");
        if(value != null)
        {
            FactoryOracleVersion factory = new FactoryOracleVersion();
            OracleVersion oracleVersion = factory.getByName(value, getSetupProcess());
            
            // value is reused here: it held the version name and now holds the localized display
            // text.
            value = oracleVersion.getResourceText(lang);
            getDefaults().setDefaultValue(getRequiredField() + "-display", value);
        }
    }
    
    protected void buildTable() throws PssInternalException
    {
        UiLanguage lang = new UiLanguage(getParameters());
        
        // First column holds the code, second the localized text, so each row below is added in
        // that order.
        setNames(getRequiredField(), getRequiredField() + "-display");
        
        FactoryOracleVersion factory = new FactoryOracleVersion();
        for(Iterator iter = factory.getAllTypes().iterator(); iter.hasNext();)
        {
            OracleVersion oracleVersion = (OracleVersion)iter.next();   
            // Rows appear in the order returned by getAllTypes.
            addRow(oracleVersion.getCode(), oracleVersion.getResourceText(lang));   
        }   
    }
}
