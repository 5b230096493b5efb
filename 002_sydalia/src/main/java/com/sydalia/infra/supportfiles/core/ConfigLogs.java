/*
 * Config for the fixed registry path logs, which Config routes to Data.initFromConfigLogs; it sets
 * no support type or instance name.
 */
package com.sydalia.infra.supportfiles.core;

public class ConfigLogs extends Config
   {
   public ConfigLogs(Server server, Mode configurationMode, Mode realMode)
      {
      super(configurationMode, realMode, server);
      }

   protected String getConfigurationPath()
      {
      return "logs";
      }

   protected boolean configTypeProduct()
      {
      return false;
      }
   }
