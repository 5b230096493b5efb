/*
 * Retries informer requests whose earlier failures were recorded as failure indications in the
 * database. run first checks that the database is ready and that this is the main server and the
 * main JVM. getFailures then reads up to a registry-configured number of indication rows and
 * rebuilds each one as a FailureAgent wrapping an InformerAgentTask. rerunFailures walks that
 * list. Each row whose wait time has passed is queued on the informer task pool and stamped with a
 * new rerun time, or is deleted when its parameters are not found. m_failuresAgents carries the
 * list between the two steps, so getFailures must run first.
 */
package com.sydalia.infra.informer.core;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.informer.InformerLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jdom.output.XMLOutputter;

public class FailuresRerunTask implements Runnable
{
 /**
  * Millisecond spans of one hour and one day, used by calculateTimeToRun.
  */
 private static final long HOUR = 3600000L;
 private static final long DAY = 86400000L;
 /**
  * Replaced with a fresh list by getFailures on each run, then consumed by rerunFailures in the
  * same call.
  */
 private ArrayList<FailureAgent> m_failuresAgents;

 public void run()
 {
  try
  {
   if (!isRequired())
    return;

   // Marks this thread as main before the DB reads.
   MainThread.setMainThread(true);
   getFailures();
   rerunFailures();
  }
  catch(Exception e)
  {
   // Exceptions are logged as a warning and not rethrown. A failure on any one indication ends the
   // rest of the pass.
   InformerLogger.getLogger().warning("1001926",
                                      "Unable to run the informer failures task.",
                                      null,
                                      e);
  }
 }

 /**
  * The checks run in order (database manager ready, main server, main JVM) and stop at the first
  * false.
  */
 private boolean isRequired() throws PssInternalException
 {
  if (!PmdbManager.getInstance().isReady())
   return false;

  if (!MainInformation.isMainServer())
   return false;

  if (!MainThread.isMainJvm())
   return false;

  return true;
 }

 private void getFailures() throws PssInternalException
 {
  // Limits the rows read per pass. The decrement comes after the add, so a value of 0 or less
  // still reads one row. With 0, one row is added, --count gives -1 and the loop breaks. With 3,
  // at most three rows are read.
  int count = QuickRegistry.getValueInt("/registry/products/infrastructure/informer/settings/max-failures-rerun");

  I3DbResultSetQuery failuresIndications = FailuresDbAccess.runDbResultSetQuery("getFailuresIndications");
  try
  {
   m_failuresAgents = new ArrayList<FailureAgent>();
   HashMap<String, String> row;
   while (true)
   {
    // A null row means there are no more indications. Returning here still frees the result set in
    // the finally block.
    if ((row = failuresIndications.getNext()) == null)
     return;

    m_failuresAgents.add(getFailureAgent(row));
    if (--count <= 0)
     break;
   } 
  }
  finally
  {
   failuresIndications.free();
  }
 }

 private void rerunFailures() throws PssInternalException
 {
  for (FailureAgent failureAgent: m_failuresAgents)
  {
   // Indications whose wait time has not passed are skipped and stay in the database for a later
   // pass.
   if (!timeToRun(failureAgent))
    continue;

   // Found agents are queued on the shared task pool rather than run here. Their rerun time is
   // stamped right after queuing, before the task has run. Agents not found have their indication
   // deleted.
   if (isAgentFound(failureAgent))
   {
    InformerTaskPool.getInstance().getTaskPool().addTask(failureAgent.getInformerAgentTask());
    updateLastRerunTime(failureAgent);
   }
   else
    deleteFailure(failureAgent);
  }
 }

