/*
 * Returns the proxies visible to a login user as a rowset. doWork reads the user id, UI language
 * and optional product code into fields. It then calls the overridable getDbProxies hook and runs
 * addAdditionalColumns on each proxy row. Subclasses rely on these fields being set before
 * getDbProxies runs.
 */
package com.sydalia.infra.main.requests;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.ProxiesCore;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;

import java.io.InputStream;

import org.jdom.Element;

public class RequestProxiesRowSet implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "get-proxies-rowset";

  private Element m_request;
  protected UiLanguage m_language;
  /**
   * Stays null when the request has no product-code child, and ProxiesCore then receives null.
   */
  protected ProductCode m_productCode = null;

  public void doWork(Element request, Element response) throws Throwable
  {
    m_request = request;
    int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
    m_language = new UiLanguage(m_request);
    String productCodeString = m_request.getChildText("product-code");
    if (productCodeString != null)
      m_productCode = RegisteredProducts.getInstance().produceProduct(productCodeString);
    DbProxies proxies = getDbProxies(userId);
    Element proxiesXML = buildProxiesElement(proxies);
    response.addContent(proxiesXML);
  }

  public DbProxies getDbProxies(int userId) throws PssInternalException
  {
    return new ProxiesCore(userId, m_language, m_productCode).getProxies();
  }

  private Element buildProxiesElement(DbProxies proxies) throws PssInternalException
  {
    Element proxiesXML = new Element("rowset");

    for (DbProxy dbProxy : proxies)
    {
      Element proxyXML = dbProxy.toXml(new XmlSyntaxRowset());
      // The proxy with id -1 is flagged as the default row.
      if (dbProxy.getId() == -1)
        proxyXML.setAttribute("default", Boolean.TRUE.toString());
      addAdditionalColumns(proxyXML, dbProxy);
      proxiesXML.addContent(proxyXML);
    }
    return proxiesXML;
  }

  /**
   * Hook with no effect here; subclasses may add columns to each proxy row before it joins the
   * rowset.
   */
  public void addAdditionalColumns(Element proxyXML, DbProxy dbProxy) throws PssInternalException
  {
  }

  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }

  /**
   * Gives subclasses the request last passed to doWork, or null before doWork has run.
   */
  protected Element getRequest()
  {
    return m_request;
  }
}
