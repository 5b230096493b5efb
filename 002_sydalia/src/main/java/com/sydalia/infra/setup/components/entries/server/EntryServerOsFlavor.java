/*
 * Offers the server OS flavor as a choice table for the "os-flavor" field, scoped by the detected
 * proxy. handleDefaults picks the default flavor: with no "cluster-id" parameter it takes the
 * flavor of the main infrastructure's installed DB server, otherwise the flavor of the OS type
 * recorded in that cluster's template registry. The default is stored both as a code and as
 * localized display text. buildTable lists exactly two rows, UNIX then WINDOWS, under the same two
 * column names the defaults use, so the default picks one of these rows.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.cluster.core.ClusterTemplateRegistry;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;
import java.util.List;

/**
 * Server OS flavor.
 */
public class EntryServerOsFlavor extends CollectionEntryDetectTable
{
    /**
     * Constructor.
     *
     * @param setupProcess the process
     * @throws PssInternalException on error
     */
    public EntryServerOsFlavor(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        addScope("detected-proxy-id");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "os-flavor";
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        UiLanguage language = new UiLanguage(getParameters());
        // A null result is what routes the default to the main infrastructure instead of a
        // cluster.
        Integer clusterId = getParameters().getParameterValueAsInteger("cluster-id", false);
        OsFlavor flavor;
        if (clusterId == null)
        {
            flavor = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().getOsFlavor();
        }
        else
        {
            DbCluster cluster = DbCluster.loadById(clusterId, true);
            OsType osType = new ClusterTemplateRegistry(cluster).getOsType();
            flavor = osType.getOsFlavor();
        }
        // The code and display defaults use the same two keys that buildTable passes to setNames,
        // so the default lines up with a table row.
        getDefaults().setDefaultValue(getRequiredField(), flavor.getCode());
        getDefaults().setDefaultValue(getRequiredField() + "-display", flavor.getResourceText(language));
    }

    @Override
    protected void buildTable() throws PssInternalException
    {
        UiLanguage language = new UiLanguage(getParameters());
        // The first column holds the value stored in the field and the second, with the "-display"
        // suffix, holds the localized text shown for it.
        setNames(getRequiredField(), getRequiredField() + "-display");
        List<OsFlavor> flavors = new LinkedList<OsFlavor>();
        // Row order follows list order, so UNIX is always the first row and WINDOWS the second.
        flavors.add(FactoryOsFlavor.UNIX);
        flavors.add(FactoryOsFlavor.WINDOWS);
        for (OsFlavor osFlavor : flavors)
        {
            addRow(osFlavor.getCode(), osFlavor.getResourceText(language));
        }
    }
}
