/*
 * Abstract base for support configurations. A subclass supplies a registry sub-path and says
 * whether it is product-style, and getRequiredData reads the tree under the support registry root
 * and hands it to one of Data's three init methods. The modes, server and optional instance name
 * captured here are passed through unchanged, and subclasses fill m_supportType and m_instanceName
 * as they need.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import org.jdom.Element;

public abstract class Config
   {
   protected Mode m_configurationMode;
   protected Mode m_realMode;
   protected SupportType m_supportType;
   protected Server m_server;
   protected String m_instanceName = null;
   private Data m_data = null;

   public Config(Mode configurationMode, Mode realMode, Server server)
      {
      m_configurationMode = configurationMode;
      m_realMode = realMode;
      m_server = server;
      }
   
   /**
    * Re-reads the registry on every call; it returns null when the registry has no tree at the
    * path and no earlier call built data, so callers must handle null.
    */
   public Data getRequiredData() throws PssInternalException
      {
      loadFromRegistry();
      
      return m_data;
      }   
   
   protected abstract String getConfigurationPath();
   protected abstract boolean configTypeProduct();

   private void loadFromRegistry() throws PssInternalException
      {
      // Example: ConfigLogs yields /registry/products/infrastructure/support/logs.
      String path = new StringBuffer("/registry/products/infrastructure/support/").append(getConfigurationPath()).toString();
      
      Element result = QuickRegistry.getTree(path, false);
      
      if (result == null)
         { // no configuration in the registry - data stays empty
         return;
         }
         
      m_data = new Data();

      // Product-style configs take precedence; otherwise only the exact paths logs and filters are
      // recognised, and any other path throws after m_data has already been replaced by an empty
      // Data.
      if (configTypeProduct() == true)
         m_data.initFromConfigProduct(result, m_configurationMode, m_realMode, m_server, m_instanceName);
      else if ("logs".equals(getConfigurationPath()))
         m_data.initFromConfigLogs(result, m_configurationMode, m_server);
      else if ("filters".equals(getConfigurationPath()))
         m_data.initFromConfigFilters(result, m_configurationMode, m_server);
      else
         throw new InfraException(null, new StringBuffer("invalid support configuration type (").append(getConfigurationPath()).append(")").toString());
      }   
   }
