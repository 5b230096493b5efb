/*
 * Models a permission as a key (permission type plus operation) paired with a map of resource
 * contexts, each stored under its own getKey string, so a context with the same key is held only
 * once. Callers build it from a key and then add contexts, which are checked against the key
 * unless marked optional. Resource and proxy updates rewrite the map, cloning contexts per proxy
 * or swapping the all-resources context for specific ones. Queries such as appliesOnResource,
 * appliesOnContext and delegatesContext succeed as soon as any one context matches, while equality
 * and hashing use only the key.
 */
package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.infra.db.DbPermissionOperation;
import com.sydalia.infra.db.DbPermissionType;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperation;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a permission.
 * 
 * Definition:<br>
 *  Permission = (Permission Type and Permission Operation) applied on a resource or a group of resources.
 */
public class Permission implements Comparable<Permission> {

  public static final String PERMISSION_TYPE_ID_PARAMETER = "permission-type-id";
  public static final String PERMISSION_OPERATION_ID_PARAMETER = "permission-operation-id";
  public static final String PERMISSION_DESCRIPTION_PARAMETER = "permission-description";

  private PermissionKey m_permissionKey;
  /**
   * Contexts keyed by PermissionResourceContext.getKey(); addOrSetProxy removes and re-puts a
   * context around setProxyContext because the key can change with the proxy context.
   */
  private HashMap<String, PermissionResourceContext> m_permissionContexts;

  public Permission(PermissionType permissionType, PermissionOperation permissionOperation) {
    m_permissionKey = new PermissionKey(permissionType, permissionOperation);
    m_permissionContexts = new HashMap<String, PermissionResourceContext>();
  }

  public Permission(PermissionKey permissionKey) {
    m_permissionKey = permissionKey;
    m_permissionContexts = new HashMap<String, PermissionResourceContext>();
  }

  public void addContext(PermissionResourceContext resourceContext) throws PssInternalException {
    addContext(resourceContext, true);
  }

  /**
   * A null context is ignored. If a context with the same key is already held, the new one is
   * dropped without any check. A mandatory context is added unless verifyContextDefinition throws;
   * an optional one is skipped quietly when checkContextDefinition returns false.
   */
  public void addContext(PermissionResourceContext resourceContext, boolean mandatory) throws PssInternalException {
    if (resourceContext == null) {
      return;
    }

    String key = resourceContext.getKey();
    if (!m_permissionContexts.containsKey(key) && checkContextDefinition(resourceContext, mandatory)) {
      m_permissionContexts.put(key, resourceContext);
    }
  }

  /**
   * For each context key the role permission is looked up with the key's database type and
   * operation; an existing row is left alone and only missing ones are created and added, so
   * calling this twice does not add the same row again.
   */
  public void addRoleConnection(DbRole dbRole) throws PssInternalException {
    DbPermissionType permissionType = m_permissionKey.getType().getDbPermissionType();
    DbPermissionOperation permissionOperation = m_permissionKey.getOperation().getDbPermissionOperation();

    for (String context : m_permissionContexts.keySet()) {
      DbRolePermission rolePermission = DbRolePermission.load(dbRole, permissionType, permissionOperation,
          context, false);
      if (rolePermission != null) {
        continue;
      }

      rolePermission = new DbRolePermission(dbRole, permissionType, permissionOperation, context, true);
      rolePermission.add();
    }

  }

  public PermissionType getType() {
    return m_permissionKey.getType();
  }

  public PermissionOperation getOperation() {
    return m_permissionKey.getOperation();
  }

  public boolean isType(PermissionType permissionType) {
    return m_permissionKey.getType().equals(permissionType);
  }

  public Collection<PermissionResourceContext> getContexts() {
    return m_permissionContexts.values();
  }

  public PermissionKey getKey() {
    return m_permissionKey;
  }

  /**
   * Returns true on the first context that applies to the resource; a permission with no contexts
   * applies to nothing.
   */
  public boolean appliesOnResource(Resource<?> resource, boolean checkPartial) throws PssInternalException {
    for (PermissionResourceContext permissionResourceContext : m_permissionContexts.values()) {
      if (permissionResourceContext.appliesOnResource(resource, checkPartial)) {
        return true;
      }
    }

    return false;
  }