 /**
  * Parses FREE_PARAMETERS as XML and builds source and destination properties from the SRC_ and
  * DST_ columns. The task is created with errors suppressed, a 60000 ms timeout and failure
  * recording on, so a repeat failure is logged rather than thrown.
  */
 private FailureAgent getFailureAgent(HashMap<String, String> row) throws PssInternalException
 {
  XmlBuilder freeParametersXml = XmlBuilder.loadString(row.get("FREE_PARAMETERS"));
  // A row without a proxy id loads the first proxy, which may not run on a thread marked as the
  // main's: the indication is cleared for it, then restored (on a failure too)
  boolean isMain = MainThread.isMainThread();
  AgentProperties sourceAgentProperties;
  AgentProperties destinationAgentProperties;
  try
  {
   MainThread.setMainThread(false);
   sourceAgentProperties = getSourceAgentProperties(row);
   destinationAgentProperties = getDestinationAgentProperties(row);
  }
  finally
  {
   MainThread.setMainThread(isMain);
  }
  InformerAgentTask agent = new InformerAgentTask(sourceAgentProperties,
                                                  destinationAgentProperties,
                                                  row.get("WORK_MODE"),
                                                  freeParametersXml.getRoot(),
                                                  row.get("MSG_CODE"),
                                                  true,
                                                  60000, 
                                                  true);
  // CREATE_TIME and LAST_RERUN_TIME stay strings here and are parsed later in timeToRun.
  FailureAgent failureAgent = new FailureAgent(agent, row.get("CREATE_TIME"), row.get("LAST_RERUN_TIME"));
  return failureAgent;
 }

 /**
  * The source side carries names and codes but no ids. Both sides read PROXY_ID, so a missing
  * proxy id loads the first proxy once per side.
  */
 private AgentProperties getSourceAgentProperties(HashMap<String, String> row) throws PssInternalException
 {
  AgentProperties sourceAgentProperties = new AgentProperties(null,
                                                              row.get("SRC_PRODUCT_CODE"),
                                                              row.get("SRC_INSTALLATION_CODE"),
                                                              null,
                                                              row.get("SRC_SERVER_NAME"),
                                                              null,
                                                              row.get("SRC_INSTANCE_NAME"),
                                                              row.get("SRC_TECHNOLOGY_CODE"),
                                                              null,
                                                              row.get("SRC_ENVIRONMENT_NAME"),
                                                              null,
                                                              row.get("PROXY_ID"));
  return sourceAgentProperties;
 }

 /**
  * The destination side carries ids and names but no technology codes. DST_INSTALLATION_ID later
  * goes through Integer.parseInt in InformerAgentTask.prepareRequest.
  */
 private AgentProperties getDestinationAgentProperties(HashMap<String, String> row) throws PssInternalException
 {
  AgentProperties destinationAgentProperties = new AgentProperties(row.get("DST_INSTALLATION_ID"),
                                                                   row.get("DST_PRODUCT_CODE"),
                                                                   row.get("DST_INSTALLATION_CODE"),
                                                                   row.get("DST_SERVER_ID"),
                                                                   row.get("DST_SERVER_NAME"),
                                                                   row.get("DST_INSTANCE_ID"),
                                                                   row.get("DST_INSTANCE_NAME"),
                                                                   null,
                                                                   row.get("DST_ENVIRONMENT_ID"),
                                                                   row.get("DST_ENVIRONMENT_NAME"),
                                                                   null,
                                                                   row.get("PROXY_ID"));
  return destinationAgentProperties;
 }

 private void updateLastRerunTime(FailureAgent agent) throws PssInternalException
 {
  InformerAgentTask task = agent.getInformerAgentTask();
  AgentProperties src = task.getSrcAgentProperties();
  AgentProperties dst = task.getDstAgentProperties();

  // The bind order must match the placeholders of UpdateFailureIndicationRerunDate. It starts with
  // the current time, then the source fields, where technology, server, instance and environment
  // are each bound three times. Then come the destination ids as integers, the work mode, the free
  // parameters serialized to an XML string, and the message code.
  QuickBind bind = new QuickBind(); 
  bind.addTimeCurrent();         
  bind.add(src.getProductCode());         
  bind.add(src.getInstallationCode());                
  bind.add(src.getTechnologyCode());                    
  bind.add(src.getTechnologyCode());                    
  bind.add(src.getTechnologyCode());                    
  bind.add(src.getServerName());                        
  bind.add(src.getServerName());                        
  bind.add(src.getServerName());                        
  bind.add(src.getInstanceName());                     
  bind.add(src.getInstanceName());                     
  bind.add(src.getInstanceName());                     
  bind.add(src.getEnvironmentName());                   
  bind.add(src.getEnvironmentName());                   
  bind.add(src.getEnvironmentName());                   
  bind.add(src.getProxyId());                             
  bind.add(dst.getInstallationId(), "integer");                      
  bind.add(dst.getProductCode());                  
  bind.add(dst.getInstallationCode());                
  bind.add(dst.getServerId(), "integer");                            
  bind.add(task.getWorkMode());                             
  bind.add(new XMLOutputter().outputString(task.getFreeParametersText())); 
  bind.add(task.getMsgCode());                            

  I3DbQuery.runAndCheck("UpdateFailureIndicationRerunDate",
                        "in_informer.xml",
                        bind.getVariables());
 }

