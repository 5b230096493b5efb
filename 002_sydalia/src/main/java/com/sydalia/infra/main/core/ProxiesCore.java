package com.sydalia.infra.main.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * The proxies that a user may see: those of the user's roles, limited to the proxies holding the
 * product when one is given.
 */
public class ProxiesCore
{
  private int m_userId;
  private User m_user;
  private ProductCode m_productCode;

  /**
   * For subclasses that load their own proxies; the user is loaded when first needed.
   */
  protected ProxiesCore(int userId)
  {
    // Without a product code, loadProxies loads all proxies unless a subclass overrides it.
    m_userId = userId;
  }

  /**
   * @param language the requester's language (the proxies carry no translated text)
   * @param productCode the product whose proxies are wanted, or null for all proxies
   */
  public ProxiesCore(int userId, UiLanguage language, ProductCode productCode) throws PssInternalException
  {
    this(userId);
    // This constructor loads the user at once; the protected one waits for getUser.
    m_user = User.loadById(userId);
    m_productCode = productCode;
  }

  /**
   * @return the enabled proxies of the user's roles
   */
  public DbProxies getProxies() throws PssInternalException
  {
    DbProxies proxies = new DbProxies();
    for (DbProxy proxy : loadProxies())
    {
      // Keeps only the loaded proxies that are among the user's role proxies.
      if (checkProxyPermissions(proxy.getId()))
        proxies.add(proxy);
    }
    return proxies;
  }

  public int getUserId()
  {
    return m_userId;
  }

  /**
   * @return the proxies of the user's roles on which the user may view some resource
   */
  public DbProxies getViewAnyResourceProxies() throws PssInternalException
  {
    return getPermittedProxies(UserPermissionsManager.MONITOR_VIEW);
  }

  /**
   * @return the proxies of the user's roles on which the user may view the administration
   */
  public DbProxies getViewProxies() throws PssInternalException
  {
    return getPermittedProxies(UserPermissionsManager.ADMINISTRATE_VIEW);
  }

  /**
   * @return the proxies of the user's roles on which the user may execute administration tasks
   */
  public DbProxies getExecuteProxies() throws PssInternalException
  {
    return getPermittedProxies(UserPermissionsManager.ADMINISTRATE_EXECUTE);
  }

  /**
   * @return "T" for the primary proxy, the first one of the Infra DB, where the main runs; else "F"
   */
  public static String isPrimary(DbProxy proxy) throws PssInternalException
  {
    // Loads the first proxy on every call; with no proxy at all, the answer is "F".
    DbProxy primary = DbProxy.loadFirst();
    return primary != null && primary.getId() == proxy.getId() ? "T" : "F";
  }

  private DbProxies getPermittedProxies(Permission permission) throws PssInternalException
  {
    DbProxies proxies = new DbProxies();
    // Starts from getProxies, so a permitted proxy must also be one of the user's role proxies.
    for (DbProxy proxy : getProxies())
    {
      if (getUser().hasPermissionOnAnyResourceSpecificProxy(permission, proxy.getId()))
        proxies.add(proxy);
    }
    return proxies;
  }

  protected DbProxies loadProxies() throws PssInternalException
  {
    if (m_productCode == null)
      return DbProxies.loadAll(true);
    return DbProxies.loadByProduct(m_productCode, false);
  }

  /**
   * @return whether the proxy is one of the user's roles
   */
  protected boolean checkProxyPermissions(int proxyId) throws PssInternalException
  {
    // Compares ids only; the user's proxy objects are scanned on every call.
    for (DbProxy proxy : getUser().getProxies())
    {
      if (proxy.getId() == proxyId)
        return true;
    }
    return false;
  }

  private User getUser() throws PssInternalException
  {
    // Loaded once and kept; later calls reuse the same user.
    if (m_user == null)
      m_user = User.loadById(m_userId);
    return m_user;
  }
}
