/*
 * Gathers the support data of a server by loading the server's installations from the database and
 * asking one ConfigInstallation per installation for its data, which is appended into a single
 * Data in load order. The server, both modes and the support type are fixed at construction and
 * passed unchanged to every ConfigInstallation.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The support data of every installation on a server, each read through its ConfigInstallation.
 */
public class Installations
   {
   private Server m_server;
   private Mode m_configurationMode;
   private Mode m_realMode;
   private SupportType m_supportType;

   public Installations(Server server, Mode configurationMode, Mode realMode, SupportType supportType)
      {
      m_server = server;
      m_configurationMode = configurationMode;
      m_realMode = realMode;
      m_supportType = supportType;
      }

   public Data getRequiredData() throws PssInternalException
      {
      // With no installations the result is an empty Data.
      Data data = new Data();
      for (DbInstallation installation : DbInstallations.loadByServer(m_server.getDbServer(), false))
         {
         ConfigInstallation config = new ConfigInstallation(m_server, installation.getProduct().getProductCode(), installation.getType().getInstallationCode(), m_configurationMode, m_realMode, m_supportType);
         data.append(config.getRequiredData());
         }
      return data;
      }
   }
