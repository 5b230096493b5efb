/*
 * Returns the proxies visible to a user as a rowset element with paging info. m_executePermission
 * chooses between the execute set and the view set from ProxiesCore. That set is copied into a
 * LinkedList, which EnhancedList filters, sorts and pages. buildProxiesElement then turns each
 * remaining proxy into a row. Each row carries the proxy's own fields, an IS_PRIMARY_PROXY flag,
 * and the name of its installed database server.
 */
package com.sydalia.infra.sitemap.requests.proxies;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.ProxiesCore;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.sitemap.core.ProxyFieldGetter;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Get Proxies Request.
 */
public class RequestGetProxies implements InterfaceRequestXml {

   /** Tag Name Constant */
   public static final String I3FP_SERVER_NAME = "I3FP_SERVER_NAME";

   /** Request type */
   public static final String REQUEST_TYPE = "get-proxies";

   /** Indicates if Get Execute Proxies or View proxies permission is required */
   protected boolean m_executePermission = false;

   @Override
   public InputStream getReturnedStream() throws Throwable { return null; }

   @Override
   public void doWork(Element request, Element response) throws Throwable {
      int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
      ProxiesCore proxiesCore = new ProxiesCore(userId, new UiLanguage(request), null);
      DbProxies dbProxies;
      // m_executePermission defaults to false, so the view set is used unless a subclass sets the
      // field.
      if (m_executePermission) {
         dbProxies = proxiesCore.getExecuteProxies();
      }
      else {
         dbProxies = proxiesCore.getViewProxies();
      }
      LinkedList<DbProxy> proxiesList = new LinkedList<DbProxy>();
      proxiesList.addAll(dbProxies);
      // buildProxiesElement reads proxiesList after this call, so the rows rely on EnhancedList
      // having applied the filter, sort and paging to that same list.
      Element proxiesRowsetInfo = new EnhancedList<DbProxy>(proxiesList, new ProxyFieldGetter()).handleFilterSortAndPaging(request, true, true, true);
      Element proxies = buildProxiesElement(proxiesList);
      // The paging info is appended after every proxy row, as the last child of the rowset.
      proxies.addContent(proxiesRowsetInfo);
      response.addContent(proxies);
   }

   private Element buildProxiesElement(List<DbProxy> proxies) throws PssInternalException {
      Element proxiesElement = new Element("rowset");
      String i3fpServerName = I3FP_SERVER_NAME;
      for (DbProxy proxy : proxies) {
         Element proxyElement = proxy.toXml(new XmlSyntaxRowset());
         // isPrimary returns a String flag, and only the exact value "T" triggers the relay
         // override below.
         String isPrimaryProxy = ProxiesCore.isPrimary(proxy);
         proxyElement.addContent(new Element("IS_PRIMARY_PROXY").setText(isPrimaryProxy));
         // A primary proxy's row therefore always reports both relay fields as F, whatever the
         // stored values are.
         if (isPrimaryProxy.equals("T")) {
            //there is no point in sending these field values if this proxy is primary
            proxyElement.getChild("PROXY_RELAY_TO_MAIN").setText("F");
            proxyElement.getChild("PROXY_RELAY_TO_SERVERS").setText("F");
         }
         // Each proxy needs its own server lookup through TYPE_FOCAL. The server's name goes into
         // an I3FP_SERVER_NAME child of the row.
         String serverName = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(proxy).getName();
         proxyElement.addContent(new Element(i3fpServerName).setText(serverName));
         proxiesElement.addContent(proxyElement);
      }
      return proxiesElement;
   }
}
