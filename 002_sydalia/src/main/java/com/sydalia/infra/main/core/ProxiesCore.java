package com.sydalia.infra.main.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.HashSet;

/**
 * The proxies that a user may see: those of the user's roles, limited to the proxies holding the
 * product when one is given.
 */
public class ProxiesCore
{
  private User m_user;
  private ProductCode m_productCode;

  /**
   * @param language the requester's language (the proxies carry no translated text)
   * @param productCode the product whose proxies are wanted, or null for all proxies
   */
  public ProxiesCore(int userId, UiLanguage language, ProductCode productCode) throws PssInternalException
  {
    m_user = User.loadById(userId);
    m_productCode = productCode;
  }

  /**
   * @return the enabled proxies of the user's roles
   */
  public DbProxies getProxies() throws PssInternalException
  {
    HashSet<DbProxy> userProxies = m_user.getProxies();
    DbProxies proxies = new DbProxies();
    for (DbProxy proxy : loadCandidates())
    {
      if (userProxies.contains(proxy))
        proxies.add(proxy);
    }
    return proxies;
  }

  /**
   * @return the proxies of the user's roles on which the user may view some resource
   */
  public DbProxies getViewAnyResourceProxies() throws PssInternalException
  {
    DbProxies proxies = new DbProxies();
    for (DbProxy proxy : getProxies())
    {
      if (m_user.hasPermissionOnAnyResourceSpecificProxy(UserPermissionsManager.MONITOR_VIEW, proxy.getId()))
        proxies.add(proxy);
    }
    return proxies;
  }

  private DbProxies loadCandidates() throws PssInternalException
  {
    if (m_productCode == null)
      return DbProxies.loadAll(true);
    return DbProxies.loadByProduct(m_productCode, false);
  }
}
