/*
 * Product-style Config for a whole product, read through Data.initFromConfigProduct with no
 * instance name.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.setup.core.types.ProductCode;

public class ConfigProduct extends Config
   {
   private ProductCode m_productCode;
   
   public ConfigProduct(Server server, ProductCode productCode, Mode configurationMode, Mode realMode, SupportType supportType)
      {
      super(configurationMode, realMode, server);
      
      m_productCode = productCode;
      m_supportType = supportType;
      }

   /**
    * Example: prefix P and product X give P/X, the parent of the installations and instances
    * paths.
    */
   protected String getConfigurationPath()
      {
      return new StringBuffer(m_supportType.getCustomFolderPrefix()).append("/").append(m_productCode).toString();
      }
   
   protected boolean configTypeProduct()
      {
      return true;
      }
   }
