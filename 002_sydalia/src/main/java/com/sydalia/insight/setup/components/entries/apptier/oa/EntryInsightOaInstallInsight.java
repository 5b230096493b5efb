/*
 * Drives the install-insight checkbox for the OA insight add-on, and holds the static unix and
 * J2EE checks that the form-mode entries reuse. The proxy-wide pair, isUnixServerInstalled and
 * isJ2eeInstalled, answers for install mode. The per-server trio, isServerUnix, isServerHasJ2ee
 * and isServerValidForInsight, answers for edit mode against the SetupProcessTierOa instance
 * server. The "Oracle Application Servlet V12" application type forces the box checked and
 * disables it.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInsightOaInstallInsight extends CollectionEntryDetectAddon
{
    public EntryInsightOaInstallInsight(SetupProcess process) throws PssInternalException
    {
        super(process);

        // getServerNameParameter returns "instance-server-machine-name", so this drops that
        // parameter from the scope; install-mode enablement reads the whole proxy instead of one
        // server.
        removeScope(getServerNameParameter());
    }

    protected String getServerNameParameter()
    {
        return "instance-server-machine-name";
    }

    protected String getAddonParameter()
    {
        return "install-insight";
    }

    protected ComponentInstallationType getAddonType()
    {
        return RegisteredProductInsight.TYPE_OA;
    }

    public static boolean isUnixServerInstalled(DbProxy proxy) throws PssInternalException
    {
        // True as soon as any server loaded for the proxy has the UNIX flavor; an empty server set
        // gives false.
        DbServers servers = DbServers.loadByProxy(proxy, true, false);
        for (DbServer server : servers)
        {
            if (FactoryOsFlavor.UNIX.equals(server.getOsFlavor()))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isJ2eeInstalled(DbProxy proxy) throws PssInternalException
    {
        // Unlike isServerHasJ2ee, no filterByTechnology step runs first: any instance under the
        // proxy that passes RegisteredProductJ2ee.filterInstances counts.
        DbInstances instances = DbInstances.loadByProxy(proxy, false);
        instances = RegisteredProductJ2ee.filterInstances(instances, false);
        if (instances.size() > 0)
        {
            return true;
        }

        return false;
    }

    private boolean isApplicationInstallOa() throws PssInternalException
    {
        if (new ApplicationType(getParameters()).isType("Oracle Application Servlet V12"))
        {
            // always have insight when oa install.
            return true;
        }

        return false;
    }

    protected boolean isChecked() throws PssInternalException
    {
        // For that application type the box is always checked, and isEnabled returns false for it,
        // so the check cannot be cleared.
        if (isApplicationInstallOa())
        {
            return true;
        }

        return super.isChecked();
    }

    protected boolean isEnabled() throws PssInternalException
    {
        if (getSetupProcess().getMode() instanceof SetupModeEdit)
        {
            DbServer server = ((SetupProcessTierOa)getSetupProcess()).getInstanceDbServer();
            return isServerValidForInsight(server);
        }

        if (isApplicationInstallOa())
        {
            // application tier install is always checked
            return false;
        }

        // Enabled when the proxy supports at least one form mode: a unix server allows listener
        // and a J2EE instance allows servlet. With neither, the box is disabled.
        DbProxy proxy = getSetupProcess().getProxy();

        if (isUnixServerInstalled(proxy))
        {
            return true;
        }
        else if (isJ2eeInstalled(proxy))
        {
            return true;
        }

        return false;
    }

    // valid if the server is unix or has a j2ee instance
    public static boolean isServerValidForInsight(DbServer server) throws PssInternalException
    {
        // Valid exactly when buildTableForEdit in EntryInsightOaFormMode would offer listener or
        // servlet for this server.
        if (!isServerUnix(server))
        {
            if (!isServerHasJ2ee(server))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Narrows the server's instances to the J2EE technology and then through
     * RegisteredProductJ2ee.filterInstances; one surviving instance is enough.
     */
    public static boolean isServerHasJ2ee(DbServer server) throws PssInternalException
    {
        // check that at least one j2ee exists
        DbInstances j2eeInstances = server.getInstances(false).filterByTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE);
        j2eeInstances = RegisteredProductJ2ee.filterInstances(j2eeInstances, false);
        if (j2eeInstances.size() > 0)
        {
            return true;
        }

        return false;
    }

    public static boolean isServerUnix(DbServer server) throws PssInternalException
    {
        if (FactoryOsFlavor.UNIX.equals(server.getOsFlavor()))
        {
            return true;
        }

        return false;
    }

    protected boolean isAllowEditChange() throws PssInternalException
    {
        // Editing is allowed under the same conditions that enable the checkbox.
        return isEnabled();
    }


}
