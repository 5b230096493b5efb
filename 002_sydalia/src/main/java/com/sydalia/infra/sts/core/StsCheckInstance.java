/*
 * Checks that monitoring data reaches the STS path for one DB instance and returns a timestamped
 * text report. The constructor picks a product code and a server, then builds a collector alias
 * and a listener alias. check() runs doWork, which follows the SSL path for remote instances and
 * the standard path otherwise. Each step appends INFO or ERROR lines to m_result, and addError
 * clears m_ok. A sequence stops at its first failing step, and check() prepends an OK or FAIL
 * summary.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.thin.core.server.ThinInstance;
import com.sydalia.infra.thin.core.server.available.ThinAvailableInstance;
import com.sydalia.infra.thin.core.server.available.ThinAvailableInstancesClient;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;

import org.jdom.Element;

public class StsCheckInstance
{
    private DbInstance m_instance;
    private DbServer m_server;
    private String m_collectorAlias;
    private String m_serverAlias;
    private StringBuffer m_result;
    private boolean m_ok;

    public StsCheckInstance (DbInstance instance)
        throws PssInternalException
    {
        // Runs before any instance or server lookup below.
        MainThread.verifyMainThread();

        m_instance = instance;
        m_server = m_instance.getServer();

        // The product code becomes the last segment of the collector alias. J2EE maps to "JC",
        // while OS and VM both map to "IS". Any other technology code is used unchanged.
        String productCode = m_instance.getTechnologyCode().getCode();
        if (RegisteredProductJ2ee.TECHNOLOGY_J2EE.equals (productCode))
        {
            productCode = "JC";
        }
        else if (RegisteredProductInsight.TECHNOLOGY_OS.equals (productCode))
        {
            productCode = "IS";
        }
        else if (RegisteredProductInsight.TECHNOLOGY_VM.equals (productCode))
        {
            // For VM instances the server is replaced by the server of the VMware center
            // installation of the first major instance that this one depends on.
            productCode = "IS";
            DbInstance vcInstance =
                m_instance
                    .getDependentMajorInstances()
                    .getMajorInstances()
                    .getFirst();
            m_server =
                vcInstance
                    .getInstanceInstallations (false)
                    .getInstallations()
                    .filterByInstallationType (RegisteredProductInsight.INSTALLATION_VMWARE_CENTER)
                    .getFirst()
                    .getServer();
        }

        // Example: proxy id 7, server "srv1" and code "JC" give "/proxy/7/server_n_code/srv1/JC".
        // The server alias for the same values is "/proxy/7/server_n_code/srv1/IN".
        m_collectorAlias = "/proxy/" + m_instance.getProxy().getId() + "/server_n_code/" + m_server.getName() + "/" + productCode;
        m_serverAlias = "/proxy/" + m_instance.getProxy().getId() + "/server_n_code/" + m_server.getName() + "/IN";

        m_ok = true;
        m_result = new StringBuffer();
    }

    private void addResultLine (String line)
    {
        // Prefixes each line with the current time.
        m_result.append (new EnhancedTime().getTimeForTextMessage() + " " + line + "\n");
    }

    private void addOk (String line)
    {
        addResultLine ("INFO: " + line);
    }

    /**
     * Any error marks the whole check as failed. It appends the throwable's message stack trace
     * when one is given and frames the entry between rule lines.
     */
    private void addError (String line, Throwable throwable)
    {
        m_ok = false;
        String error = "";
        if (throwable != null)
        {
            error = "\n" + PssInternalException.getMessageStackTrace (throwable, true);
        }
        String title = "\n================================================\n";
        addResultLine (title + "ERROR: " + line + error + title);
    }

    public String check()
        throws PssInternalException
    {
        addOk ("STS check for " + m_instance.getNiceDescription());

        doWork();

        String summary = "STS CHECK OK";
        if (!m_ok)
        {
            summary = "STS CHECK FAIL";
        }
        String title = "------------------------------------------------\n";
        // The summary header comes first, then four blank lines, then every INFO and ERROR line in
        // the order it was added.
        String result =
            title + summary + "\n" +
            title +
            "\n\n\n\n" +
            m_result.toString();

        // Replace \r\n with \n
        result = new EnhancedString (result).replaceAll ("\r\n", "\n");

        return result;
    }

    private void doWork()
        throws PssInternalException
    {
        // Remote instances are checked through SSL listeners and consumers rather than through
        // their own server's aliases.
        if (ThinInstance.isRemote (m_instance))
        {
            doWorkSsl();
            return;
        }

        doWorkStandard();
    }

    /**
     * Checks the listener before the collector, then the collector's statistics before the
     * listener's. It stops after the first failure, so the report shows only one error.
     */
    private void doWorkStandard()
        throws PssInternalException
    {
        if (!checkListener (false))
        {
            return;
        }

        if (!checkListener (true))
        {
            return;
        }

        if (!checkStatistics (true))
        {
            return;
        }

        if (!checkStatistics (false))
        {
            return;
        }
    }

    private void doWorkSsl()
        throws PssInternalException
    {
        addOk ("Checking SSL instance");

        if (!checkSslListeners())
        {
            return;
        }

        if (!checkSslConsumers())
        {
            return;
        }
   }

    /**
     * Checks every consumer server on the proxy, even after one succeeds. Each failing consumer
     * adds its own error and clears m_ok. It always returns true, so doWorkSsl ends after it
     * either way.
     */
    private boolean checkSslConsumers()
        throws PssInternalException
    {
        boolean anyOk = false;

        DbServers servers = DbServers.loadByProxy (m_instance.getProxy(), true, false);
        for (DbServer server : servers.filterByConsumer (true))
        {
            if (checkSslConsumer (server))
            {
                anyOk = true;
            }
        }

        if (!anyOk)
        {
            addError ("No SSL consumer is OK", null);
        }

        return true;
    }

    private boolean checkSslConsumer (DbServer server)
        throws PssInternalException
    {
        String alias = "/proxy/" + m_instance.getProxy().getId() + "/server_n_code/" + server.getName() + "/IN";
        String description = "SSL Consumer inject on " + server.getName();
        if (!checkStatistics (true, alias, description))
        {
            return false;
        }
        
        description = "SSL Consumer queue on " + server.getName();
        if (!checkStatistics (false, alias, description))
        {
            return false;
        }
        
        return true;
    }

    /**
     * Gathers available-instance data from every SSL server whose listener is up into one map
     * keyed by translated instance id. It then looks up this instance. A missing entry and a last
     * data time of 0 are both reported as no data.
     */
    private boolean checkSslListeners()
        throws PssInternalException
    {
        HashMap<Integer, ThinAvailableInstance> instances =
            new HashMap<Integer, ThinAvailableInstance>();

        DbServers servers = DbServers.loadByProxy (m_instance.getProxy(), true, false);
        for (DbServer server : servers.filterBySsl (true))
        {
            checkSslListener (server, instances);
        }

        ThinAvailableInstance availableInstance = instances.get (m_instance.getTranslatedId());
        if (availableInstance == null)
        {
            addError ("No data in any SSL Listener", null);
            return false;
        }

        long lastTime = availableInstance.getLastDataTime();
        if (lastTime == 0)
        {
            addError ("No data in any SSL Listener", null);
            return false;
        }

        addOk ("Last data in SSL from : " + new EnhancedTime (lastTime).getTimeForTextMessage());

        return true;
    }

    /**
     * A listener that is down adds an error and contributes nothing to the map.
     */
    private void checkSslListener (
        DbServer server,
        HashMap<Integer, ThinAvailableInstance> instances)
        throws PssInternalException
    {
        String alias = "/proxy/" + m_instance.getProxy().getId() + "/server_n_code/" + server.getName() + "/IN";

        String description = "SSL Listener on " + server.getName();
        if (!checkListener (alias, description))
        {
            return;
        }

        ThinAvailableInstancesClient.updateAvailableInstances (server, instances);
    }

    private String getAlias (boolean isCollector)
        throws PssInternalException
    {
        if (isCollector)
        {
            return m_collectorAlias;
        }

        return m_serverAlias;
    }

    private String getDescription (boolean isCollector)
        throws PssInternalException
    {
        if (isCollector)
        {
            return "The collector on " + m_server.getName();
        }

        return "Precise listener on " + m_server.getName();
    }

    private boolean checkListener (boolean isCollector)
        throws PssInternalException
    {
        String description = getDescription (isCollector);
        String alias = getAlias (isCollector);

        return checkListener (alias, description);
    }

    private boolean checkListener (String alias, String description)
        throws PssInternalException
    {
        CommunicationVerifier verifier = new CommunicationVerifier();
        // When the agent is down, the verifier's last error is attached to the report entry.
        if (!verifier.isAgentUp (alias))
        {
            addError (description + " is down", verifier.getLastError());
            return false;
        }

        addOk (description + " is up");
        return true;
    }

    private boolean checkStatistics (boolean isCollector)
        throws PssInternalException
    {
        String alias = getAlias (isCollector);
        String description = getDescription (isCollector);

        return checkStatistics (isCollector, alias, description);
    }

    /**
     * Sends a "check-instance" request of type "in-nrt-simple" to the alias, carrying the
     * collector flag and the translated instance id in a wrapper element. The literal report text
     * "EMPTY" counts as no data; any other text is copied into the report.
     */
    private boolean checkStatistics (boolean isCollector, String alias, String description)
        throws PssInternalException
    {
        Element data = new Element ("dummy");
        data.addContent (new Element ("is-collector").setText (Boolean.toString (isCollector)));
        data.addContent (new Element ("instance-id").setText (Integer.toString (m_instance.getTranslatedId())));

        Requestor requestor = new Requestor ("in-nrt-simple", alias);
        requestor.addRequest ("check-instance", data);

        requestor.sendRequests();
        Element result = requestor.getFirstResponse();

        String report = XmlUtility.getChildTextMandatory (result, "report");
        if (report.equals ("EMPTY"))
        {
            addError (description + " did not report data for the instance", null);
            return false;
        }

        addOk (description + " reported data:\n\n" + report + "\n");
        return true;
    }
}
