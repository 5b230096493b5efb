/*
 * Applies role changes described in an XML parameters file through the command line, running
 * locally on the main JVM. doWorkOnMainJvm reads the file named by the roles-parametersfile
 * argument and treats the root as one role request when it has no role children, or otherwise
 * handles each role child in turn. Each request is turned into Parameters and dispatched by its
 * action value to addRole, editRole or deleteRole. Those methods build lists of permissions,
 * proxies and resources from the nested complex parameters and pass them to the Roles singleton,
 * acting as the i3-user argument's user. After the requests are handled, the roles cache is
 * cleared, and failures from a multi-role file are gathered into one exception.
 */
package com.sydalia.infra.cli.drivers.roles;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexParameterAttribute;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.core.RolesCache;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.types.TechnologyCodePeopleSoft;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.roles.core.resources.ResourceInstance;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class DriverRoleActions extends DriverRunThroughMainLocally{
	
	/**
	 * Optional parameter read only by editRole; when present and different from role-name it
	 * renames the role.
	 */
	public static final String ROLE_NEW_NAME_PARAMETER = "role-new-name";
	/**
	 * Parameter name whose value picks the handler in handleRole, and which addError echoes into
	 * each failure line.
	 */
	public static final String				ACTION				= "action";
	public static final String				ACTION_ADD			= "add";
	public static final String				ACTION_EDIT			= "edit";
	public static final String				ACTION_DELETE		= "delete";
	/**
	 * Child element name that marks one role request inside the parameters file.
	 */
	public static final String				ROLE				= "role";

	
	/**
	 * Registers the roles-parametersfile argument before the base class adds its own, so
	 * getArgument can read it in doWorkOnMainJvm.
	 */
	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("roles-parametersfile");
		
		super.addValidArguments();
	}
	

	/**
	 * Returns false, so this driver declares no permission check of its own; role changes are
	 * still attributed to the user from getUser.
	 */
	@Override
	protected boolean isPermissionsCheckRequired() {		
		return false;
	}
	

	@Override
	public void doWorkOnMainJvm() throws PssInternalException {
		
		String parametersFile = getArguments().getArgument("roles-parametersfile", true);
		
		File file = new File(parametersFile);
		
		// A missing file is reported up front rather than left to XmlBuilder.
		if(!file.exists()){
			InfraException e = new InfraException(null, "file '" + parametersFile + "' not found.");
			e.setErrorNumber(17874);
			e.setParameter("file-name", parametersFile);
			throw e;
		}
		
		XmlBuilder builder = new XmlBuilder(parametersFile);
		Element rootElement = builder.getRoot();
				
		List<Element> roles = rootElement.getChildren(ROLE);
		
		// With no role children, the root itself is the single request; any exception from it
		// propagates directly, so the cache is cleared only when it succeeds.
		if(roles.size() == 0){
			handleRole(rootElement);
			
			handleCache();
			
			return;
		}
		
		// actionIndex is 1-based because it is incremented before handleRole, so the first role is
		// reported as action #1.
		boolean hasErrors = false;
		int actionIndex = 0;
		LinkedList<String> errors = new LinkedList<String>();
		
		// Each role is tried independently: a failure is logged, recorded in errors and the loop
		// moves on, so earlier successes stay applied.
		for(Element role : XmlUtility.getChildren(rootElement, ROLE)){
			// If we fail on one role, we move to the next one
			try{
				actionIndex++;
				handleRole(role);
			}catch(PssInternalException e){
				CliLogger.getLogger().fine("handling role failed, see log file for more details.");
				CliLogger.getLogger().warning("1002302", e);
				addError(errors, actionIndex, role, "role-name", e);
				hasErrors = true;
				CliLogger.getLogger().fine("continuing to the next role...");
			}
		}
		
		// The cache is cleared once after all roles, whether or not some failed, so successful
		// changes are visible afterwards.
		handleCache();
		
        // The combined exception carries the formatted error lines and turns off its own logging,
        // since each failure was already logged as a warning.
        if (hasErrors) {
            InfraException e = new InfraException(null,
                                                  "there were problems handling some of the roles, see log file for more details.");
            e.setErrorNumber(17860);
            e.setParameter("errors", getErrors(errors));
            e.setPerformLog(false);
            throw e;
        }
	}
	

	/**
	 * Joins the recorded lines with a leading blank line and a trailing newline; for entries A and
	 * B the result is "\n\nA\nB\n", and for an empty list it is "\n\n".
	 */
	public static String getErrors(LinkedList<String> errors) {
		String error = "\n";
		
		for(String action : errors){
			error += "\n" + action;
		}
		error += "\n";
		return error;
	}
	

	/**
	 * Builds one readable failure line from the failing element; role is the parameter name to
	 * echo, not a role value. For example, index 2, action edit and role-name ops give "action #2
	 * (action='edit',role-name='ops') has failed, reason: " followed by the exception message.
	 */
	public static void addError(LinkedList<String> errors, int actionIndex, Element action, String role, PssInternalException e) throws PssInternalException {
		
		Parameters p = ParametersXml.produce(action);
		
		String actionType = p.getParameterValue(ACTION, false);

		String roleName = p.getParameterValue(role, false);
		// Absent values are printed as the text null so the line keeps its shape.
		if(actionType == null){
			actionType = "null";
		}
		if(roleName == null){
			roleName = "null";
		}

		String errorString = "action #" + actionIndex + " (" +
		                              "action='" + actionType + "'," +
		                              role + "='" + roleName + "') has failed, reason: " + e.getMessage();
		
		errors.add(errorString);
	}
	

	/**
	 * Loads the acting user from the required i3-user argument; each add, edit or delete call
	 * loads it again.
	 */
	private User getUser() throws PssInternalException{
		return User.loadByName(getArguments().getArgument("i3-user", true));
	}
	

	/**
	 * Both action and role-name are required here, so a request missing either fails before any
	 * change is made.
	 */
	private void handleRole(Element role) throws PssInternalException{
		
		Parameters p = ParametersXml.produce(role);
		
		String action = p.getParameterValue(ACTION, true);
		String roleName = p.getParameterValue("role-name", true);
		
		CliLogger.getLogger().fine("handling " + roleName + " action " + action);
		
		// Matching is case-sensitive: only the exact strings add, edit and delete are accepted.
		if(action.equals(ACTION_ADD)){
			addRole(p);
		}else if(action.equals(ACTION_EDIT)){
			editRole(p);
		}else if(action.equals(ACTION_DELETE)){
			deleteRole(p);
		}else{
			InfraException e = new InfraException(null, "unknown action.");
			e.setErrorNumber(17867);
			e.setParameter("action", action);
			e.setParameter("valid-values", "(" + ACTION_ADD + ", " + ACTION_EDIT + ", " + ACTION_DELETE + ")");
			throw e;
		}
		
		CliLogger.getLogger().fine(action + " role '" + roleName + "' done.");
	}
	

	/**
	 * Clears the roles cache with the flag arguments as given, after all changes in the file have
	 * been applied.
	 */
	private void handleCache()throws PssInternalException{
		RolesCache.clearCache(false, true, null);
	}
	

	private void deleteRole(Parameters p) throws PssInternalException {
		
		// Deletion is refused while LDAP management is on, before the role name is even read.
		if(LDAPServices.isUsingLDAPManagment()){
			InfraException e = new InfraException(null, "LDAP configuration in registry is turned on, cannot delete role via CLI.");
			e.setErrorNumber(17865);
			throw e;
		}
		
		String roleName = p.getParameterValue("role-name", true);
		
		Roles.getInstance().deleteRole(roleName, getUser(), false);
	}
	
	
	/**
	 * Updates an existing role. Permissions, resources and proxies are each built from their
	 * optional parameters, and an absent parameter leaves its list empty.
	 */
	private void editRole(Parameters p) throws PssInternalException {
		
		String roleName = p.getParameterValue("role-name", true);
		String roleNewName = p.getParameterValue(ROLE_NEW_NAME_PARAMETER, false);
		
		// Under LDAP management only a real rename is blocked; omitting role-new-name or repeating
		// the same name still lets scope, permissions and resources be edited.
		if(roleNewName != null && !roleNewName.equals(roleName) && LDAPServices.isUsingLDAPManagment()){
			InfraException e = new InfraException(null, "LDAP configuration in registry is turned on, cannot change role name via CLI.");
			e.setErrorNumber(17866);
			throw e;
		}
				
		String roleResourcesScope = p.getParameterValue("role-scope", false);
		
		// Without role-scope, the scope defaults to the stored role's resource type text, so the
		// role must already exist.
		if(roleResourcesScope == null){
			roleResourcesScope = Roles.getInstance().getRoleByName(roleName, true).getResourceType().toString();
		}
		
		ComplexParameter permissionsParameter = getPermissions(p);
		
		Parameter resourcesParameter = getResources(p);
		
		ComplexParameter proxiesParameter = getProxies(p);
		
		LinkedList<Permission> permissions = new LinkedList<Permission>();
		handlePermissions(permissions, permissionsParameter);
		
		LinkedList<DbProxy> proxies = new LinkedList<DbProxy>();
		handleProxies(proxies, roleResourcesScope, proxiesParameter);
		
		LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
		handleResources(resources, roleResourcesScope, resourcesParameter);
		
		Roles.getInstance().updateRole(roleName	, roleNewName, roleResourcesScope, permissions, resources, proxies, getUser(), false);
	}
	
	
	/**
	 * Reads the optional nodes complex parameter, verified against the attribute name node-name;
	 * handleProxies later reads that attribute from each entry.
	 */
	private ComplexParameter getProxies(Parameters p) throws PssInternalException{
		ComplexParameter parameter = p.getParameterVerifyComplex("nodes", false, "node-name");
		return parameter;
	}
	

	/**
	 * Resources take two shapes: the literal value all=true (any case) is kept as a plain
	 * parameter, which handleResources turns into a single ResourceAll; any other value must be a
	 * complex parameter listing individual resources.
	 */
	private Parameter getResources(Parameters p) throws PssInternalException{
		Parameter parameter = null;
		
		if("all=true".equalsIgnoreCase(p.getParameterValue("resources", false))){
			parameter = p.getParameter("resources", false);
		}else{
			parameter = p.getParameterVerifyComplex("resources", false);
		}
		
		return parameter;
	}
	

	/**
	 * Reads the optional permissions complex parameter, verified against permission-type and
	 * permission-operation, the two attributes getPermission requires.
	 */
	private ComplexParameter getPermissions(Parameters p) throws PssInternalException{
		ComplexParameter parameter = p.getParameterVerifyComplex("permissions", false, "permission-type", "permission-operation");
		return parameter;
	}
	

	/**
	 * Creates a role; unlike edit, role-scope is required and LDAP management blocks the whole
	 * action.
	 */
	private void addRole(Parameters p) throws PssInternalException {
		if(LDAPServices.isUsingLDAPManagment()){
			InfraException e = new InfraException(null, "LDAP configuration in registry is turned on, cannot add role via CLI.");
			e.setErrorNumber(17864);
			throw e;
		}
		
		String roleName = p.getParameterValue("role-name", true);
		
		String roleResourcesScope = p.getParameterValue("role-scope", true);
		
		ComplexParameter permissionsParameter = getPermissions(p);
		
		Parameter resourcesParameter = getResources(p);
		
		// The proxies are typed as a plain Parameter here; handleProxies accepts either form and
		// only uses a ComplexParameter.
		Parameter proxiesParameter = getProxies(p);
		
		LinkedList<Permission> permissions = new LinkedList<Permission>();
		handlePermissions(permissions, permissionsParameter);

		LinkedList<DbProxy> proxies = new LinkedList<DbProxy>();
		handleProxies(proxies, roleResourcesScope, proxiesParameter);
		
		LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
		handleResources(resources, roleResourcesScope, resourcesParameter);
		
		Roles.getInstance().addNewRole(roleName, roleResourcesScope, permissions, resources, proxies, getUser(), false);
	}
	

	/**
	 * Fills proxies only for a TECHNOLOGY scope (any case) with a complex nodes parameter; for
	 * other scopes or shapes, nodes are ignored without error.
	 */
	private void handleProxies(LinkedList<DbProxy> proxies,
	                           String roleResourcesScope,
	                           Parameter proxiesParameter) throws PssInternalException {
		if((proxiesParameter == null) || 
		   !roleResourcesScope.equalsIgnoreCase("TECHNOLOGY")){
			return;
		}
		if (!(proxiesParameter instanceof ComplexParameter)) {
			return;
		}		
		

		ComplexParameter proxiesDefinition = (ComplexParameter) proxiesParameter;
		
		for (ComplexSubParameter proxyDefinition : proxiesDefinition.getSubParameters()) {
			
			// Each node-name is an alias resolved through DbProxy.loadByAlias; the true flag is
			// passed for each lookup.
			DbProxy proxy = DbProxy.loadByAlias(proxyDefinition.getAttributeValue("node-name", true), true);
			proxies.add(proxy);
		}
	}
	

	/**
	 * Turns the resources parameter into Resource objects for the role's scope; an absent
	 * parameter leaves the list empty.
	 */
	private void handleResources(LinkedList<Resource<?>> resources,
	                             String roleResourcesScope,
	                             Parameter resourcesParameter) throws PssInternalException {

		if (resourcesParameter == null) {
			return;
		}

		ResourceType resourcesType = ResourcesFactory.produce(roleResourcesScope, false);
		
		// A scope the factory cannot resolve, or one resolving to the proxy type, is rejected;
		// proxies are handled through nodes instead.
		if((resourcesType == null) || 
		   (resourcesType instanceof ResourceTypeProxy)){
			InfraException e = new InfraException(null, "unknown scope.");
			e.setErrorNumber(17868);
			e.setParameter("resource-type", roleResourcesScope);
			throw e;
		}

		if (!(resourcesParameter instanceof ComplexParameter)) {
			resources.add(new ResourceAll());
			return;
		}

		ComplexParameter resourcesDefinition = (ComplexParameter) resourcesParameter;
		
		// An explicit but empty resource list is an error, unlike an absent one.
		if(resourcesDefinition.isEmpty()){
			InfraException e = new InfraException(null, "resources must be specified.");
			e.setErrorNumber(17862);
			throw e;
		}

		for (ComplexSubParameter resourceDefinition : resourcesDefinition.getSubParameters()) {

			Resource<?> resource = getResource(resourcesType, resourceDefinition);
			// A null resource means the entry lacks the attributes its scope needs, such as an
			// environment scope entry without environment-name.
			if (resource == null) {
				InfraException e = new InfraException(null, "resource parameter does not match resource scope definition.");
				e.setErrorNumber(17863);
				e.setParameter("resource-definition", resourceDefinition.toString());
				e.setParameter("role-resource-scope", roleResourcesScope);
				throw e;
			}
			// Instance resources of PeopleSoft technology are refused, so the whole request fails
			// even if other entries were valid.
			if(isPeopleSoftInstance(resource)) {
			    throw new InfraException(17890, "Invalid permission definition, granting permission on " + 
			            new TechnologyCodePeopleSoft().getResourceText() +
			            " instances is not allowed.");
			}
			resources.add(resource);
		}
	}
	

	/**
	 * The instanceof test short-circuits, so the cast to DbInstance only happens for instance
	 * resources.
	 */
	private boolean isPeopleSoftInstance(Resource<?> resource) throws PssInternalException {
		return resource instanceof ResourceInstance && 
		       RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT.equals(
		               ((DbInstance) resource.getActualResource()).getTechnologyCode());
	}


	/**
	 * Absent permissions leave the list empty; a present but empty list is an error, and any bad
	 * entry fails the whole request.
	 */
	private void handlePermissions(LinkedList<Permission> permissions, ComplexParameter permissionsParameter) throws PssInternalException {
		
		if(permissionsParameter == null){
			return;
		}
		if(permissionsParameter.isEmpty()){
			InfraException e = new InfraException(null, "permissions must be specified.");
			e.setErrorNumber(17876);
			throw e;
		}
		
		for(ComplexSubParameter permissionDefinition : permissionsParameter.getSubParameters()){
			
			Permission permission = getPermission(permissionDefinition);
			
			permissions.add(permission);
		}
	}
	

	/**
	 * Dispatches on the resolved scope type to the matching builder; each returns null when its
	 * needed attributes are missing. A type outside these four ends in the unknown-scope error.
	 */
	private Resource<?> getResource(ResourceType resourceType, ComplexSubParameter resourceDefinition) throws PssInternalException {
		
		if(resourceType instanceof ResourceTypeTechnology){
			
			return getResourceTechnology(resourceDefinition);
		}
		
		if(resourceType instanceof ResourceTypeEnvironment){
			
			return getResourceEnvironment(resourceDefinition);
		}
		
		if(resourceType instanceof ResourceTypeApptier){
			
			return getResourceApptier(resourceDefinition);
		}
		
		if(resourceType instanceof ResourceTypeInstance){
			return getResourceInstance(resourceDefinition);
		}

		InfraException e = new InfraException(null, "unknown scope.");
		e.setErrorNumber(17868);
		e.setParameter("resource-type", resourceType.toString());
		throw e;
	}
		
		
	private Resource<?> getResourceInstance(ComplexSubParameter resourceDefinition) throws PssInternalException {
		
		// if the instance is global unique we don't need to get the server id/env.
		ComplexParameterAttribute instanceNameAttribute = resourceDefinition.getAttribute("instance-name");
		
		if (instanceNameAttribute == null) {
			return null;
		}

		// server-name is optional; getServer returns null without it, which steers getInstanceId
		// away from the server lookup.
		ComplexParameterAttribute serverNameAttribute = resourceDefinition.getAttribute("server-name");
		DbServer dbServer = getServer(resourceDefinition, serverNameAttribute);
		
		ComplexParameterAttribute technologyCodeAttribute = resourceDefinition.getAttribute("technology-code");
		int instanceId = getInstanceId(instanceNameAttribute, dbServer, technologyCodeAttribute);
		
		return ResourceTypeInstance.getInstance().getResourceById(instanceId);
	}
	

	/**
	 * Resolves a server by name alone when loadByNameIfOnlyOne finds one; otherwise
	 * environment-name becomes required and the server is looked up under that environment's
	 * proxy.
	 */
	private DbServer getServer(ComplexSubParameter resourceDefinition, ComplexParameterAttribute serverNameAttribute) throws PssInternalException {
		
		if(serverNameAttribute == null){
			return null;
		}
		
		DbServer dbServer = DbServer.loadByNameIfOnlyOne(serverNameAttribute.getValue(), false, true);
		if (dbServer != null) {
			return dbServer;
		}
		
		ComplexParameterAttribute environmentNameAttribute = resourceDefinition.getAttribute("environment-name");
		if(environmentNameAttribute == null){
			InfraException e = new InfraException(null, "environment must be specified");
			e.setErrorNumber(17891);
			e.setParameter("server", serverNameAttribute.getValue());
			throw e;
		}
		
		DbEnvironment dbEnvironment = DbEnvironment.loadByName(environmentNameAttribute.getValue(), true);
		return DbServer.loadByProxyAndName(dbEnvironment.getProxy(), serverNameAttribute.getValue(), true, true);
	}
	

	/**
	 * An app tier needs both environment-name and apptier-name, since tier names are looked up
	 * within an environment; the tier is loaded by name and then fetched again as a resource by
	 * its id.
	 */
	private Resource<?> getResourceApptier(ComplexSubParameter permissionDefinition) throws PssInternalException {
		int apptierId;
		
		ComplexParameterAttribute environemntNameAttribute = permissionDefinition.getAttribute("environment-name");
		ComplexParameterAttribute apptierNameAttribute = permissionDefinition.getAttribute("apptier-name");
		
		if((environemntNameAttribute == null) || (apptierNameAttribute == null)){
			return null;
		}
		
		apptierId =  DbAppTier.loadByEnvironmentAndName(DbEnvironment.loadByName(environemntNameAttribute.getValue(), true), 
		                                                apptierNameAttribute.getValue(), 
		                                                true).getId();
		
		return ResourceTypeApptier.getInstance().getResourceById(apptierId);
	}
	

	/**
	 * An environment resource needs only environment-name and is looked up by that name.
	 */
	private Resource<?> getResourceEnvironment(ComplexSubParameter permissionDefinition) throws PssInternalException {
		ComplexParameterAttribute environemntNameAttribute = permissionDefinition.getAttribute("environment-name");
		
		if(environemntNameAttribute == null){
			return null;
		}
		
		return ResourceTypeEnvironment.getInstance().getEnvironmentByName(environemntNameAttribute.getValue(), true);
	}


	/**
	 * A technology resource is looked up directly by the technology-code value.
	 */
	private Resource<?> getResourceTechnology(ComplexSubParameter resourceDefinition) throws PssInternalException {

		ComplexParameterAttribute technologyCodeAttribute = resourceDefinition.getAttribute("technology-code");
		if(technologyCodeAttribute == null){
			return null;
		}

		return ResourceTypeTechnology.getInstance().getResourceById(technologyCodeAttribute.getValue());
	}
	

	/**
	 * Chooses the narrowest lookup the attributes allow: server plus technology code, then
	 * technology code alone with a globally unique name, then the name alone as unique. A server
	 * given without technology-code is resolved but not used here.
	 */
	private int getInstanceId(ComplexParameterAttribute instanceNameAttribute, DbServer dbServer, ComplexParameterAttribute technologyCodeAttribute) throws PssInternalException {
		int instanceId;
		String instanceName = instanceNameAttribute.getValue();
		
		if(dbServer != null && technologyCodeAttribute != null){
			TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technologyCodeAttribute.getValue());
			instanceId = DbInstance.loadByServerTechnologyAndName(dbServer, technologyCode, instanceName, true, true).getId();
		
		}else if(technologyCodeAttribute != null){
			TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technologyCodeAttribute.getValue());
			instanceId = DbInstance.loadByTechnologyAndNameGlobalUnique(technologyCode, instanceName, true, true).getId();
		}else{
			instanceId = DbInstance.loadByNameUnique(instanceName, true, true).getId();
		}
		return instanceId;
	}
	

	/**
	 * Both attributes are required; the factory builds the permission from the type and operation
	 * strings, for example a type and its operation from one permissions entry.
	 */
	private Permission getPermission(ComplexSubParameter permissionDefinition) throws PssInternalException {
		String permissionType = permissionDefinition.getAttributeValue("permission-type", true);
		String permissionOperation = permissionDefinition.getAttributeValue("permission-operation", true);
		return PermissionsFactory.produce(permissionType, permissionOperation);
	}	
}
