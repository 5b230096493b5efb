package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * OS flavor for CLI setup.
 */
public class EntryServerOsFlavorForCli extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    /**
     * Constructor.
     *
     * @param setupProcess        the process
     * @param optionalPrefix      prefix to field name if not null [OPTIONAL]
     * @param optionalExistsField name of field that if not exists this entry is irrelevant [OPTIONAL]
     * @throws PssInternalException on error
     */
    public EntryServerOsFlavorForCli(SetupProcess setupProcess, String optionalPrefix, String optionalExistsField) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");
        m_util = new ServerEntryUtil(optionalPrefix, optionalExistsField);
        m_util.handleScope(this);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-flavor-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // The flavor is looked up even when a default already exists; it is used only when none
        // has been set.
        OsFlavor flavor = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().getOsFlavor();

        // A default that is already present is kept, so a value supplied earlier for this field
        // wins over the main server's flavor.
        if (getDefaults().getParameter(getRequiredField()) == null)
        {
            getDefaults().setDefaultValue(getRequiredField(), flavor.getCode());
        }
    }
}
