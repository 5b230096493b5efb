/*
 * Shared base for filters keyed by a product code and an optional installation code. init reads
 * the mandatory product-code attribute and the optional installation-code attribute and turns them
 * into code objects through RegisteredProducts. Subclasses use the getters to choose servers,
 * toXml(type) to write the same two attributes under their own element name, and toString(suffix)
 * to build their description.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public abstract class UpdateFilterProductAndInstallation extends UpdateFilter
{
  public static final String INSTALLATION_CODE = "installation-code";
  public static final String PRODUCT_CODE = "product-code";

  private ProductCode m_productCode;
  private InstallationCode m_installationCode;
  
  public UpdateFilterProductAndInstallation(ProductCode i_productCode,InstallationCode i_installationCode)
  {
    m_productCode = i_productCode;
    m_installationCode = i_installationCode;
  }
  
  public UpdateFilterProductAndInstallation()
  {
  }
  
  public void init(UpdateId updateId,Element filter) throws PssInternalException
  {
    super.init(updateId, filter);

    RegisteredProducts products = RegisteredProducts.getInstance();
    
    // A missing product-code attribute throws InfraException here, so every filter built by init
    // has a product code. The installation code stays null when its attribute is absent.
    String productCodeString = this.getFilterElementData(filter, PRODUCT_CODE, true);
    m_productCode = products.produceProduct(productCodeString);
    
    String installationCodeString = this.getFilterElementData(filter, INSTALLATION_CODE, false);
    if (installationCodeString != null)
      m_installationCode = RegisteredProducts.getInstance().produceInstallationDynamic(installationCodeString);
  }
  
  public Element toXml(String type) throws PssInternalException
  {
    Element result = new Element(type);
    result.setAttribute(PRODUCT_CODE, m_productCode.getCode());
    if (m_installationCode != null)
      result.setAttribute(INSTALLATION_CODE, m_installationCode.getCode());
    return result;
  }
  
  public ProductCode getProductCode()
  {
    return m_productCode;
  }
  
  public InstallationCode getInstallationCode()
  {
    return m_installationCode;
  }
  

  public String toString(String suffix)
  {
    if (m_productCode.equals(RegisteredProductInfrastructure.PRODUCT_CODE) && m_installationCode == null)
      return "All servers";
    
    String result = "product " + m_productCode;
    if (m_installationCode != null)
      result += " installation " + m_installationCode;
    result += suffix;
    return result;
  }
  
  
}
