/*
 * Exposes proxies as cached resources filled from DbProxies.loadAll(false), with one instance for
 * the main thread and one for other threads, each created on first request.
 */
package com.sydalia.shared.util.roles.core.resources.types;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.ResourceProxy;

public class ResourceTypeProxy extends ResourceType {

  public final static String KEY = "PROXY";
  
  private static ResourceTypeProxy m_instanceMain = null;
  private static ResourceTypeProxy m_instanceProxy = null;

  protected ResourceTypeProxy() {
    super(KEY, MainThread.isMainThread());
  }

  protected void loadResources() throws PssInternalException {
    // Keys come from each ResourceProxy, so a repeated key keeps the last proxy loaded.
    for (DbProxy proxy:DbProxies.loadAll(false)) {
      addResource(new ResourceProxy(proxy));
    }
  }

  public static ResourceTypeProxy getInstance() {
    if (MainThread.isMainThread()) {
      if (m_instanceMain == null) {
        m_instanceMain = new ResourceTypeProxy();
      }
      return m_instanceMain;
    }
    if (m_instanceProxy == null) {
      m_instanceProxy = new ResourceTypeProxy();
    }
    return m_instanceProxy;
  }

  /**
   * Every type, including the proxy type itself, counts as equal or lower.
   */
  public boolean equalsOrHigher(ResourceType p_resourceType) {
    return true;
  }

  public String getDescription() throws PssInternalException {
    return "proxies";
  }
}
