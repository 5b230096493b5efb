/*
 * Runs one agent operation, chosen by command name, on a list of agents through a thread pool,
 * with an AgentController task per agent. Agents are split into infrastructure and other products,
 * and with startStop the two groups run one after the other, infrastructure first except on stop;
 * otherwise they run as a single group. Before each group, server status is checked through a
 * NonInfraAgentsServersDown object that every controller also receives. The calling thread waits
 * on a monitor until all controllers of the group have finished, and replies are added only when a
 * response element was given.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.operation.AgentOperation;
import com.sydalia.infra.agents.core.operation.FactoryAgentOperation;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * Runs one operation on several agents at once, an AgentController a thread each, and gathers
 * their replies. Agents on servers that are down get an unknown status without being asked.
 */
public class AgentsController
{
   /**
    * Registry path prefix; a setting name is appended to it to read a value.
    */
   public static final String SETTINGS = "/registry/products/infrastructure/agents/settings/";

   /**
    * Null with the background constructor: each AgentController then gets a null request, and a
    * null response skips the replies.
    */
   private Element m_request;
   private Element m_response;
   private LinkedList<AgentWithStatus> m_agents;
   /**
    * Null with the background constructor, then passed as is to the server status check.
    */
   private GuiApiProgress m_guiApi;
   private String m_command;
   private boolean m_startStop;

   /**
    * A control request of the GUI: the operation is the request's command, the replies go to
    * the response.
    */
   public AgentsController(Element request, Element response, LinkedList<AgentWithStatus> agents, GuiApiProgress guiApi, boolean startStop)
   {
      m_request = request;
      m_response = response;
      m_agents = agents;
      m_guiApi = guiApi;
      // The operation name is the text of the request's command child.
      m_command = request.getChildText("command");
      m_startStop = startStop;
   }

   /**
    * A background task: the replies only update the agents' status and IVP.
    */
   public AgentsController(LinkedList<AgentWithStatus> agents, String command, boolean startStop)
   {
      m_agents = agents;
      m_command = command;
      m_startStop = startStop;
   }

   /**
    * @param poolSizeSetting the agents' setting that holds the number of threads
    */
   public static TaskPool createTaskPool(String poolSizeSetting) throws PssInternalException
   {
      // The size comes from the registry setting named by the argument, and the pool is named
      // after it.
      int size = QuickRegistry.getValueInt(SETTINGS + poolSizeSetting);
      TaskPool pool = new TaskPool(new TaskPoolSettings("agents-" + poolSizeSetting, 1, size, size));
      // The pool is started here, so the caller must stop it, as handleAgents does in its finally
      // block.
      pool.start();
      return pool;
   }

   /**
    * With startStop the infrastructure's agents are handled first (last on a stop), each group
    * after the other; otherwise all at once.
    */
   public void handleAgents() throws PssInternalException
   {
      // A single operation object is produced and shared by all controllers.
      AgentOperation operation = new FactoryAgentOperation().produce(m_command);

      LinkedList<AgentsGroupItem> infra = new LinkedList<AgentsGroupItem>();
      LinkedList<AgentsGroupItem> others = new LinkedList<AgentsGroupItem>();
      for (AgentWithStatus agent : m_agents)
      {
         if (agent.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE))
            infra.add(new AgentsGroupItem(agent));
         else
            others.add(new AgentsGroupItem(agent));
      }
      LinkedList<LinkedList<AgentsGroupItem>> groups = new LinkedList<LinkedList<AgentsGroupItem>>();
      // Example: with infrastructure agent A and other agent B, startStop and command stop give
      // [B] then [A]; any other command gives [A] then [B]; without startStop there is one group
      // [A, B]. The stop check ignores case.
      if (!m_startStop)
      {
         LinkedList<AgentsGroupItem> all = new LinkedList<AgentsGroupItem>(infra);
         all.addAll(others);
         groups.add(all);
      }
      else if (m_command.equalsIgnoreCase("stop"))
      {
         groups.add(others);
         groups.add(infra);
      }
      else
      {
         groups.add(infra);
         groups.add(others);
      }

      // A single object for all groups, so a later group's check comes after the earlier groups
      // have run.
      NonInfraAgentsServersDown serversDown = new NonInfraAgentsServersDown(m_agents, m_command);
      LinkedList<AgentController> controllers = new LinkedList<AgentController>();
      // A single pool serves every group, and the finally block stops it even when a group fails.
      TaskPool pool = createTaskPool("online-threads-pool-size");
      try
      {
         for (LinkedList<AgentsGroupItem> group : groups)
         {
            // An empty group is skipped, with no server check and no wait.
            if (group.isEmpty())
               continue;
            // Server status is checked before the group's tasks are queued.
            serversDown.checkServersStatus(m_guiApi, group);
            controllers.addAll(runGroup(pool, group, operation, serversDown));
         }
      }
      finally
      {
         pool.stop(0L);
      }

      if (m_response == null)
         return;
      // Replies are added in group order, and within a group in list order.
      for (AgentController controller : controllers)
         controller.addResponse(m_response);
   }

   private LinkedList<AgentController> runGroup(TaskPool pool, LinkedList<AgentsGroupItem> group, AgentOperation operation,
      NonInfraAgentsServersDown serversDown) throws PssInternalException
   {
      // The controllers are created and queued while this thread holds the monitor, which wait
      // releases; after each wakeup or one-second timeout the loop checks again whether all of
      // them are finished.
      Object notification = new Object();
      LinkedList<AgentController> controllers = new LinkedList<AgentController>();
      synchronized (notification)
      {
         for (AgentsGroupItem item : group)
         {
            AgentController controller = new AgentController(item.getAgent(), operation, notification, m_request, serversDown);
            controllers.add(controller);
            pool.addTask(controller);
         }
         while (!isFinished(controllers))
         {
            try
            {
               notification.wait(1000);
            }
            catch (InterruptedException e)
            {
               // An interruption ends the wait with an InfraException, and the caller's finally
               // block still stops the pool.
               throw new InfraException(e, "interrupted while waiting for the agents");
            }
         }
      }
      return controllers;
   }

   /**
    * True for an empty list.
    */
   private static boolean isFinished(LinkedList<AgentController> controllers)
   {
      for (AgentController controller : controllers)
         if (!controller.isFinished())
            return false;
      return true;
   }
}