  public boolean definedOnAllResources(ResourceType resourveType) throws PssInternalException {
    for (PermissionResourceContext permissionResourceContex : m_permissionContexts.values()) {
      if (permissionResourceContex.definedOnAllResources(resourveType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the full context for the resource and asks whether any stored context equals or is
   * higher than it.
   */
  public boolean appliesOnAllDescendants(Resource<?> resource) throws PssInternalException {
    PermissionResourceContext resourceContext = PermissionResourceContext.buildFullContextForResource(resource);
    return appliesOnContext(resourceContext);
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object object) {
    // Equality ignores contexts: two permissions with the same key are equal even when bound to
    // different resources, which matches hashCode using only the key.
    return equals((Permission) object);
  }

  public boolean equals(Permission permission) {
    return m_permissionKey.equals(permission.m_permissionKey);
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return m_permissionKey.hashCode();
  }

  public void removeContext(PermissionResourceContext context) {
    m_permissionContexts.remove(context.getKey());
  }

  /**
   * Each context of the other permission is added here with the mandatory check, or removed by its
   * key when associate is false.
   */
  public void updateContextByPermission(Permission permission, boolean associate) throws PssInternalException
  {
    for (PermissionResourceContext context: permission.m_permissionContexts.values())
    {
      if (associate)
      {
        addContext(context);
      }
      else
      {
        removeContext(context);
      }
    }
  }

  /**
   * Each context is passed in turn to user.verifyDelegation together with this permission.
   */
  public void verifyDelegation(User user) throws PssInternalException {

    for (PermissionResourceContext context : m_permissionContexts.values()) {
      user.verifyDelegation(this, context);
    }

  }

  /**
   * FULL_CONTROL returns the factory's list as is. Any other operation yields one new permission
   * of the same type per dependent operation, kept only when its key is valid; the new permissions
   * carry no contexts.
   */
  public LinkedList<Permission> getDependencies() throws PssInternalException {
    LinkedList<Permission> dependencies = new LinkedList<Permission>();

    PermissionType permissionType = m_permissionKey.getType();
    if (m_permissionKey.getOperation().equals(PermissionOperations.FULL_CONTROL)) {
      return PermissionsFactory.getFullControlDependencies(permissionType);
    }

    for (PermissionOperation operation : m_permissionKey.getOperation().getDependencies()) {
      Permission dependency = new Permission(permissionType, operation);
      if (dependency.isValid()) {
        dependencies.add(dependency);
      }
    }

    return dependencies;
  }

  public void verifyPermission() throws PssInternalException {
    // Same key check as isValid but with the flag set to true; its boolean result is discarded, so
    // an outcome reaches the caller only through an exception.
    m_permissionKey.isValid(true);
  }

  public boolean isValid() throws PssInternalException {
    return m_permissionKey.isValid(false);
  }

  /**
   * Scans every known operation under this permission's type and keeps the valid permissions whose
   * operation isDependant on this one's, the inverse of getDependencies.
   */
  public LinkedList<Permission> getDependants() throws PssInternalException {
    LinkedList<Permission> dependants = new LinkedList<Permission>();

    PermissionType permissionType = m_permissionKey.getType();
    for (PermissionOperation permissionOperation : PermissionOperations.getInstance().getList()) {
      Permission permission = new Permission(permissionType, permissionOperation);
      if (permission.isValid() && (permission.isDependant(this))) {
        dependants.add(permission);
      }
    }

    return dependants;
  }

  private boolean isDependant(Permission permission) {
    return m_permissionKey.getOperation().isDependant(permission.m_permissionKey.getOperation());
  }

  /**
   * On the mandatory path true is returned once verifyContextDefinition completes, so a rejection
   * surfaces only as an exception.
   */
  private boolean checkContextDefinition(PermissionResourceContext context, boolean mandatory) throws PssInternalException {
    if (mandatory) {
      m_permissionKey.verifyContextDefinition(context);
      return true;
    }

    return m_permissionKey.checkContextDefinition(context);
  }

  public PermissionSummary getSummary(ResourceType preferredRT) throws PssInternalException {
    return new PermissionSummary(this, preferredRT);
  }

  /**
   * With type description A, operation description B and resource type description C, the result
   * is 'A.B' permission on the selected C.
   */
  public String getKeyDescription(ResourceType preferredRT) throws PssInternalException {
    String permissionTypeDescription = m_permissionKey.getType().getDescription();
    String permissionOperationDescription = m_permissionKey.getOperation().getDescription();
    String resourceTypeDescription = preferredRT.getDescription();

    return new StringBuffer().append("'").append(permissionTypeDescription).append(".").append(permissionOperationDescription).append("' permission on the selected ").append(resourceTypeDescription)
        .toString();
  }

  /**
   * Gives "( key : ctx1|ctx2)" with contexts in HashMap order. The substring drops the trailing
   * "|"; with no contexts it drops the space after the colon instead, giving "( key :)".
   */
  public String toString() {
    String permission = new StringBuffer().append("( ").append(m_permissionKey.toString()).append(" : ").toString(); //$NON-NLS-1$ //$NON-NLS-2$

    for (String context : m_permissionContexts.keySet()) {
      permission = new StringBuffer().append(permission).append(context).append("|").toString(); //$NON-NLS-1$
    }
    permission = permission.substring(0, permission.length() - 1);

    return new StringBuffer().append(permission).append(")").toString(); //$NON-NLS-1$
  }

  /**
   * True when any held context delegates the given context.
   */
  public boolean delegatesContext(PermissionResourceContext contextTocheck) throws PssInternalException {

    for (PermissionResourceContext context : m_permissionContexts.values()) {
      if (context.delegates(contextTocheck)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Reads the resource type of whichever context the HashMap iterates first, so mixed resource
   * types give no fixed answer; null when there are no contexts.
   */
  public ResourceType getResourceType() throws PssInternalException {
    Iterator<PermissionResourceContext> iterator = m_permissionContexts.values().iterator();
    if (iterator.hasNext()) {
      PermissionResourceContext context = iterator.next();
      return context.getResource().getType();
    }

    return null;
  }

  public LinkedList<Resource<?>> getResources(ResourceType defaultResourcesType) throws PssInternalException {
    return getResources(defaultResourcesType, false);
  }

  /**
   * An all-resources context ends the scan at once: null when nullForAll, otherwise every resource
   * of the default type, and resources already collected are discarded. Otherwise one resource is
   * returned per context.
   */
  public LinkedList<Resource<?>> getResources(ResourceType defaultResourcesType, boolean nullForAll) throws PssInternalException {
    LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();

    for (PermissionResourceContext context : m_permissionContexts.values()) {
      Resource<?> resource = context.getResource();

      if (resource instanceof ResourceAll) {
        if (nullForAll) {
          return null;
        }
        return defaultResourcesType.getResources();
      }

      resources.add(context.getResource());
    }

    return resources;
  }

  public HashSet<DbProxy> getProxiesFromContexts() throws PssInternalException {
    return getProxiesFromContexts(false);
  }

  /**
   * A "*" or "?" proxy context on any context means all proxies: every loaded proxy, or an empty
   * set when emptyForAll. Otherwise each proxy context is parsed as an integer id, and a
   * non-numeric value throws NumberFormatException. With emptyForAll, an empty result means either
   * no contexts or an all/any proxy, which the proxy and resource updates below treat as not bound
   * to specific proxies.
   */
  public HashSet<DbProxy> getProxiesFromContexts(boolean emptyForAll) throws PssInternalException {
    HashSet<DbProxy> proxies = new HashSet<DbProxy>();
    for (PermissionResourceContext context : m_permissionContexts.values()) {
      String proxyContext = context.getProxyContext();

      if (allOrAnyProxies(proxyContext) && !emptyForAll) {
        return new HashSet<DbProxy>(DbProxies.loadAll(false));
      } else if (allOrAnyProxies(proxyContext) && emptyForAll) {
        return new HashSet<DbProxy>();
      }

      proxies.add(DbProxy.loadById((Integer.parseInt(proxyContext)), true));
    }

    return proxies;
  }

  private boolean allOrAnyProxies(String proxyContext) {
    return proxyContext.equals("*") || proxyContext.equals("?");
  }

  public boolean appliesOnContext(PermissionResourceContext contextToCheck) {
    for (PermissionResourceContext context : m_permissionContexts.values()) {
      if (context.equalsOrHigher(contextToCheck)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Builds every context times proxy pair: two contexts and three proxies give six clones, each
   * re-keyed with its proxy id. The map is replaced, so an empty proxy list leaves no contexts.
   */
  public void setProxiesReplace(List<DbProxy> proxies) throws PssInternalException {
    HashMap<String, PermissionResourceContext> permissionContexts = new HashMap<String, PermissionResourceContext>();
    for (PermissionResourceContext context : m_permissionContexts.values()) {
      for (DbProxy proxy : proxies) {
        PermissionResourceContext cloned = context.cloneContext();
        cloned.setProxyContext(Integer.toString(proxy.getId()));
        permissionContexts.put(cloned.getKey(), cloned);
      }
    }

    m_permissionContexts = permissionContexts;
  }

  /**
   * Returns a new map of clones keyed by the clones' own keys; changing that map does not change
   * this permission's map.
   */
  public HashMap<String, PermissionResourceContext> getContextsCloned() {
    HashMap<String, PermissionResourceContext> permissionContexts = new HashMap<String, PermissionResourceContext>();

    for (PermissionResourceContext context : m_permissionContexts.values()) {
      PermissionResourceContext cloned = context.cloneContext();
      permissionContexts.put(cloned.getKey(), cloned);
    }

    return permissionContexts;
  }

  /**
   * The caller's map is stored as is, not copied, so later changes to it show here.
   */
  public void setContexts(HashMap<String, PermissionResourceContext> contexts) {
    m_permissionContexts = contexts;
  }

  public void updateResources(Resource<?> resource, boolean associate) throws PssInternalException {
    if (associate) {
      addResource(resource);
    } else {
      removeResource(resource);
    }
  }

  /**
   * Removing the all resource clears every context. Otherwise contexts whose value equals the
   * resource are collected first and then removed, under every proxy, since removing while
   * iterating the map would fail.
   */
  private void removeResource(Resource<?> resource) throws PssInternalException {
    if (resource instanceof ResourceAll) {
      m_permissionContexts.clear();
      return;
    }

    LinkedList<PermissionResourceContext> contextsToRemove = new LinkedList<PermissionResourceContext>();
    for (PermissionResourceContext context : m_permissionContexts.values()) {
      if (context.equalsContextValue(resource)) {
        contextsToRemove.add(context);
      }
    }

    remove(contextsToRemove);
  }

  private void addResource(Resource<?> resource) throws PssInternalException {
    LinkedList<PermissionResourceContext> contextsToRemove = new LinkedList<PermissionResourceContext>();
    if (resource instanceof ResourceAll) {
      // Clearing first also empties the proxy set read below, so the all context is added once,
      // keeping its own proxy value.
      m_permissionContexts.clear();
    } else {
      // The all context may be keyed with its proxy, so its key is compared under that proxy.
      for (PermissionResourceContext existing : m_permissionContexts.values()) {
        PermissionResourceContext all = new ResourceAll().getContextValue();
        all.setProxyContext(existing.getProxyContext());
        if (existing.equals(all)) {
          contextsToRemove.add(existing);
        }
      }
    }

    PermissionResourceContext context = PermissionResourceContext.buildFullContextForResource(resource);
    // An empty set means no context is bound to specific proxies, so the new context keeps its own
    // proxy value; otherwise one copy is added for each proxy already in use. The proxies are read
    // before the all context is dropped, so its proxies stay.
    HashSet<DbProxy> proxies = getProxiesFromContexts(true);
    remove(contextsToRemove);
    if (proxies.isEmpty()) {
      m_permissionContexts.put(context.getKey(), context);
      return;
    }

    // One clone of the new context per proxy in use, each stored under its re-keyed key.
    for (DbProxy proxy : proxies) {
      cloneContext(context, proxy, m_permissionContexts);
    }
  }

  public void updateProxies(DbProxy proxy, boolean associate) throws PssInternalException {
    if (associate) {
      addOrSetProxy(proxy);
    } else {
      removeProxy(proxy);
    }
  }

  /**
   * With no proxy binding, every context is moved onto the given proxy and re-keyed. Otherwise a
   * copy of every context is added under the new proxy beside the existing ones.
   */
  private void addOrSetProxy(DbProxy proxy) throws PssInternalException {
    HashSet<DbProxy> proxies = getProxiesFromContexts(true);
    if (proxies.isEmpty()) {
      // iterate over a copy since the contexts are re-keyed in the map
      for (PermissionResourceContext context : new LinkedList<PermissionResourceContext>(m_permissionContexts.values())) {
        m_permissionContexts.remove(context.getKey());
        context.setProxyContext(Integer.toString(proxy.getId()));
        m_permissionContexts.put(context.getKey(), context);
      }

      return;
    }

    // Clones go into a separate map and are merged afterwards, because putting into the map while
    // iterating it would throw ConcurrentModificationException.
    HashMap<String, PermissionResourceContext> cloned = new HashMap<String, PermissionResourceContext>();
    for (PermissionResourceContext context : m_permissionContexts.values()) {
      cloneContext(context, proxy, cloned);
    }
    m_permissionContexts.putAll(cloned);
  }

  private void cloneContext(PermissionResourceContext context, DbProxy proxy, HashMap<String, PermissionResourceContext> clonedList) {
    PermissionResourceContext cloned = context.cloneContext();
    cloned.setProxyContext(Integer.toString(proxy.getId()));
    clonedList.put(cloned.getKey(), cloned);
  }

  /**
   * When contexts are not bound to specific proxies, removing one proxy is done by binding to
   * every other loaded proxy. With proxies 1, 2 and 3 and removing 2, binding to 1 moves the
   * contexts onto proxy 1; proxy 1 is then in use, so binding to 3 clones them onto 3.
   */
  private void removeProxy(DbProxy proxy) throws PssInternalException {
    HashSet<DbProxy> proxies = getProxiesFromContexts(true);
    if (proxies.isEmpty()) {
      LinkedList<DbProxy> allProxies = DbProxies.loadAll(false);
      allProxies.remove(proxy);
      for (DbProxy dbProxy : allProxies) {
        updateProxies(dbProxy, true);
      }

      return;
    }

    // Otherwise each context whose proxy context equals the proxy's id string is dropped.
    LinkedList<PermissionResourceContext> contextsToRemove = new LinkedList<PermissionResourceContext>();
    for (PermissionResourceContext context : m_permissionContexts.values()) {
      if (context.getProxyContext().equals(Integer.toString(proxy.getId()))) {
        contextsToRemove.add(context);
      }
    }
    remove(contextsToRemove);
  }

  private void remove(LinkedList<PermissionResourceContext> contextsToRemove) {
    for (PermissionResourceContext contextToRemove : contextsToRemove) {
      m_permissionContexts.remove(contextToRemove.getKey());
    }
  }

  /**
   * Same type string: more dependencies sort first, e.g. 3 here and 1 there gives 1 - 3 = -2; if
   * getDependencies throws, the result stays 0. Different types compare the full key strings.
   * Contexts play no part.
   */
  public int compareTo(Permission permission) {
    int compare = m_permissionKey.getType().toString().compareTo(permission.m_permissionKey.getType().toString());
    if (compare == 0) {
      try {
        int thisDependents = getDependencies().size();
        int permissionDependents = permission.getDependencies().size();
        compare = permissionDependents - thisDependents;
      } catch (PssInternalException e) {
      }
    } else {
      compare = m_permissionKey.toString().compareTo(permission.m_permissionKey.toString());
    }
    return compare;
  }

  /**
   * Copy with the same key but no contexts.
   */
  public Permission getNewByKey() {
    return new Permission(getKey());
  }

  /**
   * The key must contain the other key; unless ignoreContext is set, every context key of the
   * other must also be held here. An other with no contexts passes that second check.
   */
  public boolean contains(Permission other, boolean ignoreContext) throws PssInternalException {
    if (!m_permissionKey.contains(other.m_permissionKey)) {
      return false;
    }

    if (!ignoreContext && !m_permissionContexts.keySet().containsAll(other.m_permissionContexts.keySet())) {
      return false;
    }

    return true;
  }

  /**
   * A BASIC permission counts as empty whatever its contexts; any other type is empty only when it
   * holds no contexts.
   */
  public boolean isEmpty() throws PssInternalException {
    if (m_permissionKey.getType().equals(PermissionTypes.BASIC)) {
      return true;
    }

    if (m_permissionContexts.isEmpty()) {
      return true;
    }

    return false;
  }
}
