package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.roles.core.resources.ResourceAny;
import com.sydalia.shared.util.roles.core.resources.ResourceProxy;
import com.sydalia.shared.util.roles.core.resources.ResourceTechnology;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * <p>
 * Title: Permission resource context
 * </p>
 * <p>
 * Description: representation of a context of where a permission is defined
 * </p>
 */
public class PermissionResourceContext {
	/**
	 * A context is five dot-separated parts in the order proxy, technology, environment, apptier,
	 * instance; "-" means none, "*" all and "?" any.
	 */
	private static final String NO_RESOURCES = "-.-.-.-.-";
	public static final String ALL_RESOURCES = "*.*.*.*.*";
	public static final String ANY_RESOURCES = "?.?.?.?.?";
	public static final String NO_PERMISSION = "-";
	public static final String ALL_PERMITTED = "*";
	public static final String ANY_PERMITTED = "?";
	public static final String CONTEXT_DELIMITER = ".";

	/*
	 * proxy, technology, environment, apptier, instance
	 */
	private Identifier m_proxyIdentifier;
	private Identifier m_technologyIdentifier;
	private Identifier m_environmentIdentifier;
	private Identifier m_apptierIdentifier;
	private Identifier m_instanceIdentifier;

	public PermissionResourceContext(String resourceContextString) {
		parseResourceConextString(resourceContextString);
	}

	public PermissionResourceContext(String proxyContext, String technologyContext, String environmentContext, String apptierContext,
			String instanceContext) {
		m_proxyIdentifier = new Identifier(ResourceTypeProxy.getInstance(), proxyContext);
		m_technologyIdentifier = new Identifier(ResourceTypeTechnology.getInstance(), technologyContext);
		m_environmentIdentifier = new Identifier(ResourceTypeEnvironment.getInstance(), environmentContext);
		m_apptierIdentifier = new Identifier(ResourceTypeApptier.getInstance(), apptierContext);
		m_instanceIdentifier = new Identifier(ResourceTypeInstance.getInstance(), instanceContext);
	}

	/*
	 * parse the resource context decleration
	 */
	private void parseResourceConextString(String resourceContextString) {
		// Null or empty input becomes the all-"-" context. Any other string needs at least five
		// tokens or nextToken throws NoSuchElementException; extra tokens are ignored.
		if (resourceContextString == null || resourceContextString.equals("")) {
			resourceContextString = NO_RESOURCES;
		}
		// StringTokenizer skips empty tokens, so "a..b.c.d.e" yields the wrong fields instead of
		// an empty one.
		StringTokenizer resourceContextTokenizer = new StringTokenizer(resourceContextString, CONTEXT_DELIMITER);
		m_proxyIdentifier = new Identifier(ResourceTypeProxy.getInstance(), resourceContextTokenizer.nextToken());
		m_technologyIdentifier = new Identifier(ResourceTypeTechnology.getInstance(), resourceContextTokenizer.nextToken());
		m_environmentIdentifier = new Identifier(ResourceTypeEnvironment.getInstance(), resourceContextTokenizer.nextToken());
		m_apptierIdentifier = new Identifier(ResourceTypeApptier.getInstance(), resourceContextTokenizer.nextToken());
		m_instanceIdentifier = new Identifier(ResourceTypeInstance.getInstance(), resourceContextTokenizer.nextToken());
	}

	/*
	 * get the key representation of the context
	 */
	public String getKey() {
		// The key drives equals and hashCode, so changing identifiers through the setters changes
		// the hash of a context already stored in a hash collection.
		return new StringBuffer().append(getProxyContext()).append(CONTEXT_DELIMITER).append(getTechnologyCodeContext()).append(
				CONTEXT_DELIMITER).append(getEnvironmentNameContext()).append(CONTEXT_DELIMITER).append(getApptierContextValue()).append(
				CONTEXT_DELIMITER).append(getInstanceIdContext()).toString();
	}

	/*
	 * get the proxy context
	 */
	public String getProxyContext() {
		return m_proxyIdentifier.getValue();
	}

	/*
	 * get the environment context value
	 */
	public String getEnvironmentNameContext() {
		return m_environmentIdentifier.getValue();
	}

	/*
	 * get the technology code context value
	 */
	public String getTechnologyCodeContext() {
		return m_technologyIdentifier.getValue();
	}

	/*
	 * get the instance ID context value
	 */
	public String getInstanceIdContext() {
		return m_instanceIdentifier.getValue();
	}

