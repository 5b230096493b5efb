/*
 * Exposes environments as cached resources, filled from all stored environments including deleted
 * ones, with lookup by id or by name. An id still missing after the base class reload is loaded
 * from the database and then looked up again by its database id. Name lookups scan the cache for a
 * non-deleted entry and retry once after a reload. Separate instances serve the main thread and
 * other threads, each created on first request.
 */
package com.sydalia.shared.util.roles.core.resources.types;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceEnvironment;

import java.util.LinkedList;

public class ResourceTypeEnvironment extends ResourceType {

  public final static String KEY = "ENVIRONMENT";
  
  private static ResourceTypeEnvironment m_instanceMain = null;
  private static ResourceTypeEnvironment m_instanceProxy = null;

  protected ResourceTypeEnvironment() {
    super(KEY, MainThread.isMainThread());
  }

  protected void loadResources() throws PssInternalException {
    ResourceEnvironment resourceEnvironment;
    LinkedList<DbEnvironment> dbEnvironments = DbEnvironments.loadAllIncludeDeleted();
    for (DbEnvironment dbEnvironment:dbEnvironments) {
      resourceEnvironment = new ResourceEnvironment(dbEnvironment);
      addResource(resourceEnvironment);
    }
  }

  /**
   * Example: "12" missing from the cache loads environment 12 from the database, then looks it up
   * again through the int overload with the loaded row's id.
   */
  public Resource<?> getResourceById(String p_resourceId) throws PssInternalException {
    Resource<?> environment = super.getResourceById(p_resourceId, false);
    if (environment != null) return environment;
    DbEnvironment dbEnvironment = DbEnvironment.loadById(Integer.parseInt(p_resourceId), true);
    return super.getResourceById(dbEnvironment.getId());
  }
  
  public static ResourceTypeEnvironment getInstance() {
    if (MainThread.isMainThread()) {
      if (m_instanceMain == null) {
        m_instanceMain = new ResourceTypeEnvironment();
      }
      return m_instanceMain;
    }
    if (m_instanceProxy == null) {
      m_instanceProxy = new ResourceTypeEnvironment();
    }
    return m_instanceProxy;
  }

  /**
   * Returns the key of the first non-deleted environment whose name matches exactly; deleted ones
   * with that name are skipped. Only the current cache is searched, so a name stored after the
   * last load is not found here.
   */
  public String getEnvironmentId(String p_name, boolean p_mandatory) throws PssInternalException {
    load();
    ResourceEnvironment resourceEnvironment;
    for (Resource<?> resource:getResourcesCopy()) {
      resourceEnvironment = (ResourceEnvironment) resource;
      if (resourceEnvironment.getEnvironmentName().equals(p_name)) {
        if (! resourceEnvironment.isDeleted()) {
          return resourceEnvironment.getKeyValue();
        }
      }
    }
    if (p_mandatory) {
      InfraException e = new InfraException(17828, "environment does not exist");
      e.setParameter("environment-name", p_name);
      throw e;
    }
    return null;
  }

  /**
   * The first search never throws. Only the search after a reload applies p_mandatory, so a
   * missing name costs one full reload before null or the exception.
   */
  public Resource<?> getEnvironmentByName(String p_name, boolean p_mandatory) throws PssInternalException {
    load();
    String environmentId = getEnvironmentId(p_name, false);
    if (environmentId == null) {
      reload(false);
      environmentId = getEnvironmentId(p_name, p_mandatory);
    }
    if (environmentId == null) return null;
    return getResourceById(environmentId);
  }

  /**
   * Covers the instance, app tier and environment types.
   */
  public boolean equalsOrHigher(ResourceType p_resourceType) {
    return (p_resourceType instanceof ResourceTypeInstance) || (p_resourceType instanceof ResourceTypeApptier) || (p_resourceType instanceof ResourceTypeEnvironment);
  }

  public String getDescription() throws PssInternalException {
    return "applications";
  }

}
