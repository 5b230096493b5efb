/*
 * Offers web-server-bits as a table choice built from every type in FactoryWebServerBits, pairing
 * each code with its localized text in a -display column. The entry is enabled and mandatory only
 * when web-type is the APACHE or IPLANET code. handleDefaults turns a non-empty default code into
 * its display text, so the two columns stay in step.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.web.setup.components.types.WebServerTypeCode;
import com.sydalia.web.setup.components.types.bits.FactoryWebServerBits;
import com.sydalia.web.setup.components.types.bits.WebServerBits;

public class EntryWebServerBits extends CollectionEntryDetectTable
{
    public EntryWebServerBits(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        addScope("web-type");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "web-server-bits";
    }
    
    @Override
    protected void handleDefaults() throws PssInternalException
    {
        UiLanguage uiLanguage = new UiLanguage(this.getParameters());
        // A null or empty default code is skipped, since there is nothing to translate.
        String optionCode = getDefaults().getParameterValue(getRequiredField());
        if (optionCode != null && optionCode.length() != 0)
        {
            // Example: a default code that getByName knows is turned into its resource text and
            // stored under web-server-bits-display.
            String displayValue = new FactoryWebServerBits().getByName(optionCode).getResourceText(uiLanguage); 
            getDefaults().setDefaultValue(getRequiredField() + "-display", displayValue);
        }
    }

    @Override
    protected void buildTable() throws PssInternalException
    {
        UiLanguage uiLanguage = new UiLanguage(this.getParameters());

        // The first column holds the stored code and the second the text shown; both names derive
        // from getRequiredField.
        setNames(getRequiredField(), getRequiredField() + "-display");
        for (WebServerBits serverBits : new FactoryWebServerBits().getAllTypes())
        {
            // One row per bits type, in the order getAllTypes returns them.
            addRow(serverBits.getCode(), serverBits.getResourceText(uiLanguage));
        }
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        // Needs both the inherited rule and a matching web-type. For other types, EntryWebPorts
        // still sends this value to its script, with an empty fallback.
        return super.isMandatory() && 
                (WebServerTypeCode.APACHE.equals(getParameters().getParameterValue("web-type", true)) ||
                 WebServerTypeCode.IPLANET.equals(getParameters().getParameterValue("web-type", true))
                );
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        // An entry disabled by the base class stays disabled, whatever the web-type.
        if (!super.isEnabled())
        {
            return false;
        }
        
        String webType = getParameters().getParameterValue("web-type", true);
        return WebServerTypeCode.APACHE.equals(webType) || WebServerTypeCode.IPLANET.equals(webType);
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
    
    
}
