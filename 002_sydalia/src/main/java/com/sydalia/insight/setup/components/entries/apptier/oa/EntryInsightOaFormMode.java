/*
 * Offers the OA form mode as a table of code and display-text rows, and picks a default based on
 * what the target actually has. In edit mode both the rows and the default come from the single
 * instance server of the SetupProcessTierOa. In install mode they come from every server and
 * instance under the setup proxy, and the "Oracle Application Servlet V12" application type cuts
 * everything down to servlet. The unix and J2EE checks for both paths come from
 * EntryInsightOaInstallInsight, and the default prefers listener over servlet.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.insight.setup.components.types.form.FactoryOaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryInsightOaFormMode extends CollectionEntryDetectTable
{
    public EntryInsightOaFormMode(SetupProcess process) throws PssInternalException
    {
        super(process);

        // Install-mode rows and defaults are read through getSetupProcess().getProxy(), so the
        // entry is scoped on the detected proxy.
        addScope("detected-proxy-id");
    }

    protected String getRequiredField() throws PssInternalException
    {
        return "oa-form-mode";
    }

    /**
     * Only that exact application type returns true. It then short-circuits both
     * getDefaultsForInstall and buildTableForInstall to servlet without touching the proxy.
     */
    private boolean isApplicationInstallOa() throws PssInternalException
    {
        if (new ApplicationType(getParameters()).isType("Oracle Application Servlet V12"))
        {
            return true;
        }

        return false;
    }

    protected void handleDefaults() throws PssInternalException
    {
        OaFormMode mode = null;
        if (getSetupProcess().getMode() instanceof SetupModeEdit)
        {
            mode = getDefaultsForEdit();
        }
        else
        {
            mode = getDefaultsForInstall();
        }

        // A null mode means neither the unix check nor the J2EE check matched, so both fields are
        // left without a default.
        if (mode == null)
        {
            return;
        }

        UiLanguage language = new UiLanguage(getParameters());
        // The code and its localized text go under the same two names that buildTable passes to
        // setNames, "oa-form-mode" and "oa-form-mode-display".
        getDefaults().setDefaultValue(getRequiredField(), mode.getCode());
        getDefaults().setDefaultValue(getRequiredField() + "-display", mode.getResourceText(language));
    }

    private OaFormMode getDefaultsForInstall() throws PssInternalException
    {
        if (isApplicationInstallOa())
        {
            // application tier always servlet
            return OaFormMode.SERVLET;
        }

        DbProxy proxy = getSetupProcess().getProxy();
        // Order matters: a proxy with both a unix server and a J2EE instance gets LISTENER,
        // because this check runs before the J2EE one.
        if (EntryInsightOaInstallInsight.isUnixServerInstalled(proxy))
        {
            // prefer listener when a unix server exists
            return OaFormMode.LISTENER;
        }

        if (EntryInsightOaInstallInsight.isJ2eeInstalled(proxy))
        {
            // no unix server, so fall back to servlet
            return OaFormMode.SERVLET;
        }

        return null;
    }

    private OaFormMode getDefaultsForEdit() throws PssInternalException
    {
        // The cast means edit mode expects a SetupProcessTierOa. The same listener-before-servlet
        // order as install mode applies, but to this one server only.
        DbServer server = ((SetupProcessTierOa)getSetupProcess()).getInstanceDbServer();

        if (EntryInsightOaInstallInsight.isServerUnix(server))
        {
            return OaFormMode.LISTENER;
        }

        if (EntryInsightOaInstallInsight.isServerHasJ2ee(server))
        {
            return OaFormMode.SERVLET;
        }

        return null;
    }

    protected void buildTable() throws PssInternalException
    {
        setNames(getRequiredField(), getRequiredField() + "-display");
        if (getSetupProcess().getMode() instanceof SetupModeEdit)
        {
            buildTableForEdit();
        }
        else
        {
            buildTableForInstall();
        }
    }

    private void buildTableForInstall() throws PssInternalException
    {
        if (isApplicationInstallOa())
        {
            addMode(OaFormMode.SERVLET);
            return;
        }

        DbProxy proxy = getSetupProcess().getProxy();

        FactoryOaFormMode factory = new FactoryOaFormMode();
        // Each type from the factory is added unless its prerequisite is missing. For example, a
        // proxy whose servers are all non-unix but hold a J2EE instance yields only a servlet row.
        for (OaFormMode mode : factory.getAllTypes())
        {
            if (mode.equals(OaFormMode.SERVLET) && !EntryInsightOaInstallInsight.isJ2eeInstalled(proxy))
            {
                continue;
            }

            if (mode.equals(OaFormMode.LISTENER) && !EntryInsightOaInstallInsight.isUnixServerInstalled(proxy))
            {
                // not on unix
                continue;
            }

            addMode(mode);
        }
    }

    private void addMode(OaFormMode mode) throws PssInternalException
    {
        UiLanguage language = new UiLanguage(getParameters());
        addRow(mode.getCode(), mode.getResourceText(language));
    }

    private void buildTableForEdit() throws PssInternalException
    {
        DbServer server = ((SetupProcessTierOa)getSetupProcess()).getInstanceDbServer();
        FactoryOaFormMode factory = new FactoryOaFormMode();
        // Same filtering as install mode, but against the instance server alone, so the rows
        // always include whatever getDefaultsForEdit picks.
        for (OaFormMode mode : factory.getAllTypes())
        {
            if (mode.equals(OaFormMode.SERVLET) && !EntryInsightOaInstallInsight.isServerHasJ2ee(server))
            {
                continue;
            }

            if (mode.equals(OaFormMode.LISTENER) && !EntryInsightOaInstallInsight.isServerUnix(server))
            {
                // not on unix
                continue;
            }

            addMode(mode);
        }
    }

    protected boolean isEnabled() throws PssInternalException
    {
        if (getSetupProcess().getMode() instanceof SetupModeEdit)
        {
            DbServer server = ((SetupProcessTierOa)getSetupProcess()).getInstanceDbServer();
            return EntryInsightOaInstallInsight.isServerValidForInsight(server);
        }

        // Install mode enables the choice only when size() is above one, so a single offered mode
        // stays fixed. Edit mode instead asks isServerValidForInsight about the instance server.
        return size() > 1;
    }

    protected boolean isAllowEditChange() throws PssInternalException
    {
        return isEnabled();
    }
}
