/*
 * Runs the "is-oa-detect" auto-discovery script on the OA instance server, with its installation
 * folder as input, and turns the XML result into OaDetectedInstance objects kept in m_instances.
 * getList always re-runs detection, while getDetectedInstance and getDetectedInstancesNames run it
 * only while m_instances is still null. getDetectedInstance is how EntryInsightOaJ2eeInstance gets
 * the detected J2EE instance name. When insight is off, or when the script returns nothing and
 * running it is not required, the list holds one default OaDetectedInstance.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultXml;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class EntryInsightOaRealInstance extends CollectionEntryDetectList
{
    /**
     * Null until detection produces a list. It stays null when the script returns nothing and its
     * run is required, or when the XML lacks a servers, server or instances element.
     */
    private LinkedList<OaDetectedInstance> m_instances = null;
    public static final String DEFAULT_INSTANCE_NAME_NO_INSIGHT = "Other";

    public EntryInsightOaRealInstance(SetupProcess process) throws PssInternalException
    {
        super(process);
        addScope("detected-proxy-id");
        addScope("install-insight");
        addScope("instance-server-machine-name");
    }

    protected String getRequiredField() throws PssInternalException
    {
        return "oa-real-instance-name";
    }

    protected List<String> getList() throws PssInternalException
    {
        detect();
        return getDetectedInstancesNames();
    }

    private void addDefaultInstance() throws PssInternalException
    {
        // Replaces any earlier list with a single no-argument OaDetectedInstance.
        m_instances = new LinkedList<OaDetectedInstance>();
        m_instances.add(new OaDetectedInstance());
    }

    protected void detect() throws PssInternalException
    {
        // should run oa detection utility

        if (!getParameters().getParameterValueAsBoolean("install-insight", true))
        {
            // list will have the default instance only
            addDefaultInstance();
            return;
        }

        SetupProcessTierOa process = (SetupProcessTierOa)getSetupProcess();

        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        // The installation folder is passed as one input line, with automatic input turned off.
        input.addLineWithoutValue(process.getInstanceDbServer().getInstallationFolder());

        ScriptAutoDiscovery script = new ScriptAutoDiscovery(process, "is-oa-detect", input, process.getInstanceDbServer());
        script.setOptionalDetection(true);
        script.setExpectedTimeSeconds(0);
        script.invoke();

        if (script.getScriptResults().size() == 0)
        {
            // no results
            if (!script.isRunScriptRequired())
            {
                // script run not required, fill default instance
                addDefaultInstance();
            }
            return;
        }

        // only the first result is used
        ScriptResultXml result = (ScriptResultXml)script.getScriptResults().getFirst();

        // The first result must be a ScriptResultXml for the cast above; its XML is parsed into
        // m_instances.
        analyzeResult(result.getXmlResult());
    }

    /**
     * Only the first server element is read, and a missing servers, server or instances element
     * returns with m_instances unchanged. Each child of instances becomes one OaDetectedInstance
     * whatever its tag, so two children give two entries and enable the choice. An empty instances
     * element leaves an empty, non-null list.
     */
    private void analyzeResult(Element xml) throws PssInternalException
    {
        Element servers = xml.getChild("servers");
        if (servers == null)
        {
            return;
        }
        Element server = servers.getChild("server");
        if (server == null)
        {
            return;
        }

        Element instances = server.getChild("instances");
        if (instances == null)
        {
            return;
        }

        m_instances = new LinkedList<OaDetectedInstance>();
        for (Object instance : instances.getChildren())
        {
            Element instanceXml = (Element)instance;
            OaDetectedInstance detectedInstance = new OaDetectedInstance(instanceXml);
            m_instances.add(detectedInstance);
        }
    }

    /**
     * Exact, case-sensitive match on getName; returns null when detection found nothing or no name
     * matches.
     */
    public OaDetectedInstance getDetectedInstance(String name) throws PssInternalException
    {
        if (m_instances == null)
        {
            detect();
        }

        if (m_instances == null)
        {
            return null;
        }

        for (OaDetectedInstance instance : m_instances)
        {
            if (instance.getName().equals(name))
            {
                return instance;
            }
        }

        return null;
    }

    public LinkedList<String> getDetectedInstancesNames() throws PssInternalException
    {
        if (m_instances == null)
        {
            detect();
        }

        // A fresh list is returned, and it is empty rather than null when detection produced
        // nothing.
        LinkedList<String> list = new LinkedList<String>();

        if (m_instances != null)
        {
            for (OaDetectedInstance instance : m_instances)
            {
                list.add(instance.getName());
            }
        }

        return list;
    }

    protected void handleDefaults() throws PssInternalException
    {
        // Always the fixed "Other" name, whatever detection found.
        getDefaults().setDefaultValue(getRequiredField(), DEFAULT_INSTANCE_NAME_NO_INSIGHT);
    }

    // enabled only when there is a choice between instances
    protected boolean isEnabled() throws PssInternalException
    {
        // Reads m_instances without running detection, so it returns false before any detection
        // has run. A single detected instance also leaves nothing to choose.
        if (m_instances == null || m_instances.size() < 2)
        {
            return false;
        }

        return super.isEnabled();
    }
}