	/*
	 * get the environment context id, '*' when defined on all environments
	 */
	public String getEnvironmentContextId() throws PssInternalException {
		String environmentName = getEnvironmentNameContext();
		if (environmentName.equals(ALL_PERMITTED)) {
			// Only "*" skips the lookup; "?" or "-" are passed to getEnvironmentId like a real
			// name.
			return (ALL_PERMITTED.toString());
		}
		else {
			return (ResourceTypeEnvironment.getInstance().getEnvironmentId(environmentName, true));
		}
	}

	/*
	 * set the environment context value
	 */
	public void setEnvironmentContext(String newEnvironmentContext) {
		m_environmentIdentifier.setValue(newEnvironmentContext);
	}

	/*
	 * set the apptier context value
	 */
	public void setApptierContext(String newApptierContext) {
		m_apptierIdentifier.setValue(newApptierContext);
	}

	/*
	 * set the technology context value
	 */
	public void setTechnologyContext(String newTechnologyContext) {
		m_technologyIdentifier.setValue(newTechnologyContext);
	}

	/*
	 * set the instance id context value
	 */
	public void setInstanceContext(String newTechnologyContext) {
		m_instanceIdentifier.setValue(newTechnologyContext);
	}

	/*
	 * check if the context contains another context
	 */
	public boolean containsIdentifier(Identifier otherIdentifier) throws PssInternalException {
		Identifier identifier = getIdentifierByType(otherIdentifier.getType());
		String otherValue = otherIdentifier.getValue();

		// The resolved identifier decides containment, so a general identifier such as "*" can
		// match a specific value.
		boolean isValue = identifier.isValue(otherValue);

		return isValue;
	}

	/*
	 * get an identifier based on its type
	 */
	private Identifier getIdentifierByType(ResourceType identifierType) throws PssInternalException {
		if ((identifierType instanceof ResourceTypeProxy)) {
			return m_proxyIdentifier;
		}
		else if ((identifierType instanceof ResourceTypeEnvironment)) {
			return m_environmentIdentifier;
		}
		else if ((identifierType instanceof ResourceTypeTechnology)) {
			return m_technologyIdentifier;
		}
		else if ((identifierType instanceof ResourceTypeApptier)) {
			return m_apptierIdentifier;
		}
		else if ((identifierType instanceof ResourceTypeInstance)) {
			return m_instanceIdentifier;
		}
		else {
			// Reached only for a resource type other than the five handled above.
			throw new InfraException(null, "invalid identifier type");
		}
	}

	/*
	 * check if a resource context is identical
	 */
	public boolean equals(PermissionResourceContext other) {
		return getKey().equals(other.getKey());
	}

	/*
	 * overrides object equals
	 */
	@Override
	public boolean equals(Object other) {
		if ((other instanceof PermissionResourceContext)) {
			return equals((PermissionResourceContext) other);
		}
		else {
			return false;
		}
	}

	/*
	 * generates the object key hash code
	 */
	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	/*
	 * check if the context is equals or more general that the given context
	 */
	public boolean equalsOrHigher(PermissionResourceContext other) {
		// Equal contexts pass directly; otherwise each of the five parts must accept the other's
		// value.
		if (equals(other)) {
			return true;
		}

		boolean containsByProxy = m_proxyIdentifier.isValue(other.m_proxyIdentifier.getValue());
		boolean containsByTechnology = m_technologyIdentifier.isValue(other.m_technologyIdentifier.getValue());
		boolean containsByEnvironment = m_environmentIdentifier.isValue(other.m_environmentIdentifier.getValue());
		boolean containsByApptier = m_apptierIdentifier.isValue(other.m_apptierIdentifier.getValue());
		boolean containsByInstance = m_instanceIdentifier.isValue(other.m_instanceIdentifier.getValue());

		return containsByProxy && containsByTechnology && containsByEnvironment && containsByApptier && containsByInstance;
	}

	/*
	 * checks if a context definition applies on a specified resource, based on the resource's full context value
	 */
	public boolean appliesOnResource(Resource<?> resource, boolean checkPartial) throws PssInternalException {
		/*
		 * is the context exactly the same as the resource?
		 */
		if (resource.getContextValue().equals(this)) {
			// Compares the resource's full context with this context using the key-based equals.
			return true;
		}

		/*
		 * resource all? in this case, no context can apply on it other than 'all'
		 */
		if ((resource instanceof ResourceAll)) {
			return false;
		}

		Resource<?> contextResource = getResource();

		/*
		 * resource context all? then applies on every resource
		 */
		if ((contextResource instanceof ResourceAll)) {
			return true;
		}

		/*
		 * resource any?
		 */
		else if ((resource instanceof ResourceAny)) {
			// Against an any resource only the resource type is compared, not the values.
			return (resource.getType().equals(contextResource.getType()));
		}

		/*
		 * check if the context resource delegates the resource
		 */
		else {
			// A proxy of "*" or "?" passes null, so delegation is checked without a proxy
			// restriction.
			ResourceProxy contextProxy = getContextProxyNullForAll();
			boolean delegates = contextResource.delegates(resource, checkPartial, contextProxy);
			return delegates;
		}
	}

