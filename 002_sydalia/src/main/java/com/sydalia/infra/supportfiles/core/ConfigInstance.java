/*
 * Product-style Config for one named instance of a product technology; it sets m_instanceName,
 * which Data substitutes for %instance% in file patterns.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;

public class ConfigInstance extends Config
   {
   private ProductCode m_productCode;
   private TechnologyCode m_techCode;

   public ConfigInstance(Server server, ProductCode productCode, TechnologyCode techCode, String name, Mode configurationMode, Mode realMode, SupportType supportType)
      {
      super(configurationMode, realMode, server);

      m_instanceName = name;
      m_productCode = productCode;
      m_techCode = techCode;
      m_supportType = supportType;
      }

   /**
    * The instance name is not part of the path, so all instances of one technology read the same
    * tree P/X/instances/T and differ only through the %instance% substitution.
    */
   protected String getConfigurationPath()
      {
      return new StringBuffer(m_supportType.getCustomFolderPrefix()).append("/").append(m_productCode).append("/instances/").append(m_techCode).toString();
      }

   protected boolean configTypeProduct()
      {
      return true;
      }
   }
