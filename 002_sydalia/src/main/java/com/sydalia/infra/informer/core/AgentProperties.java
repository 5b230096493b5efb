/*
 * Holds the identity of one informer agent endpoint: installation, product, server, instance,
 * technology and environment as strings, plus a proxy id. Only the constructor does real work. It
 * resolves the proxy id, loading the first stored proxy from the database when none is given.
 * Every other member is a getter.
 */
package com.sydalia.infra.informer.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;

public class AgentProperties
{
 private String m_installationId;
 private String m_productCode;
 private String m_installationCode;
 private String m_serverId;
 private String m_serverName;
 private String m_instanceId;
 private String m_instanceName;
 private String m_technologyCode;
 private String m_environmentId;
 private String m_environmentName;
 private String m_destTechnologyCode;
 /**
  * Always set by the constructor, either parsed from the proxyId argument or taken from the first
  * stored proxy.
  */
 private int m_proxyId;

 public AgentProperties(String installationId, 
                        String productCode,
                        String installationCode, 
                        String serverId,
                        String serverName,
                        String instanceId, 
                        String instanceName,
                        String technologyCode,
                        String environmentId, 
                        String environmentName,
                        String destTechnologyCode,
                        String proxyId) throws PssInternalException

 {
  m_installationId = installationId; 
  m_productCode = productCode; 
  m_installationCode = installationCode;
  m_serverId = serverId; 
  m_serverName = serverName; 
  m_instanceId = instanceId; 
  m_instanceName = instanceName;
  m_technologyCode = technologyCode;; 
  m_environmentId =  environmentId;
  m_environmentName =  environmentName;
  m_destTechnologyCode =  destTechnologyCode;

  // A null proxy id means a database lookup, which must not happen on a thread marked as main, and
  // verifyNotMainThread checks this before DbProxy.loadFirst. FailuresRerunTask clears the main
  // indication around this constructor for that reason.
  if (proxyId == null)
  {
   MainThread.verifyNotMainThread();
   m_proxyId =  DbProxy.loadFirst().getId();
  }
  else
   m_proxyId =  Integer.parseInt(proxyId); 
 }

 public String getInstallationId()
 {
  return m_installationId;
 }

 public String getProductCode()
 {
  return m_productCode;
 }

 public String getInstallationCode()
 {
  return m_installationCode;
 }

 public String getServerId()
 {
  return m_serverId;
 }

 public String getServerName()
 {
  return m_serverName;
 }

 public String getInstanceId()
 {
  return m_instanceId ;
 }

 public String getInstanceName()
 {
  return m_instanceName;
 }

 public String getTechnologyCode()
 {
  return m_technologyCode;
 }

 public String getEnvironmentId()
 {
  return m_environmentId;
 }

 public String getEnvironmentName()
 {
  return m_environmentName;
 }

 public String getDestTechnologyCode()
 {
  return m_destTechnologyCode;
 }

 public int getProxyId()
 {
  return m_proxyId;
 }

 public String toString()
 {
  // Joins server name, product code and installation code with single spaces, so "srv1", "P1" and
  // "I1" give "srv1 P1 I1". A null field prints as "null".
  return new StringBuffer().append(m_serverName)
                           .append(" ")
                           .append(m_productCode)
                           .append(" ")
                           .append(m_installationCode)                       
                           .toString();
 }   
}