	/*
	 * get the context proxy, return null if contains '*' or '?'
	 */
	private ResourceProxy getContextProxyNullForAll() throws PssInternalException {
		String proxyContext = getProxyContext();
		if ((proxyContext.equals(ALL_PERMITTED)) || (proxyContext.equals(ANY_PERMITTED))) {
			return null;
		}
		else {
			// Looked up by id; the cast assumes the proxy resource type returns a ResourceProxy.
			return (ResourceProxy) ResourceTypeProxy.getInstance().getResourceById(proxyContext);
		}
	}

	/*
	 * check if a specified resource type (for example all technologies) is defined on all resources
	 */
	public boolean definedOnAllResources(ResourceType resourceType) throws PssInternalException {
		Identifier identifier = getIdentifierByType(resourceType);
		return (identifier.isValue(ALL_PERMITTED));
	}

	/*
	 * get the apptier context value
	 */
	public String getApptierContextValue() {
		return m_apptierIdentifier.getValue();
	}

	/*
	 * returns the context value for an identifier based on a resource type
	 */
	private String getContextValue(ResourceType resourceType) throws PssInternalException {
		return (getIdentifierByType(resourceType)).getValue();
	}

	/*
	 * set the context value for an identifier based on a resource type
	 */
	private void setContextValue(ResourceType resourceType, String value) throws PssInternalException {
		(getIdentifierByType(resourceType)).setValue(value);
	}

	/*
	 * create a context that represents a resource and all its parents
	 */
	public static PermissionResourceContext buildFullContextForResource(Resource<?> resource) throws PssInternalException {
		// Starts from "*" in every position and fills in only the resource's own level, plus the
		// proxy when isPerProxy says so.
		PermissionResourceContext fullContext = new PermissionResourceContext(ALL_RESOURCES);

		if ((resource == null)||(resource instanceof ResourceAll)) {
			return fullContext;
		}
		else {
			PermissionResourceContext resourceContext = resource.getContextValue();
			ResourceType resourceType = resource.getType();
			// Only the value at the resource's own type is copied; parent levels stay "*".
			String contextValue = resourceContext.getContextValue(resource.getType());
			fullContext.setContextValue(resourceType, contextValue);

			/*
			 * check for resource proxies
			 */
			LinkedList<DbProxy> proxies = resource.getResourceProxies();
			if (isPerProxy(resource, proxies)) {
				// isPerProxy only returns true for exactly one proxy, so getFirst is the only
				// element.
				fullContext.setContextValue(ResourceTypeProxy.getInstance(), Integer.toString(proxies.getFirst().getId()));
			}

			return fullContext;
		}
	}

	/*
	 * create a context that represents a resource
	 */
	public static PermissionResourceContext buildFullContextForResource(ResourceType resourceType, String resourceContexValue)
			throws PssInternalException {
		PermissionResourceContext fullContext = new PermissionResourceContext(ALL_RESOURCES);
		fullContext.setContextValue(resourceType, resourceContexValue);
		return fullContext;
	}

