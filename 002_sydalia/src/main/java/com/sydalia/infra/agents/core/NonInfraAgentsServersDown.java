/*
 * Finds servers hosting agents of products other than the infrastructure product that do not
 * answer, tells a GUI user about them, and afterwards supplies a fixed answer with UNKNOWN status
 * for their agents. checkServersStatus loads the down servers and sends the notification.
 * getAlternateResponse reads the resulting map, so it returns null for every agent until a check
 * has actually run.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class NonInfraAgentsServersDown
{
   private LinkedList<AgentWithStatus> m_agents = new LinkedList<AgentWithStatus>();
   private String m_command;
   private HashMap<Integer, String> m_serversDown;
   /**
    * Set only after a completed check, so later calls to checkServersStatus return at once; an
    * early return for the start command leaves it false.
    */
   private boolean m_statusChecked;

   public NonInfraAgentsServersDown(LinkedList<AgentWithStatus> agents, String command)
   {
      m_agents.addAll(agents);
      m_command = command;
      m_statusChecked = false;
   }

   public void checkServersStatus(GuiApiProgress guiApi, LinkedList<AgentsGroupItem> group) throws PssInternalException
   {
      if (m_statusChecked) return;

      // For start, the check is skipped when the group is empty or its first agent belongs to the
      // infrastructure product; every other command is checked.
      if (m_command.equals("start"))
      {
         if (group.size() == 0) return;
         if (group.getFirst().getAgent().getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) return;
      }

      loadNonInfraAgentsServersDown();
      notifyErrorForServersDown(guiApi);
      m_statusChecked = true;
   }

   private void notifyErrorForServersDown(GuiApiProgress guiApi) throws PssInternalException
   {
      // Outside GUI mode, or with no server down, nothing is shown; the exception below is built
      // only to carry the message and is passed with the request, not thrown.
      if (!GuiApiProgress.isGuiMode(guiApi)) return;
      if (m_serversDown.size() == 0) return;

      InfraException e = new InfraException(null, "servers down");
      e.setErrorNumber(11508);
      e.setParameter("servers", new EnhancedSet(m_serversDown.values()).toNiceString());

      UiButtons buttons = new UiButtons();
      buttons.add(ButtonType.OK);
      NotifyRequestMessageNotification request = new NotifyRequestMessageNotification(buttons, e.getUiMessage());
      guiApi.signalUserAction(request, e);
   }

   private void loadNonInfraAgentsServersDown() throws PssInternalException
   {
      m_serversDown = new HashMap<Integer, String>();
      for (AgentWithStatus agent : m_agents)
      {
         if (agent.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) continue;
         // Keyed by server id, so several agents on one server yield a single entry;
         // infrastructure agents are left out.
         m_serversDown.put(agent.getServer().getId(), agent.getServer().getName());
      }

      // Removing through the iterator drops responsive servers during iteration without a
      // ConcurrentModificationException; what remains are the servers whose address "/server_id/"
      // plus id is not up.
      Iterator<Integer> serversIterator = m_serversDown.keySet().iterator();
      while(serversIterator.hasNext())
      {
         int serverId = serversIterator.next();
         if (new CommunicationVerifier().isAgentUp("/server_id/" + serverId)) serversIterator.remove();
      }
   }

   public String getAlternateResponse(AgentWithStatus agent)
   {
      // Returns null unless a check loaded the map, the agent's server is in it and the agent is
      // not an infrastructure one; otherwise it returns a success line followed by a line with the
      // UNKNOWN status code, each prefixed with "+".
      if (m_serversDown == null) return null;
      if (!m_serversDown.containsKey(agent.getServer().getId())) return null;
      if (agent.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) return null;

      return "+SUCCESS\n" + "+" + AgentStatus.UNKNOWN.getCode() + "\n";
   }
}
