/*
 * Offers the server OS type as a choice table for the "os-type" field, scoped by the detected
 * proxy. The rows come from every installable OS type, keeping only those whose flavor is UNIX, so
 * a Windows type never appears as a choice. There is no default override here.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * Server OS type.
 */
public class EntryServerOsType extends CollectionEntryDetectTable
{
    /**
     * Constructor.
     *
     * @param setupProcess the process
     * @throws PssInternalException on error
     */
    public EntryServerOsType(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "os-type";
    }

    @Override
    protected void buildTable() throws PssInternalException
    {
        UiLanguage language = new UiLanguage(getParameters());
        // Same column layout as the flavor entry: stored code, then localized text under the
        // "-display" name.
        setNames(getRequiredField(), getRequiredField() + "-display");
        for (OsType osType : new FactoryOsType().getAllInstallableTypes())
        {
            // Types of any other flavor are dropped, so the table may be empty if no installable
            // type is UNIX.
            if (osType.getOsFlavor().equals(FactoryOsFlavor.UNIX))
            {
                addRow(osType.getCode(), osType.getResourceText(language));
            }
        }
    }
}