	/*
	 * is a resource relevant to be defined on a specific proxy or is it proxy independent
	 */
	private static boolean isPerProxy(Resource<?> resource, LinkedList<DbProxy> resourceProxies) throws PssInternalException {
		/*
		 * single proxy?
		 */
		if ((resourceProxies.size() != 1)) {
			return false;
		}

		/*
		 * proxy-unique resources (environment, db)
		 */
		else if (!(resource instanceof ResourceTechnology)) {
			return true;
		}
		else {
			/*
			 * technologies (apptier)
			 */
			LinkedList<DbProxy> proxies = DbProxies.loadAll(false);
			if (proxies.size() > 1) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/*
	 * is a context specific or not
	 */
	private boolean specificContext(String context) {
		// Both "*" and "?" count as not specific; "-" counts as specific.
		return ((!context.equals(ALL_PERMITTED)) && (!context.equals(ANY_PERMITTED)));
	}

	/*
	 * get the lowest level object of the context
	 */
	public Resource<?> getResource() throws PssInternalException {
		/*
		 * any?
		 */
		if (getKey().equals(ANY_RESOURCES)) {
			return new ResourceAny();
		}

		/*
		 * all?
		 */
		else if (getKey().equals(ALL_RESOURCES)) {
			return new ResourceAll();
		}

		/*
		 * instance context?
		 */
		String instanceContext = getInstanceIdContext();
		// Checked from the most specific level up: instance, apptier, environment, technology,
		// proxy; the first specific level wins.
		if (specificContext(instanceContext)) {
			return ResourceTypeInstance.getInstance().getResourceById(instanceContext);
		}

		/*
		 * apptier context?
		 */
		String apptierContext = getApptierContextValue();
		if (specificContext(apptierContext)) {
			return ResourceTypeApptier.getInstance().getResourceById(apptierContext);
		}

		/*
		 * environment context?
		 */
		String environmentContext = getEnvironmentNameContext();
		if (specificContext(environmentContext)) {
			// Environments are looked up by name; the other levels by id.
			return ResourceTypeEnvironment.getInstance().getEnvironmentByName(environmentContext, true);
		}

		/*
		 * technology context?
		 */
		String technologyContext = getTechnologyCodeContext();
		if (specificContext(technologyContext)) {
			return ResourceTypeTechnology.getInstance().getResourceById(technologyContext);
		}

		/*
		 * proxy context?
		 */
		String proxyContext = getProxyContext();
		if (specificContext(proxyContext)) {
			return ResourceTypeProxy.getInstance().getResourceById(proxyContext);
		}

		/*
		 * all is the final option
		 */
		return new ResourceAll();
	}

	/*
	 * does the context grant permission over another context
	 */
	public boolean delegates(PermissionResourceContext otherContext) throws PssInternalException {
		/*
		 * all resources, any other resource or the same resource?
		 */
		if ((getKey().equals(ALL_RESOURCES)) || (otherContext.getKey().equals(ANY_RESOURCES)) || (equals(otherContext))) {
			return true;
		}

		/*
		 * get the resources of the context and other contexts
		 */
		Resource<?> otherResource = otherContext.getResource();

		/*
		 * all is more general, so no other context delegates it (as long as the resources themselves are not the same)
		 */
		if ((otherResource instanceof ResourceAll)) {
			return false;
		}
		/*
		 * check delegation in all other cases
		 */
		else {
			Resource<?> resource = getResource();
			ResourceProxy contextProxy = getContextProxyNullForAll();
			return resource.delegates(otherResource, false, contextProxy);
		}
	}

	/*
	 * set the proxy context
	 */
	public void setProxyContext(String proxyId) {
		m_proxyIdentifier.setValue(proxyId);
	}

	/*
	 * clone context
	 */
	public PermissionResourceContext cloneContext() {
		// Rebuilt from the key, so the clone has no shared identifiers and later setter calls do
		// not affect the original.
		PermissionResourceContext cloned = new PermissionResourceContext(getKey());
		return cloned;
	}

	/*
	 * does the context and a resource have equal context at the resources level
	 */
	public boolean equalsContextValue(Resource<?> resource) throws PssInternalException {
		// Compares only the level of the resource's own type; other levels are ignored.
		return (getContextValue(resource.getType()).equals(resource.getContextValue().getContextValue(resource.getType())));
	}

	/*
	 * is a context relevant for a permission definition
	 */
	public boolean isRelevantFor(Permission permission) {
		/*
		 * special case for MONITOR_VIEW
		 */
		if (!(permission.equals(UserPermissionsManager.MONITOR_VIEW))) {
			return true;
		}

		/*
		 * relevant only when technology, instance and apptier are all 'all'
		 */
		if (m_technologyIdentifier.isAllPermitted() && m_instanceIdentifier.isAllPermitted() && m_apptierIdentifier.isAllPermitted()) {
			return true;
		}
		else {
			return false;
		}
	}

	/*
	 * returns the string representation of the resource context
	 */
	@Override
	public String toString() {
		// Uses each Identifier's toString rather than getValue, so the result may differ from
		// getKey.
		String result = new StringBuffer().append(m_proxyIdentifier).append(".").append(m_technologyIdentifier).append(".").append(
				m_environmentIdentifier).append(".").append(m_apptierIdentifier).append(".").append(m_instanceIdentifier).toString();
		return result;
	}
}
