package com.sydalia.infra.informer.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * The failure indication of an informer task, as the queries of in_informer.xml take it: the
 * source and destination agents, the work mode, the free parameters and the message code.
 */
public class FailuresRerunParameters
{
 private AgentProperties m_src;
 private AgentProperties m_dst;
 private String m_mode;
 private Element m_freeParameters;
 private String m_msgCode;

 public FailuresRerunParameters(AgentProperties src, AgentProperties dst, String mode, Element freeParameters, String msgCode)
 {
  m_src = src;
  m_dst = dst;
  m_mode = mode;
  m_freeParameters = freeParameters;
  m_msgCode = msgCode;
 }

 /**
  * @param withTimes also the creation and rerun time of a new indication
  */
 public Parameters getParameters(boolean withTimes) throws PssInternalException
 {
  Parameters parameters = new Parameters();
  parameters.setParameter("SRC_PRODUCT_CODE", text(m_src.getProductCode()));
  parameters.setParameter("SRC_INSTALLATION_CODE", text(m_src.getInstallationCode()));
  parameters.setParameter("SRC_TECHNOLOGY_CODE", text(m_src.getTechnologyCode()));
  parameters.setParameter("SRC_SERVER_NAME", text(m_src.getServerName()));
  parameters.setParameter("SRC_INSTANCE_NAME", text(m_src.getInstanceName()));
  parameters.setParameter("SRC_ENVIRONMENT_NAME", text(m_src.getEnvironmentName()));
  // PROXY_ID is the only value not passed through text(), so it keeps its own type and is not
  // turned into an empty text.
  parameters.setParameter("PROXY_ID", m_src.getProxyId());
  parameters.setParameter("DST_INSTALLATION_ID", text(m_dst.getInstallationId()));
  parameters.setParameter("DST_PRODUCT_CODE", text(m_dst.getProductCode()));
  parameters.setParameter("DST_INSTALLATION_CODE", text(m_dst.getInstallationCode()));
  parameters.setParameter("DST_SERVER_ID", text(m_dst.getServerId()));
  parameters.setParameter("DST_SERVER_NAME", text(m_dst.getServerName()));
  parameters.setParameter("DST_INSTANCE_ID", text(m_dst.getInstanceId()));
  parameters.setParameter("DST_INSTANCE_NAME", text(m_dst.getInstanceName()));
  parameters.setParameter("DST_ENVIRONMENT_ID", text(m_dst.getEnvironmentId()));
  parameters.setParameter("DST_ENVIRONMENT_NAME", text(m_dst.getEnvironmentName()));
  parameters.setParameter("WORK_MODE", text(m_mode));
  // The free parameters go to the query as the element's XML text, in XMLOutputter's default
  // format.
  parameters.setParameter("FREE_PARAMETERS", new XMLOutputter().outputString(m_freeParameters));
  parameters.setParameter("MSG_CODE", text(m_msgCode));
  if (withTimes)
  {
   // The clock is read once, so a new indication's creation time and last rerun time are equal.
   long now = System.currentTimeMillis();
   parameters.setParameter("CREATE_TIME", now);
   parameters.setParameter("LAST_RERUN_TIME", now);
  }
  return parameters;
 }

 /** An empty text for a value that an agent does not have (the destination's instance, say). */
 private static String text(String value)
 {
  return value == null ? "" : value;
 }

 /**
  * @return true while the destination agent's installation is still there
  */
 public boolean isFound() throws PssInternalException
 {
  // A destination without an installation id counts as gone, with no DB lookup. An id that is not
  // a number makes parseInt throw NumberFormatException.
  if (m_dst.getInstallationId() == null)
   return false;
  return DbInstallation.loadById(Integer.parseInt(m_dst.getInstallationId()), false) != null;
 }

 public void delete() throws PssInternalException
 {
  // No CREATE_TIME or LAST_RERUN_TIME is passed. The delete query gets only the agents, mode, free
  // parameters and message code.
  I3DbQuery.runAndCheck("DeleteFailureIndication", FailuresDbAccess.QUERIES_FILE, getParameters(false));
 }
}
