/*
 * Generates the text of a script that runs the ps_control script of every agent on one server with
 * a given operation, such as "start" or "stop". getBuilder picks a subclass by the server's OS
 * flavor, and the subclass supplies all shell-specific text. buildScript joins these parts in
 * order: the header, the cd line, the post-cd section, the sentry removal (for "start" only) and
 * the post-sentry banner. Then come the agent lines, which addLine has sorted into three buffers,
 * and last the end section.
 */
package com.sydalia.infra.agents.core.script;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentPerInstance;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

//=======================================================================
/**
 * Builds the script that start / stops all agents
 */
public abstract class AgentsScriptBuilder
{
   /**
    * Agent lines for the INBA installation and the i3fp focal agent. The three buffers are only
    * appended to and never reset, and getBuilder returns a new builder on each call.
    */
   private String scriptDataInfra = "";
   private String scriptDataFocals = "";
   private String scriptDataOther = "";

   // scripts sections
   protected abstract String getStartSection();

   protected abstract String getPostCdSection();

   protected abstract String getRemoveSentrySection();

   protected abstract String getPostSentry(String operation);

   protected abstract String getEndSection();

   // script lines
   protected abstract String getAgentCommand(String agentDescription, String agentExec, String cmd);

   // helper methods
   public static AgentsScriptBuilder getBuilder(DbServer server) throws PssInternalException
   {
      // Any flavor that is not OsFlavorUnix, including an unrecognised one, gets the Windows
      // builder.
      AgentsScriptBuilder builder = null;

      OsFlavor flavor = server.getOsFlavor();
      if (flavor instanceof OsFlavorUnix)
         builder = new AgentsScriptBuilderUnix();
      else
         builder = new AgentsScriptBuilderWindows();

      return builder;
   }

   // building the content of the file
   public String buildScript(String installationType, DbServer server) throws PssInternalException
   {
      String sentry = "";
      String ret = "";

      // Only a "start" run clears the sentry folder; "stop" and any other operation leave it
      // alone.
      if (installationType.equalsIgnoreCase("start"))
         sentry = getRemoveSentrySection();

      // cd
      String cdLine = getCdCommand(server);
      // The post-cd section must follow the cd line, because its helper and log paths such as
      // logs/infra.agents.out are relative to the installation folder.
      ret += getStartSection() + cdLine + getPostCdSection() + sentry + getPostSentry(installationType);

      // add agents commands
      for (AgentWithStatus agent : Agents.loadByServer(server, false).getList())
         addLine(server, agent, installationType, cdLine);

      // add the lines to the global string: infra, focals and other agents,
      // in reverse order when stopping
      if (installationType.equalsIgnoreCase("stop"))
         ret += scriptDataOther + scriptDataFocals + scriptDataInfra;
      else
         ret += scriptDataInfra + scriptDataFocals + scriptDataOther;

      // add end section
      ret += getEndSection();

      return ret;
   }

   private String getCdCommand(DbServer server) throws RetrieverException, PssInternalException
   {
      // get the installation folder of the server:
      String home = server.getInstallationFolder();
      String cdLine = "cd ";
      String delim = "'";

      // go to the server's installation directory
      if (server.getOsFlavor() instanceof OsFlavorWindows)
      {
         // The /D switch makes cmd.exe change drive as well as folder; Windows paths are quoted
         // with double quotes, other paths with single quotes.
         cdLine = "cd /D ";
         delim = "\"";

      }
      // For example, home /opt/x on Unix gives "\ncd '/opt/x'\n".
      cdLine = "\n" + cdLine + delim + home + delim + "\n";
      return cdLine;
   }

   private void addLine(DbServer server, AgentWithStatus agent, String installationType, String cdLine) throws PssInternalException
   {
      boolean infra = false;
      boolean focal = false;

      // For example, prodFolder "abc", code XY, operation "start", instance "a,b" and separator
      // "/" give agentExec "./products/abc/bin/ps_control." plus the script extension, and cmd "-o
      // start -t XY -k \"a,b\" ".
      String separator = server.getOsFlavor().getPathSeparator();

      // now add agents commands
      String agentDescription = null;
      String agentExec = null;
      String cmd = null;

      InstallationCode iCode = agent.getInstallationCode();
      String prodFolder = agent.getProductFolder();
      agentDescription = agent.getAgentDescription(UiLanguage.DEFAULT);

      // check if this is the focal agent
      if (iCode.equals("FP"))
         focal = true;

      // the infra installation and the i3fp focal agent are grouped with the infra agents
      if (iCode.equals("INBA"))
      {
         infra = true;
         agentExec = "." + separator + "infra" + separator + "bin" + separator + "ps_control." + server.getOsFlavor().getScriptExtension();
         cmd = " -t INBA -o " + installationType;
      }
      else if (prodFolder.equals("i3fp") && iCode.equals("FP"))
      {
         infra = true;
         agentExec = "." + separator + "products" + separator + "i3fp" + separator + "bin" + separator + "ps_control." + server.getOsFlavor().getScriptExtension();
         cmd = " -t FP -o " + installationType;
      }
      else
      // general handling for agents
      {
         agentExec = "." + separator + "products" + separator + prodFolder + separator + "bin" + separator + "ps_control." + server.getOsFlavor().getScriptExtension();
         cmd = "-o " + installationType + " ";
         cmd += "-t " + iCode + " ";
         if (agent instanceof AgentPerInstance)
         {
            AgentPerInstance agtPerInst = (AgentPerInstance) agent;
            String inst = agtPerInst.getInstanceName();
            // if the instance contains a comma, we need to surround it by ""
            if (inst.contains(","))
               inst = '"' + inst + '"';

            cmd += "-k " + inst + " ";
         }
      }

      // The cd line comes before every agent command, so the relative "./infra" or "./products"
      // path resolves against the installation folder.
      String line = cdLine + getAgentCommand(agentDescription, agentExec, cmd);

      // INBA and i3fp FP lines go to infra, any other FP line goes to focals, and everything else
      // goes to other.
      if (infra)
         scriptDataInfra += line;
      else if (focal)
         scriptDataFocals += line;
      else
         scriptDataOther += line;
   }

}
