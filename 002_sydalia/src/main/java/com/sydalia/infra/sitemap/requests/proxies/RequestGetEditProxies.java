package com.sydalia.infra.sitemap.requests.proxies;

/**
 * Get Proxies Request for the proxies that the user may edit: those with the execute permission.
 */
public class RequestGetEditProxies extends RequestGetProxies {

   /** Request type */
   public static final String REQUEST_TYPE = "get-edit-proxies";

   public RequestGetEditProxies() {
      // Narrows the base request to the proxies the user may execute.
      m_executePermission = true;
   }
}