 private FailuresRerunParameters getParameters(FailureAgent failureAgent) throws PssInternalException
 {
  InformerAgentTask task = failureAgent.getInformerAgentTask();
  FailuresRerunParameters failuresRerunParameters = new FailuresRerunParameters(task.getSrcAgentProperties(),
                                                                                task.getDstAgentProperties(),
                                                                                task.getWorkMode().toString(),
                                                                                task.getFreeParametersText(),
                                                                                task.getMsgCode());
  return failuresRerunParameters;
 }

 private boolean timeToRun(FailureAgent failureAgent) throws PssInternalException
 {
  boolean isTimeToRun = true;

  try
  {
   // With the registry setting off, every indication is retried on every pass and no dates are
   // parsed.
   if (!timeCalculationRequired())
    return true;

   // Now is formatted as GMT and parsed back with parseGMT, while the stored times use plain
   // parse. The three Timestamps are then compared as milliseconds.
   String gmtTime = PsDateFormat.formatGMT(System.currentTimeMillis());
   Timestamp nowTime = PsDateFormat.parseGMT(gmtTime); 
   Timestamp creationTime = PsDateFormat.parse(failureAgent.getFailureCreationTime());
   Timestamp lastRerunTime = PsDateFormat.parse(failureAgent.getLastRerunTime());

   InformerLogger.getLogger().fine(new StringBuffer().append("Now time:")
                                                     .append(nowTime.toString())
                                                     .append(" ")
                                                     .append("Creation time:")
                                                     .append(creationTime.toString())
                                                     .append(" ")
                                                     .append("Last Rerun Time time:")
                                                     .append(lastRerunTime.toString())
                                                     .toString());

   isTimeToRun = calculateTimeToRun(nowTime.getTime(), creationTime.getTime(), lastRerunTime.getTime());
  }
  catch(ParseException e)
  {
   // A bad stored date becomes an InfraException, which propagates out of rerunFailures and stops
   // the remaining indications.
   throw new InfraException(e, "Unable to calculate rerun timing");
  }

  InformerLogger.getLogger().fine(new StringBuffer().append("Time to run indication is:")
                                                    .append(isTimeToRun)
                                                    .toString());
  return isTimeToRun;
 }

 private boolean timeCalculationRequired() throws PssInternalException
 {
  // new Boolean(String) is true only for "true" in any letter case. A null or any other value
  // turns the calculation off.
  boolean calcWaitTime = new Boolean(QuickRegistry.getValue("/registry/products/infrastructure/informer/settings/calculate-rerun-wait-time")).booleanValue();
  return calcWaitTime;
 }

 /**
  * Sets how often a failure is retried from its age. Created 30 minutes ago: it runs every pass.
  * Created 5 hours ago: it runs if the last rerun was 2 hours ago, but waits if that was 30
  * minutes ago. Created 3 days ago: it runs only once the last rerun is over 24 hours old. The
  * comparisons are strict, so an age of exactly one hour or exactly one day matches no branch and
  * gives false.
  */
 private boolean calculateTimeToRun(long nowTime, long creationTime, long lastRerunTime)
 {
  if (nowTime - creationTime < HOUR)
   return true;
  else if (nowTime - creationTime > HOUR && nowTime - creationTime < DAY && nowTime - lastRerunTime > HOUR)
   return true;
  else if (nowTime - creationTime > DAY && nowTime - lastRerunTime > DAY)
   return true;
  else
   return false;
 }

 private boolean isAgentFound(FailureAgent failureAgent) throws PssInternalException
 {
  // Builds FailuresRerunParameters from the task's source, destination, mode, free parameters and
  // message code, and asks it whether the indication is found.
  return getParameters(failureAgent).isFound();
 }

 private void deleteFailure(FailureAgent failureAgent) throws PssInternalException
 {
  FailuresRerunParameters parameters = getParameters(failureAgent);
  parameters.delete();
 }
}
