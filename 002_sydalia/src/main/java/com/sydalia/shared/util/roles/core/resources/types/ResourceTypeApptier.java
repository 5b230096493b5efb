/*
 * Exposes app tiers as cached resources, filled from every stored app tier including deleted ones.
 * An id still missing after the base class reload is resolved by loading that app tier from the
 * database. The match is then a cached app tier with the same name, in the environment that
 * ResourceTypeEnvironment resolves for it. One instance is kept for the main thread and one for
 * other threads, each created on first request.
 */
package com.sydalia.shared.util.roles.core.resources.types;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceApptier;
import com.sydalia.shared.util.roles.core.resources.ResourceEnvironment;

import java.util.LinkedList;

public class ResourceTypeApptier extends ResourceType {

  public final static String KEY = "APPTIER";

  /**
   * Two singletons exist so that each instance's thread flag matches the threads that call
   * getInstance.
   */
  private static ResourceTypeApptier m_instanceMain = null;
  private static ResourceTypeApptier m_instanceProxy = null;

  protected ResourceTypeApptier() {
    // Records whether the constructing thread is the main thread, which matches the getInstance
    // branch that creates it.
    super(KEY, MainThread.isMainThread());
  }

  protected void loadResources() throws PssInternalException {
    LinkedList<DbAppTier> dbApptiers = DbAppTiers.loadAllIncludeDeleted();
    ResourceApptier resourceApptier;
    for (DbAppTier dbAppTier:dbApptiers) {
      resourceApptier = new ResourceApptier(dbAppTier);
      addResource(resourceApptier);
    }
  }

  /**
   * The first lookup is not mandatory, so a miss falls through to the database path instead of
   * throwing. Example: "7" not cached loads app tier 7 and returns the cached tier with its name
   * and environment. The exception is raised only if none matches, with the database id as
   * parameter. A non-numeric id makes Integer.parseInt throw NumberFormatException.
   */
  public Resource<?> getResourceById(String p_resourceId) throws PssInternalException {
    Resource<?> apptier = super.getResourceById(p_resourceId, false);
    if (apptier != null) return apptier;
    DbAppTier dbApptier = DbAppTier.loadById(Integer.parseInt(p_resourceId), true);
    apptier = getOriginalResourceApptier(dbApptier);
    if (apptier == null) {
      InfraException e = new InfraException(17858, "resource does not exist");
      e.setParameter("resource-type", KEY);
      e.setParameter("resource-id", dbApptier.getId());
      throw e;
    }
    return apptier;
  }

  
  /**
   * The environment id used for comparison comes from the cached environment resource. Scans a
   * copy of the cache, deleted entries included, and returns the first match or null.
   */
  private Resource<?> getOriginalResourceApptier(DbAppTier p_dbApptier) throws PssInternalException {
    ResourceEnvironment originalResourceEnvironment = (ResourceEnvironment) ResourceTypeEnvironment.getInstance().getResourceById(p_dbApptier.getEnvironment().getId()); 
    DbAppTier apptier;
    ResourceApptier resourceApptier;
    for (Resource<?> resource:getResourcesCopy()) {
      resourceApptier = (ResourceApptier) resource;
      apptier = resourceApptier.getActualResource();
      if (apptier.getName().equals(p_dbApptier.getName()) && (apptier.getEnvironment().getId() == originalResourceEnvironment.getActualResource().getId())) {
        return resourceApptier;
      }
    }
    return null;
  }

  /**
   * Loads first because getResourcesCopy does not. Deleted app tiers are skipped, and matching is
   * by environment id.
   */
  public LinkedList<Resource<?>> getApptiersByEnvironment(ResourceEnvironment p_environment) throws PssInternalException {
    load();
    LinkedList<Resource<?>> apptiers = new LinkedList<Resource<?>>();
    ResourceApptier apptier;
    for (Resource<?> resource:getResourcesCopy()) {
      apptier = (ResourceApptier) resource;
      if ((! apptier.isDeleted()) && (apptier.getActualResource().getEnvironment().getId() == p_environment.getActualResource().getId())) {
        apptiers.add(apptier);
      }
    }
    return apptiers;
  }

  /**
   * Covers only the instance and app tier types.
   */
  public boolean equalsOrHigher(ResourceType p_resourceType) {
    return (p_resourceType instanceof ResourceTypeInstance) || (p_resourceType instanceof ResourceTypeApptier);
  }

  public static ResourceTypeApptier getInstance() {
    if (MainThread.isMainThread()) {
      if (m_instanceMain == null) {
        m_instanceMain = new ResourceTypeApptier();
      }
      return m_instanceMain;
    }
    if (m_instanceProxy == null) {
      m_instanceProxy = new ResourceTypeApptier();
    }
    return m_instanceProxy;
  }

  public String getDescription() throws PssInternalException {
    return "apptiers";
  }

}
