/*
 * Variant of the proxies rowset request that loads the proxies where the user may view any
 * resource, reusing the parent's request parsing and row building.
 */
package com.sydalia.infra.main.requests;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.main.core.ProxiesCore;
import com.sydalia.shared.util.exception.PssInternalException;

public class RequestProxiesAnyResourceView extends RequestProxiesRowSet
{
  public static final String REQUEST_TYPE_OVERRIDE = "get-proxies-rowset-any-resource";

  @Override
  public DbProxies getDbProxies(int userId) throws PssInternalException
  {
    return new ProxiesCore(userId, m_language, m_productCode).getViewAnyResourceProxies();
  }
}
