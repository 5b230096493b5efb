/*
 * Caches the resources of one resource type, keyed by each resource's key value, and serves
 * lookups by id. The map is filled lazily through the subclass's loadResources. load fills the map
 * at most once until clearCache empties it and resets the loaded flag, and reload chains the two
 * so the next load refills it. Each instance records whether it was built on the main thread, and
 * the verifying entry points throw when the calling thread does not match. The map object itself
 * is the lock taken by adding, clearing, loading and iterating.
 */
package com.sydalia.shared.util.roles.core.resources.types;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAny;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashMap;
import java.util.LinkedList;

public abstract class ResourceType {
  private String m_resourceTypeName;
  /**
   * Maps key value to resource, so a later resource with the same key replaces the earlier one;
   * the map object is also the lock for loading, clearing and iteration.
   */
  private HashMap<String, Resource<?>> m_actualResources;
  /**
   * Set only after loadResources returns inside the lock, so a load that throws leaves it false
   * and the next load runs loadResources again.
   */
  private boolean m_loaded;
  /**
   * Fixed at construction; verifyOperationMode compares it with the calling thread on every
   * verified call.
   */
  private boolean m_createdByMainThread;

   protected ResourceType(String p_resourceTypeName, boolean p_createdByMainThread) {
    super();
    // equals, hashCode and toString all use this stored form of the name, not the argument as
    // given.
    m_resourceTypeName = EnhancedString.upper(p_resourceTypeName);
    m_actualResources = new HashMap<String, Resource<?>>();
    m_loaded = false;
    m_createdByMainThread = p_createdByMainThread;
  }

  /**
   * Both mismatches raise an InfraException without a code: a main-thread instance used off the
   * main thread, or a non-main-thread instance used on it.
   */
  protected void verifyOperationMode() throws PssInternalException {
    InfraException e;
    if (m_createdByMainThread && (! MainThread.isMainThread())) {
      e = new InfraException(null, "This must be run as main thread, might cause data inconsistencies");
      throw e;
    }
    if ((! m_createdByMainThread) && MainThread.isMainThread()) {
      e = new InfraException(null, "This must not be run as main thread, might cause data inconsistencies");
      throw e;
    }
  }

 
  /**
   * p_verifyMode false skips the thread check. The loaded flag is tested inside the lock, so
   * concurrent callers run loadResources at most once per clear.
   */
  protected void load(boolean p_verifyMode) throws PssInternalException {
    if (p_verifyMode) verifyOperationMode();
    synchronized (m_actualResources) {
      if (! m_loaded) {
        loadResources();
        m_loaded = true;
      }
    }
  }

  public void load() throws PssInternalException {
    load(true);
  }

  public abstract String getDescription() throws PssInternalException;
  protected abstract void loadResources() throws PssInternalException;
  /**
   * Checks if object permissions to a resource type equals or higher to a second resource type.
   * @param p_resourceType
   * @return TRUE if equal or high, FALSE if not
   */
  public abstract boolean equalsOrHigher(ResourceType p_resourceType);

  public String getName() {
    return m_resourceTypeName;
  }

  protected void addResource(Resource<?> p_resource) throws PssInternalException {
    synchronized (m_actualResources) {
      m_actualResources.put(p_resource.getKeyValue(), p_resource);
    }
  }

  /**
   * Only the clear step honours p_verifyMode; the refill always skips the check, so the thread is
   * verified at most once per reload.
   */
  protected void reload(boolean p_verifyMode) throws PssInternalException {
    clearCache(p_verifyMode);
    load(false);
  }

  protected void clearCache(boolean p_verifyMode) throws PssInternalException {
    if (p_verifyMode) verifyOperationMode();
    synchronized (m_actualResources) {
      m_loaded = false;
      m_actualResources.clear();
    }
  }

  public void clearCache() throws PssInternalException {
    clearCache(true);
  }

  /**
   * A null Code is passed on as a null id, which the base lookup treats as "IN"; the call goes
   * through the String overload, which subclasses may override.
   */
  public Resource<?> getResourceById(Code p_resourceId) throws PssInternalException {
    String resourceId = null;
    if (p_resourceId != null) resourceId = p_resourceId.getCode();
    return getResourceById(resourceId);
  }

