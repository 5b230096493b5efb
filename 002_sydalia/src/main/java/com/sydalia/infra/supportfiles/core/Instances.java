/*
 * Gathers the support data of a server instance by instance. For each installation loaded for the
 * server, it walks the installation's instance links. For each link it asks a ConfigInstance,
 * built from the installation's product code and the instance's technology and name, for its data.
 * All results are appended into one Data, installation by installation. An instance linked to two
 * installations of the server is read once per link.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The support data of every instance that an installation on a server monitors, each read through
 * the ConfigInstance of the installation's product and the instance's technology.
 */
public class Instances
   {
   private Server m_server;
   private Mode m_configurationMode;
   private Mode m_realMode;
   private SupportType m_supportType;

   public Instances(Server server, Mode configurationMode, Mode realMode, SupportType supportType)
      {
      m_server = server;
      m_configurationMode = configurationMode;
      m_realMode = realMode;
      m_supportType = supportType;
      }

   public Data getRequiredData() throws PssInternalException
      {
      // Empty when the server has no installations or none of them has instances.
      Data data = new Data();
      for (DbInstallation installation : DbInstallations.loadByServer(m_server.getDbServer(), false))
         {
         for (DbInstanceInstallation link : installation.getInstallationInstances(false))
            {
            DbInstance instance = link.getInstance();
            ConfigInstance config = new ConfigInstance(m_server, installation.getProduct().getProductCode(), instance.getTechnologyCode(), instance.getName(), m_configurationMode, m_realMode, m_supportType);
            data.append(config.getRequiredData());
            }
         }
      return data;
      }
   }
