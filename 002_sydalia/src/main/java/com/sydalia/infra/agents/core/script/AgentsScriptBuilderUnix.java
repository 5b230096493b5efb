/*
 * Supplies the ksh text for the agents script. The post-cd section sources the alias script and
 * defines the DOAGENT function, and each agent line calls DOAGENT with a description and a full
 * command.
 */
package com.sydalia.infra.agents.core.script;

//=======================================================================
/**
 * Builds the script that start / stops all agents in Unix
 */
public class AgentsScriptBuilderUnix extends AgentsScriptBuilder
{
   protected String getStartSection()
   {
      return "#!/bin/ksh\n\n";
   }

   protected String getPostCdSection()
   {
      // DOAGENT evals the command into a per-agent log and greps it for a line of "+", optional
      // spaces, then SUCCESS. It appends that log to LOGALL and deletes it. Only grep status 1,
      // meaning no match, counts as failure. If sourcing the aliases fails, the script returns
      // that code.
      return "\n\n" + ". infra/bin/psin_set_aliases.sh\n" + "RC=$?\n" + "if [ \"$RC\" != \"0\" ]; then\n" + "\treturn $RC\n" + "fi\n\n\n" + "LOGALL=logs/infra.agents.out\n\n" + "function DOAGENT\n" + "{\n" + "\tAGENT=$1\n"
         + "\tCMD=$2\n\n" + "\tLOG=logs/infra.agents.current.out\n\n" + "\techo \"handling $AGENT\"\n" + "\techo \"===>handling $AGENT (  $CMD  )\" > $LOG\n"
         + "\teval $CMD  >>$LOG 2>&1\n\n" + "\tgrep \"^+ *SUCCESS\" $LOG > /dev/null \n" + "\tRC=$?\n" + "\tcat $LOG>>$LOGALL\n"
         + "\tif [ $RC -eq 1 ] ; then\n" + "\t\techo \"===>$AGENT failed, see $LOGALL for errors\"\n" + "\t\techo \"===>$AGENT failed\" >> $LOGALL\n" + "\telse\n"
         + "\t\techo \"===>$AGENT ok\" >> $LOGALL\n" + "\tfi\n\n" + "\trm $LOG\n" + "}\n\n\n";
   }

   protected String getPostSentry(String installationType)
   {
      // The operation gets "ing" appended, so "start" logs "starting agents".
      return new StringBuffer().append("echo \"===============================\" >>$LOGALL\n").append("echo \"").append(installationType).append("ing agents\" >>$LOGALL\n").append("echo `date` >>$LOGALL\n").append(
         "echo \"===============================\" >>$LOGALL\n").toString();
   }

   protected String getRemoveSentrySection()
   {
      return "rm -f ./infra/sentry/agents/* >>$LOGALL 2>&1\n";
   }

   protected String getEndSection()
   {
      return "echo \"===============================\" >>$LOGALL \n" + "echo \"done\" >>$LOGALL \n" + "echo `date` >>$LOGALL \n"
         + "echo \"===============================\">>$LOGALL \n";
   }

   protected String getAgentCommand(String agentDescription, String agentExec, String cmd)
   {
      // The executable and its arguments are quoted together as DOAGENT's second argument, which
      // eval then splits.
      return new StringBuffer().append("DOAGENT \"").append(agentDescription).append("\" \"").append(agentExec).append(" ").append(cmd).append("\"").append("\n").toString();
   }

}
