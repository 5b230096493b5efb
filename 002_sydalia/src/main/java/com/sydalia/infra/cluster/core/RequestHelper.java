/*
 * Resolves the cluster context of a setup request from the user's session: the proxy, the cluster
 * name, the technology and the database cluster record. getProcess prefers a setup tier process
 * stored under a session key by saveProcess, and otherwise takes the first tier process among the
 * setup processes loaded for the session, failing if there is none. getProxy asks a cluster
 * manager held in the session first, then the process's environment-name parameter, then the
 * process itself. The static helpers read instance ids from a request element and check the
 * logged-in user's permission.
 */
package com.sydalia.infra.cluster.core;

import com.sydalia.infra.cluster.core.instances.ClusterManager;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

public class RequestHelper
{
    private static final String PROCESS   = "helper_saved_process";
    private Session             m_session;

    /** ctor */
    public RequestHelper(Element request)
        throws PssInternalException
    {
        m_session = GuiApi.getSession(request);
    }

    /** ctor */
    public RequestHelper(Session session)
        throws PssInternalException
    {
        m_session = session;
    }

    /** get last process */
    private SetupProcessTier getProcess()
        throws PssInternalException
    {
        //last process
        SetupProcessTier process = (SetupProcessTier) m_session.getSessionObject(PROCESS, false);
        // A process stored by saveProcess wins over anything loaded from the session, so once a
        // caller saves one, every later lookup in this helper uses it.
        if (process != null) return process;

        //search the existing processes
        SetupProcesses          processes = SetupProcesses.load(m_session, false);
        // Only the first tier process in load order is used; processes of any other kind are
        // skipped.
        for (SetupProcess cursor : processes.getProcesses())
        {
            if (cursor instanceof SetupProcessTier)
            {
                return (SetupProcessTier) cursor;
            }
        }

        //shoulnt be here
        throw new InfraException(null, "missing apptier process");
    }

    /** get environment proxy */
    public DbProxy getProxy()
        throws PssInternalException
    {
        //get from cluster manager
        Session                 session = m_session;
        ClusterManager vi      = (ClusterManager) session.getSessionObject(ClusterManager.class, false);
        // A cluster manager in the session takes precedence over anything the process parameters
        // say.
        if (vi != null) return vi.getProxy();

        //as parameters
        SetupProcessTier        process = getProcess();
        String                  env     = process.getParameters().getParameterValue("environment-name", false);
        // environment-name is read with false, and a null result falls through to the process's
        // own proxy.
        if (env != null)
        {
            return DbEnvironment.loadByName(env, true).getProxy();
        }

        //as process
        return process.getProxy();
    }

    /** get cluster name */
    public String getClusterName()
        throws PssInternalException
    {
        SetupProcessTier  process = getProcess();
        return process.getParameters().getParameterValue("cluster-name", true);
    }

    /** get techology */
    public TechnologyCode getTechnologyCode()
        throws PssInternalException
    {
        return getProcess().getInstanceTechnology();
    }

    /** get instances */
    public static LinkedList<Integer> getInstances(Element request)
        throws PssInternalException
    {
        LinkedList<Integer> ret = new LinkedList<>();

        //for each "instance-id"
        for (Element cursor : XmlUtility.getChildren(request, "instance-id"))
        {
            // Integer.parseInt throws NumberFormatException on text that is not a plain integer,
            // including surrounding whitespace; text "42" becomes 42.
            int instanceId = Integer.parseInt(cursor.getText());
            ret.add(instanceId);
        }

        return ret;
    }

    /** verify permissions */
    public static void verifyPermissions(Element request)
        throws PssInternalException
    {
        User user = RequestsCommonData.getUserLoggedIn(request);
        // The resource checked is always the oracle technology, whatever technology the request
        // concerns.
        user.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE,
                                   ResourceTypeTechnology.getInstance().getResourceById(RegisteredProductOracle.TECHNOLOGY_ORACLE));
    }

    /** get db cluster */
    public DbCluster getDbCluster()
        throws PssInternalException
    {
        //by cluster name
        DbCluster dbCluster  = DbCluster.loadByProxyTechnologyAndName(
            getProxy(),
            getTechnologyCode(),
            getClusterName(),
            true);
        // Proxy, technology and cluster name each call getProcess on their own, so they agree only
        // while the session's saved process stays the same.
        return dbCluster;
    }

    /** save last process */
    public void saveProcess(SetupProcess  process)
        throws PssInternalException
    {
        // getProcess reads this key first and casts the stored object to SetupProcessTier, so
        // saving any other kind of process makes later lookups fail with a ClassCastException.
        m_session.setSessionObject(PROCESS, process);
    }

}
