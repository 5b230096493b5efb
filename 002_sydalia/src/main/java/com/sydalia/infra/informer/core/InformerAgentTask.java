/*
 * Sends one informer request to a destination agent, then records or clears a failure indication
 * depending on the result. inform builds an "informer" XML element from both AgentProperties plus
 * database lookups. sendRequest runs that element as stdin of a StandaloneScript addressed to a
 * server id, the main installation or an installation id. On a PssInternalException, the error is
 * logged and, when rerunFailures is set, an indication is inserted for FailuresRerunTask to pick
 * up. On success, any existing indication is deleted. The constructor precomputes the agent
 * display name and the FailuresRerunParameters used by both paths.
 */
package com.sydalia.infra.informer.core;

import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.informer.InformerLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.StandaloneScript;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class InformerAgentTask implements Runnable 
{
 /**
  * Child element names of the request XML built by prepareRequest.
  */
 public static final String ELEMENT_SOURCE_PRODUCT_CODE = "source-product-code";
 public static final String ELEMENT_SOURCE_INSTALLATION_CODE = "source-installation-code";
 public static final String ELEMENT_SOURCE_TECHNOLOGY_CODE = "source-technology-code";
 public static final String ELEMENT_SOURCE_INSTANCE_ID = "source-instance-id";
 public static final String ELEMENT_SOURCE_INSTANCE_NAME = "source-instance-name";
 public static final String ELEMENT_SOURCE_SERVER_NAME = "source-server-name";
 public static final String ELEMENT_SOURCE_ENVIRONMENT_NAME = "source-environment-name";
 public static final String ELEMENT_MODE = "mode";
 public static final String ELEMENT_DST_INSTALLATION_ID = "destination-installation-id";
 public static final String ELEMENT_DST_PRODUCT_CODE = "destination-product-code";
 public static final String ELEMENT_DST_INSTALLATION_CODE = "destination-installation-code";
 public static final String ELEMENT_DST_SERVER_NAME = "destination-server-name";
 public static final String ELEMENT_SOURCE_PROXY_ID = "source-proxy-id";
 private AgentProperties m_srcAgentProperties;
 private AgentProperties m_dstAgentProperties;
 private String m_mode;
 private Element m_freeParameters;
 private String m_msgCode;
 /**
  * When true, inform logs a failure and returns instead of throwing an InfraException.
  */
 private boolean m_suppressError;
 /**
  * When false, failure indications are neither inserted nor deleted.
  */
 private boolean m_rerunFailures;
 /**
  * Passed to the script as milliseconds.
  */
 private int m_timeOut;
 private String m_agentName;
 /**
  * Built once from the same fields the task sends, and used to query, insert and delete the
  * matching failure indication.
  */
 private FailuresRerunParameters m_parameters;

 public InformerAgentTask(AgentProperties srcAgentProperties,
                          AgentProperties dstAgentProperties,
                          String mode,
                          Element freeParameters,
                          String msgCode,
                          boolean suppressError,
                          int timeOut,
                          boolean rerunFailures) throws PssInternalException
 {
  m_srcAgentProperties = srcAgentProperties;
  m_dstAgentProperties = dstAgentProperties;
  m_mode = mode;
  m_freeParameters = freeParameters;
  m_msgCode = msgCode;
  m_suppressError = suppressError;
  m_timeOut = timeOut;
  m_rerunFailures = rerunFailures;
  // dstAgentProperties must be non-null, since the display name and every error message read it.
  m_agentName = ComponentInstallationType.getNiceTranslation(m_dstAgentProperties.getProductCode(),
                                                             m_dstAgentProperties.getInstallationCode(),
                                                             UiLanguage.DEFAULT);
  m_parameters = new FailuresRerunParameters(m_srcAgentProperties,
                                             m_dstAgentProperties,
                                             m_mode,
                                             m_freeParameters,
                                             m_msgCode);
 }

 public void run()
 {
  // Catching Throwable means any error is only logged, including a runtime exception such as
  // NumberFormatException from prepareRequest.
  try
  {
   inform();  
  }
  catch (Throwable e)
  {
   logError(e);
  }
 }

 public void inform() throws PssInternalException
 {
  try
  {
   Element informRequest = prepareRequest();

   InformerLogger.getLogger().fine(new StringBuffer().append("Input for ")
                                                     .append(m_msgCode)
                                                     .append("(")
                                                     .append(m_dstAgentProperties.getServerName())
                                                     .append("):\n ")
                                                     .append(new XMLOutputter().outputString(informRequest))
                                                     .toString());
   sendRequest(informRequest);
  }
  catch (PssInternalException e)
  {
   // Only a PssInternalException reaches here. The failure is recorded before deciding whether to
   // throw, so an indication is written even when the error is rethrown.
   logError(e);
   updateFailure();

   if (!m_suppressError)
   {
    String errorMsg = getErrorMessage();
    throw new InfraException(e,errorMsg);
   }

   // Returning skips deleteFailure, so any existing indication stays in place.
   return;
  }

  // Reached only when sendRequest returned without an exception.
  deleteFailure();
 }

 private String getErrorMessage()
 {
  String errorMsg =  new StringBuffer().append("The inform request for the ")
                                       .append(m_agentName)
                                       .append(" running on ")
                                       .append(m_dstAgentProperties.getServerName())
                                       .append(" was failed.")
                                       .toString();
  return errorMsg;
 }

 private void logError(Throwable e)
 {
  InformerLogger.getLogger().warning("1001922",
                                     getErrorMessage(),
                                     new String[]{m_agentName, m_dstAgentProperties.getServerName()},
                                     e);
 }

 private void sendRequest(Element informRequest) throws PssInternalException 
 {
  String aliasType = "";
  String alias = "";

  // When MessageParms has no class name, the script runs on a server addressed by the destination
  // server's database id, e.g. "/server_id/17". Otherwise it goes to "/main" for the main
  // installation code, or to "/install_id/" followed by the destination installation id.
  if (getIsRunOnServer())
  {
   // Repeats the proxy and server lookups of prepareRequest, using the same proxy id and server
   // name.
   DbProxy dbProxy = DbProxy.loadById(m_dstAgentProperties.getProxyId(), true);
   DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, m_dstAgentProperties.getServerName(), false, true);

   aliasType = "/server_id/";
   alias = String.valueOf(dbServer.getId()); 
  }
  else
  {
   if (m_dstAgentProperties.getInstallationCode().equals(RegisteredProductInfrastructure.INSTALLATION_MAIN.getCode()))
   {
    aliasType = "/main";
    alias = "";
   }
   else
   {
    aliasType = "/install_id/";
    alias = m_dstAgentProperties.getInstallationId();
   }
  }

  InformerLogger.getLogger().fine(new StringBuffer().append("Sending ")
                                                    .append(m_msgCode)
                                                    .append(" request to: ")
                                                    .append(aliasType)
                                                    .append(alias)
                                                    .toString());

  ScriptInput input = new ScriptInput();

  // Automatic input is off, and the serialized request is the only stdin line. setStdinIsXml below
  // marks that line as XML.
  input.setAutoInput(false);
  input.addLineWithoutValue(new XMLOutputter().outputString(informRequest));

  StandaloneScript script = new StandaloneScript(null, 
                                                 m_msgCode,
                                                 input, 
                                                 new StringBuffer().append(aliasType)
                                                                   .append(alias)
                                                                   .toString(),
                                                 getIsRunOnServer());
  
  // FailuresRerunTask passes 60000 here, which is one minute.
  script.setTimeoutMilliseconds(m_timeOut);
  script.setStdinIsXml(true);
 
  script.invoke();
 }

 /**
  * Children are added in this order: i3-root, source product and installation codes, source
  * instance id and name, server name, technology, environment and mode. Then come the destination
  * installation id, product code, installation code and server name, then the free parameters
  * element, and last the source proxy id.
  */
 private Element prepareRequest() throws PssInternalException
 {
  String rootFolder = "";
  Element request = new Element("informer");

  // The root folder comes from the destination's server, found by its proxy id and server name.
  DbProxy dbProxy = DbProxy.loadById(m_dstAgentProperties.getProxyId(), true);
  DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, m_dstAgentProperties.getServerName(), false, true);
  rootFolder = dbServer.getInstallationFolder();

  request.addContent(new Element("i3-root").setText(rootFolder));
  request.addContent(new Element(ELEMENT_SOURCE_PRODUCT_CODE).setText(m_srcAgentProperties.getProductCode()));                                               
  request.addContent(new Element(ELEMENT_SOURCE_INSTALLATION_CODE).setText(m_srcAgentProperties.getInstallationCode()));
                                                                                                                      
  DbInstance dbInstance = null;
                                                                                                                                                                                   
  // The instance is looked up only when there is a source technology code. It is searched on the
  // destination server by source instance name, and when none is found source-instance-id is sent
  // empty.
  if (!new EnhancedString(m_srcAgentProperties.getTechnologyCode()).isEmptyOrNull())
  {
   TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(m_srcAgentProperties.getTechnologyCode());
   dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, technologyCode, m_srcAgentProperties.getInstanceName(), false, false);
                                                                   
  }

  String instanceId = "";
                                                     
  if (dbInstance != null)
   instanceId = String.valueOf(dbInstance.getTranslatedId());

  request.addContent(new Element(ELEMENT_SOURCE_INSTANCE_ID).setText(instanceId));                           
  request.addContent(new Element(ELEMENT_SOURCE_INSTANCE_NAME).setText(m_srcAgentProperties.getInstanceName()));                                                                                                                  
  request.addContent(new Element(ELEMENT_SOURCE_SERVER_NAME).setText(m_srcAgentProperties.getServerName()));
  request.addContent(new Element(ELEMENT_SOURCE_TECHNOLOGY_CODE).setText(m_srcAgentProperties.getTechnologyCode()));
  request.addContent(new Element(ELEMENT_SOURCE_ENVIRONMENT_NAME).setText(m_srcAgentProperties.getEnvironmentName()));
  request.addContent(new Element(ELEMENT_MODE).setText(m_mode));

  // The destination installation id must be a numeric string. Otherwise Integer.parseInt throws
  // NumberFormatException, which is not a PssInternalException, so inform records no indication
  // for it. The translated id is sent rather than the stored one.
  DbInstallation dbInstallation = DbInstallation.loadById(Integer.parseInt(m_dstAgentProperties.getInstallationId()), true);
  String installationId = String.valueOf(dbInstallation.getTranslatedId());

  request.addContent(new Element(ELEMENT_DST_INSTALLATION_ID).setText(installationId));
  request.addContent(new Element(ELEMENT_DST_PRODUCT_CODE).setText(m_dstAgentProperties.getProductCode()));
  request.addContent(new Element(ELEMENT_DST_INSTALLATION_CODE).setText(m_dstAgentProperties.getInstallationCode()));
  request.addContent(new Element(ELEMENT_DST_SERVER_NAME).setText(m_dstAgentProperties.getServerName()));
  request.addContent(m_freeParameters);
  request.addContent(new Element(ELEMENT_SOURCE_PROXY_ID).setText(String.valueOf(m_srcAgentProperties.getProxyId())));
  return request;
 }

 private void updateFailure() throws PssInternalException
 {
  try
  {
   // An indication is inserted only when rerunning is on and no matching one exists, so repeated
   // failures of one request keep a single row.
   if (m_rerunFailures && !isFailureIndicationExists())
    I3DbQuery.runAndCheck("InsertFailureIndication",
                          "in_informer.xml",
                          m_parameters.getParameters(true));
  }
  catch(PssInternalException e)
  {
   // Database errors here are logged and swallowed, so the original inform failure still decides
   // whether inform throws.
   InformerLogger.getLogger().warning("1001927",
                                      "Unable to add failure indication to the Infra DB.",
                                      null,
                                      e);
  }
 }

 private void deleteFailure() throws PssInternalException
 {
  try
  {
   // Existence is checked first, so a success with no earlier failure runs no delete.
   if (m_rerunFailures && isFailureIndicationExists())
    m_parameters.delete();
  }
  catch(PssInternalException e)
  {
   InformerLogger.getLogger().warning("1001928",
                                      "Unable to delete failure indication from the Infra DB.",
                                      null,
                                      e);
  }
 }

 private boolean isFailureIndicationExists() throws PssInternalException
 {
  Element response = I3DbQuery.runAndCheck("IsFailureIndicationExists",
                                           "in_informer.xml",
                                           m_parameters.getParameters(false));

  // A value of "0" means no indication exists, and any other value counts as existing.
  String isExists = I3DbQuery.getRowColumn(response, "IS_EXISTS");

  if (isExists.equals("0"))
   return false;

  return true;
 }

 private boolean getIsRunOnServer() throws PssInternalException
 {
  // A null class name in the message parameters for m_msgCode marks a server-run message. Both the
  // address choice and the StandaloneScript use this flag.
  MessageParms params = new MessageParms(m_msgCode); 

  if (params.getClassName() == null)
   return true;

  return false;
 }

 public AgentProperties getDstAgentProperties()
 {
  return m_dstAgentProperties;
 }

 public AgentProperties getSrcAgentProperties()
 {
  return m_srcAgentProperties;
 }

 public String getWorkMode()
 {
  return m_mode;
 }

 /**
  * Returns the Element itself. FailuresRerunTask serializes it with XMLOutputter when updating the
  * rerun time.
  */
 public Element getFreeParametersText()
 {
  return m_freeParameters;
 }

 public String getMsgCode()
 {
  return m_msgCode;
 }

 public String toString()
 {
  // Uses AgentProperties.toString for both the source and destination parts.
  return new StringBuffer().append("source ")
                           .append(m_srcAgentProperties)
                           .append(" destination ")
                           .append(m_dstAgentProperties)
                           .append(" serviceId ")
                           .append(m_msgCode)
                           .append(" mode ")
                           .append(m_mode)
                           .toString();
 }
}
