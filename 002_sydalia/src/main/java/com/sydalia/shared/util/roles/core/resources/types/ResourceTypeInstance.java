/*
 * Exposes instances as cached resources built from the stored instance-to-app-tier links. A second
 * index maps app tier ids to their non-deleted links. Each instance resource is created on its
 * first link, so an instance appears even when all its links are deleted. The public clearCache
 * empties both caches, and listInstancesByApptier loads before reading the index. Separate
 * instances serve the main thread and other threads.
 */
package com.sydalia.shared.util.roles.core.resources.types;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.InterfaceTreeObject;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.ResourceInstance;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ResourceTypeInstance extends ResourceType {

  public final static String KEY = "INSTANCE";

  private static ResourceTypeInstance m_instanceMain = null;
  private static ResourceTypeInstance m_instanceProxy = null;
  /**
   * Keyed by app tier id. It is filled during loadResources and emptied only by the public
   * clearCache.
   */
  private Map<Integer, List<DbInstanceAppTier>> m_instanceApptierByAppTierId;

  protected ResourceTypeInstance() {
    super(KEY, MainThread.isMainThread());
    m_instanceApptierByAppTierId = Collections.synchronizedMap(new HashMap<Integer, List<DbInstanceAppTier>>());
  }

  /**
   * Runs inside load's lock, so it checks for an existing instance with getResourceDirect rather
   * than a lookup that would load again.
   */
  protected void loadResources() throws PssInternalException {
    LinkedList<DbInstanceAppTier> allInstanceApptiers = DbInstanceAppTiers.loadAllIncludeDeleted();
    DbInstance dbInstance;
    ResourceInstance instance;
    for (DbInstanceAppTier instanceApptier:allInstanceApptiers) {
      dbInstance = instanceApptier.getInstance();
      instance = (ResourceInstance) getResourceDirect(Integer.toString(dbInstance.getId()));
      if (instance == null) {
        instance = new ResourceInstance(dbInstance);
        addResource(instance);
      }
      // Deleted links still create the instance resource but are kept out of the app tier index.
      if (! instanceApptier.getIsDeleted()) cacheInstanceApptiers(instanceApptier);
    }
  }

  /**
   * Only this public form also empties the app tier index; the protected clearCache(boolean) used
   * by reload empties the resource map alone.
   */
  public void clearCache() throws PssInternalException {
    super.clearCache();
    synchronized (m_instanceApptierByAppTierId) {
      m_instanceApptierByAppTierId.clear();
    }
  }

  /**
   * Creates the list for an app tier on its first link; both the map and each list are
   * synchronized wrappers.
   */
  private void cacheInstanceApptiers (DbInstanceAppTier p_instanceApptier) throws PssInternalException {
    List<DbInstanceAppTier> instanceApptiers = m_instanceApptierByAppTierId.get(Integer.valueOf(p_instanceApptier.getAppTier().getId()));
    if (instanceApptiers == null) {
      instanceApptiers = Collections.synchronizedList(new ArrayList<DbInstanceAppTier>());
      m_instanceApptierByAppTierId.put(Integer.valueOf(p_instanceApptier.getAppTier().getId()), instanceApptiers);
    }
    instanceApptiers.add(p_instanceApptier);
  }
  
  public static ResourceTypeInstance getInstance() {
    if (MainThread.isMainThread()) {
      if (m_instanceMain == null) {
        m_instanceMain = new ResourceTypeInstance();
      }
      return m_instanceMain;
    }
    if (m_instanceProxy == null) {
      m_instanceProxy = new ResourceTypeInstance();
    }
    return m_instanceProxy;
  }

  /**
   * Built from a tree rooted at the user's key with the monitor-view permission, not from this
   * cache. Each tree object is cast to I3Instance, and its XML is appended under an "instances"
   * element.
   */
  public static Element listInstancesByEnvironmentsPermissions(User p_user) throws PssInternalException {
    Element instances = new Element("instances");
    TreeNodeRoot root = new TreeNodeRoot(p_user.getKey(), UiLanguage.DEFAULT, UserPermissionsManager.MONITOR_VIEW);
    for (InterfaceTreeObject instance:root.getObjects()) {
      I3Instance i3Instance = (I3Instance) instance;
      instances.addContent(i3Instance.toXml());
    }
    return instances;
  }

  /**
   * Loads first so the index is filled. An app tier with no non-deleted link gives an empty set,
   * and repeated instances collapse by DbInstance equality.
   */
  public Set<DbInstance> listInstancesByApptier(DbAppTier p_apptier) throws PssInternalException {
    load();
    Set<DbInstance> instances = new HashSet<DbInstance>();
    
    List<DbInstanceAppTier> instanceApptiers = m_instanceApptierByAppTierId.get(Integer.valueOf(p_apptier.getId()));
    if (instanceApptiers != null) {
      for (DbInstanceAppTier instanceApptier:instanceApptiers) {
        instances.add(instanceApptier.getInstance());
      }
    }
    return instances;
  }

  /**
   * Only the instance type itself.
   */
  public boolean equalsOrHigher(ResourceType p_resourceType) {
    return (p_resourceType instanceof ResourceTypeInstance);
  }

  public String getDescription() throws PssInternalException {
    return "instances";
  }

}
