/*
 * Config for the fixed registry path filters, which Config routes to Data.initFromConfigFilters;
 * it sets no support type or instance name.
 */
package com.sydalia.infra.supportfiles.core;

public class ConfigFilters extends Config
   {
   public ConfigFilters(Server server, Mode configurationMode, Mode realMode)
      {
      super(configurationMode, realMode, server);
      }

   protected String getConfigurationPath()
      {
      return "filters";
      }
   
   protected boolean configTypeProduct()
      {
      return false;
      }
   }
