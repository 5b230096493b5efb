/*
 * Returns the values of one proxy column for building a filter list. doWork loads the proxies the
 * user may view and reads the column name. printFilteredList then copies the proxies into a
 * LinkedList and applies the request's filter, sort and paging through EnhancedList with
 * ProxyFieldGetter. It then writes the values of the named column to the response.
 */
package com.sydalia.infra.sitemap.requests.proxies;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.ProxiesCore;
import com.sydalia.infra.sitemap.core.ProxyFieldGetter;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Get Filter Proxies Request
 */
public class RequestGetFilterProxies implements InterfaceRequestXml {

   /** The request Type String Constant */
   public static final String REQUEST_TYPE = "get-proxies-filter-list";

   /**
    * Returns null, so the result travels only in the response element.
    */
   @Override
   public InputStream getReturnedStream() throws Exception { return null; }

   @Override
   public void doWork(Element request, Element response) throws Throwable {
      int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
      UiLanguage language = new UiLanguage(request);
      DbProxies proxies = new ProxiesCore(userId, language, null).getViewProxies();
      String columnName = XmlUtility.getChildTextMandatory(request, "column-name");
      // Passes true as removeEmpty, which printFilteredList hands on to getList.
      printFilteredList(columnName, request, response, true, proxies);
   }

   private void printFilteredList(String fieldName, Element request, Element response, boolean removeEmpty, List<DbProxy> list) throws PssInternalException {
      // A second UiLanguage is built from the same request rather than being passed in from
      // doWork.
      UiLanguage language = new UiLanguage(request);
      LinkedList<DbProxy> filteredList = new LinkedList<DbProxy>();
      // EnhancedList works on this separate copy, so the DbProxies collection returned by
      // ProxiesCore keeps its own contents and order.
      filteredList.addAll(list);
      EnhancedList<DbProxy> enhancedList = new EnhancedList<DbProxy>(filteredList, new ProxyFieldGetter());
      // The rowset element this call returns is not kept. Only its effect on the list feeds the
      // value listing.
      enhancedList.handleFilterSortAndPaging(request, true, false, false);
      response.addContent(enhancedList.getList(fieldName, language, removeEmpty));
   }

}
