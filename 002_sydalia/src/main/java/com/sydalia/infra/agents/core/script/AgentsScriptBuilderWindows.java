/*
 * Supplies the cmd.exe batch text for the agents script. The post-cd section defines the :DOAGENT
 * subroutine and jumps past it to :work, where the agent lines call it with call :DOAGENT.
 */
package com.sydalia.infra.agents.core.script;

//=======================================================================
/**
 * Builds the script that start / stops all agents for windows
 */
public class AgentsScriptBuilderWindows extends AgentsScriptBuilder
{
   protected String getStartSection()
   {
      return "@echo off\n\n";
   }

   protected String getPostCdSection()
   {
      // DOAGENT takes the description and the executable, then loops over the remaining arguments
      // and strips their enclosing quotes. It wraps each one in ### markers and removes "###, ###"
      // and then ###. For example, "a,b" becomes ###"a,b"###, then ###"a,b, then a,b. The helper's
      // exit level 3 is logged as failure and any other level as ok.
      return "\n\n" +
         "set LOGALL=logs\\infra.agents.out\n" +
         "goto work\n\n" +
         ":DOAGENT\n" +
         "\tset AGENT=%1\n" +
         "\tshift\n" +
         "\tset AgentCommand=%1\n" +
         "\tshift\n\n" +
         "\tset args=\n" +
         "\t:loop\n" +
         "\tset NextArg=%1\n" +
         "\tif %NextArg%x==x goto :run\n" +
         "\tSET NextArg=###%NextArg%###\n" +
         "\tSET NextArg=%NextArg:\"###=%\n" +
         "\tSET NextArg=%NextArg:###\"=%\n" +
         "\tSET NextArg=%NextArg:###=%\n" +
         "\tset args=%args% %NextArg%\n" +
         "\tshift\n" +
         "\tgoto loop\n" +
         "\t:run\n" +
         "\tset LOG=logs\\infra.agents.current.out\n\n" +
         "\techo handling %AGENT%\n" +
         "\techo === handling %AGENT% (  %AgentCommand% %args% ) > %LOG%\n" +
         "\tcall %AgentCommand% %args%  >>%LOG% 2>&1\n\n" +
         "\tinfra\\bin\\psin_analyze.exe -grep SUCCESS %LOG% > nul 2>&1\n" +
         "\tset RC=%ErrorLevel%\n" +
         "\ttype %LOG%>>%LOGALL%\n" +
         "\tif \"%RC%\"==\"3\" goto notfound\n" +
         "\techo === %AGENT% ok >> %LOGALL%\n" +
         "\tgoto remove\n\n" +
         "\t:notfound\n" +
         "\techo === %AGENT% failed, see %LOGALL% for errors\n" +
         "\techo === %AGENT% failed >> %LOGALL%\n\n" +
         "\t:remove\n" +
         "\tdel /q /f %LOG%\n" +
         "\tgoto :eof\n\n" +
         ":work\n\n";
   }

   protected String getPostSentry(String installationType)
   {
      // Unlike the Unix version, the timestamp comes from two lines, date/t and time/t.
      return new StringBuffer().append("echo \"===============================\" >>%LOGALL%\n").append("echo \"").append(installationType).append("ing agents\" >>%LOGALL%\n").append("date/t >>%LOGALL%\n").append(
         "time/t >>%LOGALL%\n").append("echo \"===============================\" >>%LOGALL%\n").toString();
   }

   protected String getRemoveSentrySection()
   {
      // removes files from the sentry folder
      return "del /q /f infra\\sentry\\agents\\*.* >>%LOGALL% 2>&1\n";
   }

   protected String getEndSection()
   {
      return "echo \"===============================\" >>%LOGALL%\n" + "echo done >>%LOGALL%\n" + "date/t >>%LOGALL%\n" + "time/t >>%LOGALL%\n"
         + "echo \"===============================\" >>%LOGALL%\n";
   }

   protected String getAgentCommand(String agentDescription, String agentExec, String cmd)
   {
      // Only the executable is quoted; cmd follows as separate arguments, which the DOAGENT loop
      // collects into args.
      return new StringBuffer().append("call :DOAGENT \"").append(agentDescription).append("\" \"").append(agentExec).append("\" ").append(cmd).append("\n").toString();
   }

}
