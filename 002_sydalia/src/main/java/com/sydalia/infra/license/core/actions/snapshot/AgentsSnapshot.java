package com.sydalia.infra.license.core.actions.snapshot;

import com.sydalia.infra.license.core.AgentLicense;
import com.sydalia.infra.license.core.Licenses;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;

/**
 * The licensing state of every agent that requires a license, as the Infra DB holds it now.
 */
public class AgentsSnapshot
{
    private Licenses m_licenses = new Licenses();

    /**
     * Only built through getAgentsSnapshot, so a snapshot always holds loaded licenses.
     */
    private AgentsSnapshot()
    {
    }

    public static AgentsSnapshot getAgentsSnapshot() throws PssInternalException
    {
        AgentsSnapshot snapshot = new AgentsSnapshot();
        snapshot.m_licenses.loadAll();
        return snapshot;
    }

    /**
     * Writes a rowset with a row per agent license.
     */
    public void listAgentsSnapshot(PrintStream out)
    {
        // Lists the state as loaded when the snapshot was taken, not the database at listing time.
        out.println("<rowset>");
        for (AgentLicense license : m_licenses.getList())
            license.listLicense(out);
        out.println("</rowset>");
    }
}
