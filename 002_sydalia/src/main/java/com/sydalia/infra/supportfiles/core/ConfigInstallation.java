/*
 * Product-style Config keyed by a product and one of its installations. Its registry path lies
 * under the support type's custom folder prefix and is read through Data.initFromConfigProduct
 * without an instance name.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;

public class ConfigInstallation extends Config
   {
   private ProductCode m_productCode;
   private InstallationCode m_installationCode;
   
   public ConfigInstallation(Server server, ProductCode productCode, InstallationCode installationCode, Mode configurationMode, Mode realMode, SupportType supportType)
      {
      super(configurationMode, realMode, server);
      
      m_productCode = productCode;
      m_installationCode = installationCode;
      m_supportType = supportType;
      }

   /**
    * Example: prefix P, product X and installation Y give P/X/installations/Y, with the codes
    * appended in their toString form.
    */
   protected String getConfigurationPath()
      {
      return new StringBuffer(m_supportType.getCustomFolderPrefix()).append("/").append(m_productCode).append("/installations/").append(m_installationCode).toString();
      }
   
   protected boolean configTypeProduct()
      {
      return true;
      }
   }
