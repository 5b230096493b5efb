/*
 * Exposes technologies as cached resources: each stored technology not flagged auto-added, plus
 * one entry for the technology produced from the stored system code. Lookups first map the id
 * through getUseResourceId. Null, empty, "IN" and any auto-added technology all resolve to "IN",
 * and "?" passes through unchanged. Separate instances serve the main thread and other threads,
 * each created on first request.
 */
package com.sydalia.shared.util.roles.core.resources.types;

import com.sydalia.infra.db.DbI3System;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceTechnology;

import java.util.LinkedList;

public class ResourceTypeTechnology extends ResourceType {

  public final static String KEY = "TECHNOLOGY";
  
  private static ResourceTypeTechnology m_instanceMain = null;
  private static ResourceTypeTechnology m_instanceProxy = null;

  protected ResourceTypeTechnology() {
    super(KEY, MainThread.isMainThread());
  }

  protected void loadResources() throws PssInternalException {
    LinkedList<DbTechnology> dbTechnologies = DbTechnologies.loadAll();
    String technologyCode;
    TechnologyCode technology;
    ResourceTechnology resourceTechnology;
    for (DbTechnology dbTechnology:dbTechnologies) {
      technologyCode = dbTechnology.getCode();
      technology = RegisteredProducts.getInstance().produceTechnologyDynamic(technologyCode);
      // Auto-added technologies get no cached entry of their own; for the rest the stored deleted
      // flag is carried onto the resource.
      if (! technology.isAutoAdded()) {
        resourceTechnology = new ResourceTechnology(technology, dbTechnology.getIsDeleted());
        addResource(resourceTechnology);
      }
    }
    // Added after the loop and never marked deleted; if its key equals one added in the loop, this
    // entry replaces that one.
    DbI3System i3System = DbI3System.loadI3System();
    technology = RegisteredProducts.getInstance().produceTechnologyDynamic(i3System.getCode());
    resourceTechnology = new ResourceTechnology(technology, false);
    addResource(resourceTechnology);
  }

  protected Resource<?> getResourceById(String p_resourceId, boolean p_mandatory) throws PssInternalException {
    //auto-added technologies have no entry of their own and map to the common system technology
    String useResourceId = getUseResourceId(p_resourceId);
    return super.getResourceById(useResourceId, p_mandatory);
  }

  /**
   * Example: null or "" becomes "IN", a code whose produced technology is auto-added also becomes
   * "IN", and any other code is returned unchanged. This uses produceTechnology, while loading
   * uses produceTechnologyDynamic.
   */
  private String getUseResourceId (String p_resourceId) throws PssInternalException {
    if ((p_resourceId == null) || p_resourceId.equals("") || (p_resourceId.equals("IN"))) {
      return "IN";
    } else if (p_resourceId.equals("?")) {
      return "?";
    }
    TechnologyCode technology = RegisteredProducts.getInstance().produceTechnology(p_resourceId);
    if (technology.isAutoAdded()) {
      return "IN";
    } else {
      return p_resourceId;
    }
  }

  public static ResourceTypeTechnology getInstance() {
    if (MainThread.isMainThread()) {
      if (m_instanceMain == null) {
        m_instanceMain = new ResourceTypeTechnology();
      }
      return m_instanceMain;
    }
    if (m_instanceProxy == null) {
      m_instanceProxy = new ResourceTypeTechnology();
    }
    return m_instanceProxy;
  }

  /**
   * Needs no cache. Only the exact code "IN" counts as preserved, and for it the method either
   * throws or returns true.
   */
  public static boolean isPreservedTechnology(String p_technolgyCode, boolean p_throwException) throws PssInternalException {
    if (p_technolgyCode.equals("IN")) {
      if (p_throwException) {
        InfraException e = new InfraException(17853, "the technology is a preserved system technology.");
        e.setParameter("technology-code", p_technolgyCode);
        throw e;
      }
      return true;
    }
    return false;
  }

  /**
   * Every type except the proxy type.
   */
  public boolean equalsOrHigher(ResourceType p_resourceType) {
    return (! (p_resourceType instanceof ResourceTypeProxy));
  }

  public String getDescription() throws PssInternalException {
    return "technologies";
  }

}
