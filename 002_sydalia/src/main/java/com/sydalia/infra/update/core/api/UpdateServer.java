/*
 * Exposes a database server record through the update interface, reading the wrapped DbServer on
 * every call. The OS type and flavor are reported by their package names and the OS version by its
 * string form. The path separator comes from the OS flavor rather than the OS type.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateServer;

public class UpdateServer implements InterfaceUpdateServer
{

   private DbServer m_dbServer;

   public UpdateServer(DbServer dbServer)
   {
      m_dbServer = dbServer;
   }

   public int getId() throws PssInternalException
   {
      return m_dbServer.getId();
   }

   public String getName() throws PssInternalException
   {
      return m_dbServer.getName();
   }

   public String getFullName() throws PssInternalException
   {
      return m_dbServer.getFullName();
   }

   public String getInstallationFolder() throws PssInternalException
   {
      return m_dbServer.getInstallationFolder();
   }

   public int getPort() throws PssInternalException
   {
      return m_dbServer.getPort();
   }

   public String getOsFlavor() throws PssInternalException
   {
      return m_dbServer.getOsFlavor().getPackageName();
   }

   public String getOsType() throws PssInternalException
   {
      return m_dbServer.getOsType().getPackageName();
   }

   public String getOsVersion() throws PssInternalException
   {
      return m_dbServer.getOsVersion().toString();
   }

   public String getOsHardwareModel() throws PssInternalException
   {
      return m_dbServer.getOsHardwareModel();
   }

   public int getCpus() throws PssInternalException
   {
      return m_dbServer.getCpus();
   }

   public int getBits() throws PssInternalException
   {
      return m_dbServer.getBits();
   }

   public String getPathSeparator() throws PssInternalException
   {
      return m_dbServer.getOsFlavor().getPathSeparator();
   }

}
