/*
 * Runs an IVP operation on every selected agent in parallel and renders the outcomes as one HTML
 * block. runIvp queues one AgentsIvpWorker per agent in a RunnableListRunAndCheck pool and then
 * visits the workers in pool order. For each worker, handleAgent waits for it and sorts its result
 * into one of three buffers: agents that returned messages, agents that failed, and agents that
 * passed cleanly. buildHtml stacks those buffers into a table in that order. The buffers are
 * created only inside runIvp, so the private methods rely on runIvp having reached that point
 * first.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.response.AgentResponseIvp;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.taskpools.RunnableListItem;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

import java.util.LinkedList;

public class AgentsIvp
{
   private LinkedList<AgentWithStatus> m_agents;
   private GuiApi m_guiApi;
   private UiLanguage m_language;
   /**
    * Three HTML accumulators, filled by handleAgent and addIvpMessages and read by buildHtml;
    * runIvp recreates them on each call, so an earlier run's results are not carried over.
    */
   private StringBuffer m_resultMessages;
   private StringBuffer m_resultErrors;
   private StringBuffer m_resultOk;

   public AgentsIvp(LinkedList<AgentWithStatus> selected, GuiApi guiApi, UiLanguage language)
   {
      m_agents = selected;
      m_guiApi = guiApi;
      m_language = language;
   }

   public String runIvp() throws PssInternalException
   {
      // The progress total is one more than the number of agents; with 3 agents it is 4, and the
      // loop below reports a step of 1 for each finished agent.
      GuiApiProgress.updateProgress(m_guiApi, 0, m_agents.size() + 1, "initialize agents");

      // The pool is given the registry path of the thread pool size setting, so the degree of
      // parallelism is configured outside this class.
      RunnableListRunAndCheck pool = new RunnableListRunAndCheck("/registry/products/infrastructure/agents/settings/online-threads-pool-size");
      for (AgentWithStatus agent : m_agents)
         pool.addItem(new AgentsIvpWorker(agent));
      pool.run(false, false);

      m_resultMessages = new StringBuffer();
      m_resultOk = new StringBuffer();
      m_resultErrors = new StringBuffer();
      // Results are collected in the pool's item order, not in order of completion, so the
      // progress message names the agent whose result is awaited next.
      for (RunnableListItem item : pool.getAll())
      {
         // The cast holds because only AgentsIvpWorker items were added to the pool above.
         AgentsIvpWorker worker = (AgentsIvpWorker)item;
         UiMessage waitingMessage = new UiMessage(11513, "waiting for verification");
         waitingMessage.setParameter("agent", worker.getAgent().getAgentDescription(m_language));
         GuiApiProgress.updateProgressMessage(m_guiApi, waitingMessage);
         handleAgent(worker);
         GuiApiProgress.updateProgress(m_guiApi, 1, "agent done");
      }

      // The pool is stopped only after every worker has been waited on in handleAgent.
      pool.stop();
      return buildHtml();
   }

   private String buildHtml() throws PssInternalException
   {
      StringBuffer result = new StringBuffer();

      // The note about several results is added only when more than one agent was verified; a
      // single agent gets just the result table.
      if (m_agents.size() > 1)
      {
         result.append("<span style='width: 100%; height: 20px; overflow: hidden;'>");
         result.append(new UiMessage(11191, "several results below").getText(m_language, true));
         result.append("</span>");
      }

      result.append("<span style='width: 100%; height: 600px; overflow: auto;'>");
      result.append("<TABLE width='100%' border='0' bordercolor='red' >");
      // Each section is written only if its buffer is non-empty, in a fixed order: agents with
      // messages, then failures, then clean passes; the messages section gets its own inner table.
      if (m_resultMessages.length() > 0)
      {
         result.append("<TR>");
         result.append("<TD>");

         result.append("<TABLE width='100%' border='0' bordercolor='green'>");
         result.append(m_resultMessages);
         result.append("</TABLE>");

         result.append("</TD>");
         result.append("</TR>");
      }
      if (m_resultErrors.length() > 0)
      {
         result.append("<TR>");
         result.append("<TD>");
         result.append(m_resultErrors);
         result.append("</TD>");
         result.append("</TR>");
      }
      if (m_resultOk.length() > 0)
      {
         result.append("<TR>");
         result.append("<TD>");
         result.append(m_resultOk);
         result.append("</TD>");
         result.append("</TR>");
      }
      result.append("</TABLE>");
      result.append("<span>");

      return result.toString();
   }

   private void handleAgent(AgentsIvpWorker worker) throws PssInternalException
   {
      // Blocks until this worker's doWork has finished, so the response and error read below are
      // final.
      worker.runnableWaitUntilDone(false);

      AgentResponseIvp response = worker.getResponse();
      // A non-null error covers exceptions from the agent call as well as a result error that the
      // worker rethrew as InfraException; the failure goes to the error section and is logged as a
      // warning, and the response's messages are not read.
      if (worker.runnableGetError() != null)
      {
         UiMessage message = new UiMessage(11189, "ivp failed");
         message.setParameter("agent", worker.getAgent().getAgentDescription(m_language));
         String error = PssInternalException.getError(worker.runnableGetError()).getText(m_language, true);
         message.setParameter("error", error);
         m_resultErrors.append(message.getText(m_language, true));
         AgentsLogger.getLogger().warning("1000017", worker.runnableGetError());
         return;
      }

      UiMessages ivpMessages = response.getIvpMessages();
      // An empty message list counts as a clean pass and goes to the ok section; any message sends
      // the agent to the messages section instead.
      if (ivpMessages.size() == 0)
      {
         UiMessage message = new UiMessage(11187, "ivp success");
         message.setParameter("agent", worker.getAgent().getAgentDescription(m_language));
         m_resultOk.append(message.getText(m_language, true));
         return;
      }

      addIvpMessages(worker.getAgent(), ivpMessages);
   }

   private void addIvpMessages(AgentWithStatus agent, UiMessages ivpMessages) throws PssInternalException
   {
      // Builds one block per agent: a header naming the agent, each IVP message wrapped in a
      // formatting message, and a closing message; the block is appended to the messages buffer as
      // a whole.
      UiMessage resultMessage = new UiMessage(11186, "ivp result");
      resultMessage.setParameter("agent", agent.getAgentDescription(m_language));

      StringBuffer result = new StringBuffer();
      result.append(resultMessage.getTextSafe(m_language, true));
      for (UiMessage ivpMessage : ivpMessages.getMessages())
      {
         UiMessage formattedMessage = new UiMessage(11188, "HTML formatted");
         formattedMessage.setParameter("message", ivpMessage.getText(m_language, true));
         result.append(formattedMessage.getText(m_language, true));
      }
      result.append(new UiMessage(11190, "agent end HTML").getText(m_language, true));
      m_resultMessages.append(result);
   }
}