  /**
   * Loads first, then maps a null or empty id to "IN". "?" is answered with a new ResourceAny that
   * is never cached. With p_mandatory false, a miss after the reload returns null instead of
   * throwing.
   */
  protected Resource<?> getResourceById(String p_resourceId, boolean p_mandatory) throws PssInternalException {
    load();
    if ((p_resourceId == null) || p_resourceId.equals("")) {
      p_resourceId = "IN";
    }
    if (p_resourceId.equals("?")) {
      return new ResourceAny();
    }
    Resource<?> resource;
    // A miss triggers one full reload in case the resource was added after the last load; a second
    // miss returns null unless the resource is mandatory. The map's lock is held throughout, so no
    // other thread clears or fills the map in between.
    synchronized (m_actualResources) {
      resource = m_actualResources.get(p_resourceId);
      if (resource == null) {
        reload(false);
        resource = m_actualResources.get(p_resourceId);
      }
    }
    // The exception carries the stored type name and the id after any "IN" substitution.
    if ((resource == null) && p_mandatory) {
      InfraException e = new InfraException(17858, "resource does not exist");
      e.setParameter("resource-type", m_resourceTypeName);
      e.setParameter("resource-id", p_resourceId);
      throw e;
    }
    return resource;
  }

  /**
   * Reads the map without loading and without taking the lock; loadResources uses it while load
   * already holds the lock and the map is still being filled.
   */
  protected Resource<?> getResourceDirect(String p_resourceId) throws PssInternalException {
    return m_actualResources.get(p_resourceId);
  }

  public Resource<?> getResourceById(String p_resourceId) throws PssInternalException {
    return getResourceById(p_resourceId, true);
  }

  /**
   * Example: 42 becomes "42" and goes through the String overload.
   */
  public Resource<?> getResourceById(int p_resourceId) throws PssInternalException {
    return getResourceById(Integer.toString(p_resourceId));
  }

  /**
   * Equality is by stored name only, so the main-thread and other-thread instances of one subclass
   * compare equal.
   */
  public boolean equals(Object p_other) {
    if (p_other instanceof ResourceType) {
      ResourceType other = (ResourceType) p_other;
      return m_resourceTypeName.equals(other.m_resourceTypeName);
    } else {
      return false;
    }
  }
  
  public int hashCode() {
    return m_resourceTypeName.hashCode();
  }

  /**
   * An empty map forces a reload, whose clear step has already checked the thread, so the later
   * check is skipped. Deleted resources are left out, and the list is new but holds the cached
   * objects.
   */
  public LinkedList<Resource<?>> getResources() throws PssInternalException {
    boolean verifyMode = true;
    LinkedList<Resource<?>> resources;
    if ((m_actualResources == null) || m_actualResources.isEmpty()) {
      reload(verifyMode);
      verifyMode = false;
    }
    if (verifyMode) verifyOperationMode();
    resources = new LinkedList<Resource<?>>();
    synchronized (m_actualResources) {
      for (Resource<?> resource:m_actualResources.values()) {
        if (! resource.isDeleted()) {
          resources.add(resource);
        }
      }
    }
    return resources;
  }

  /**
   * Unlike getResources, it neither loads nor checks the thread, and it keeps deleted resources;
   * before any load it returns an empty list.
   */
  public LinkedList<Resource<?>> getResourcesCopy() throws PssInternalException {
    LinkedList<Resource<?>> resources;
    resources = new LinkedList<Resource<?>>();
    synchronized (m_actualResources) {
      for (Resource<?> resource:m_actualResources.values()) {
        resources.add(resource);
      }
    }
    return resources;
  }

  /**
   * Removes the resource under the lock, then walks its direct descendants after releasing it,
   * each removed from its own type by a recursive call. An id that is not cached returns without
   * doing anything.
   */
  public void removeResourceIncludingDecendants(String p_resourceId) throws PssInternalException {
    Resource<?> resource;
    load();
    synchronized (m_actualResources) {
      resource = m_actualResources.remove(p_resourceId);
    }
    if (resource == null) return;
    LinkedList<Resource<?>> descendants = resource.getDirectDescendantResources();
    for (Resource<?> descendant:descendants) {
      descendant.getType().removeResourceIncludingDecendants(descendant.getKeyValue());
    }
    
  }

  public String toString() {
    return m_resourceTypeName;
  }

}
