/*
 * Checks whether a non-Linux server runs more installation processes than its agents allow,
 * returning a UiMessage when it does and null otherwise. check probes the processes, subtracts
 * three from the count and compares the result with getAllowedAmount. That limit multiplies the
 * registry per-agent allowance by the number of cached agents on the server and adds a per-server
 * allowance.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.os.types.OsTypeLinux;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.OsProcessesByAd;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.ui.UiMessage;

public class StuckProcesses
{
   private DbServer m_server;
   public final static String PROCESSES_PARAMETER = "processes";
   public final static int IVP_RESOURCE = 11102;

   public StuckProcesses(DbServer dbServer)
   {
      m_server = dbServer;
   }

   public UiMessage check(boolean includeProcesses) throws PssInternalException
   {
      // Linux servers are not checked and yield null.
      if (m_server.getOsType() instanceof OsTypeLinux) return null;

      OsProcessesByAd processes = new OsProcessesByAd(m_server, "ad-i3-processes-probe");
      processes.retainOnlyI3InstallationProcesses();
      AgentsLogger.getLogger().fine("processes on " + m_server.getName() + "\n" + processes.toString());

      int current = processes.size();
      current = current - 3; // three processes are not counted

      int allowed = getAllowedAmount(m_server);
      // A count equal to the limit still passes; only a count above it produces a message.
      if (current <= allowed) return null;

      UiMessage message = new UiMessage(IVP_RESOURCE, "processes amount on server is too high");
      message.setParameter("server", m_server.getName());
      message.setParameter("current", current);
      message.setParameter("allowed", allowed);

      // With includeProcesses the message gets another code and carries the full process listing
      // under PROCESSES_PARAMETER.
      if (includeProcesses)
      {
         message.setCode(17530);
         message.setParameter(PROCESSES_PARAMETER, processes.toString());
      }

      return message;
   }

   private int getAllowedAmount(DbServer dbServer) throws PssInternalException
   {
      int perAgent = QuickRegistry.getValueInt("/registry/products/infrastructure/agents/settings/processes-per-agent");
      int perServer = QuickRegistry.getValueInt("/registry/products/infrastructure/agents/settings/processes-per-server");

      Agents agents = CachedAgents.getAllAgentsWithoutTemplate().filterByServer(dbServer.getId());
      // With 4 agents on the server, 5 per agent and 10 per server, the limit is 4 * 5 + 10 = 30;
      // a probe of 34 processes counts as 31 in check, which exceeds it.
      int amount = (agents.getList().size() * perAgent) + perServer;

      return amount;
   }
}
