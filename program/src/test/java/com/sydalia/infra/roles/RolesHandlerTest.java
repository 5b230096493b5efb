/*
 * Runs the roles handler in-process against the focal point's installed root, with no listener
 * between. Requests go through HandlerRequests, where the third argument of ask is the login user
 * id: user 3 is served, and users 1 and 2 get error 17859. The tests list users and a user's
 * roles, mark the permissions a role grants, add and edit a TECHNOLOGY-scoped role, and update a
 * permission's contexts directly. addNewRoleRequest builds the add-new-role request that two of
 * these tests use.
 */
package com.sydalia.infra.roles;

import static com.sydalia.shared.util.requests.HandlerRequests.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.requests.HandlerRequests;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionKey;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The in-roles service on the focal point: users, roles and permissions from the installed root's
 * database, given only to a user whose technology-scoped role administers the platform.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class RolesHandlerTest {

	@Test
	void listsUsersAndRolesToTheManager() throws Exception {
		// The seed answers three users; the one at index 1 is guest.
		List<?> users = ask(new RolesHandler(), "get-users", "3").getChild("rowset").getChildren("row");
		assertEquals(3, users.size());
		assertEquals("guest", ((Element) users.get(1)).getChildText("user-name"));
		// User 1 holds two roles, and the first one listed is PROXY-scoped.
		List<?> roles = ask(new RolesHandler(), "get-user-roles", "3", "user-id", "1").getChild("rowset").getChildren("row");
		assertEquals(2, roles.size());
		assertEquals("PROXY", ((Element) roles.get(0)).getChildText("role-scope"));
	}

	@Test
	void marksThePermissionsThatARoleGrants() throws Exception {
		List<?> rows = ask(new RolesHandler(), "get-role-permissions", "3", "role-id", "1", "role-scope", "PROXY")
				.getChild("rowset").getChildren("row");
		// the administrator's full control of monitoring holds each monitoring operation
		for (Object row : rows) {
			Element permission = (Element) row;
			String key = permission.getChildText("PERMISSION_KEY");
			// Every other key must come back with selected set to "false"; the text is compared as
			// Boolean.toString gives it.
			boolean granted = "ADMINISTRATE.VIEW".equals(key) || key.startsWith("MONITOR.");
			assertEquals(Boolean.toString(granted), permission.getChildText("selected"));
		}
	}

	/** The GUI names no resource for a role on all of them; the role's permission is stored on all resources. */
	@Test
	void addsARoleWhosePermissionIsStoredOnAllResources() throws Exception {
		Element request = addNewRoleRequest("Viewers");
		Element response = HandlerRequests.call(new RolesHandler(), "test", new Document(new Element("requests").addContent(request)))
				.getRootElement().getChild("response");
		// The supplier prints the whole response only when the assertion fails.
		assertEquals(null, response.getChild("error"), () -> new XMLOutputter().outputString(response));
		DbRolesPermissions stored = DbRolesPermissions.loadByRoleId(Roles.getInstance().getRoleByName("Viewers", true).getKey());
		assertEquals(1, stored.size());
		// The empty resources element stores one row whose context has all five parts as
		// wildcards.
		assertEquals("*.*.*.*.*", stored.get(0).getContextString());
	}

	/** The CLI's edit of a role passes the role's name as its new name when the name stays. */
	@Test
	void editsARoleThatKeepsItsName() throws Exception {
		Element request = addNewRoleRequest("Keepers");
		// A clone goes into the document, so the original request stays without a parent while
		// RequestsCommonData reads it below.
		HandlerRequests.call(new RolesHandler(), "test", new Document(new Element("requests").addContent((Element) request.clone())));
		// The old and new names are the same; user 3 is loaded as the one who edits.
		Roles.getInstance().updateRole("Keepers", "Keepers", "TECHNOLOGY", RequestsCommonData.getPermissions(request),
				RequestsCommonData.getResources(request), RequestsCommonData.getNodes(request), Users.getInstance().loadUserById(3), true);
		assertEquals("Keepers", Roles.getInstance().getRoleByName("Keepers", true).getName());
	}

	/** A technology given to a permission on all resources of proxy 1 takes the all context's place there. */
	@Test
	void aResourceTakesThePlaceOfTheAllContextOfItsProxy() throws Exception {
		Permission permission = new Permission(new PermissionKey("MONITOR", "VIEW"));
		HashMap<String, PermissionResourceContext> contexts = new HashMap<String, PermissionResourceContext>();
		// A context key has five dotted parts: proxy 1 here, with every other part a wildcard.
		contexts.put("1.*.*.*.*", new PermissionResourceContext("1.*.*.*.*"));
		permission.setContexts(contexts);
		// The map given to setContexts is checked afterwards, so the entry is replaced in that
		// same map: 1.*.*.*.* becomes 1.OR.*.*.* and is the only key left.
		permission.updateResources(ResourceTypeTechnology.getInstance().getResourceById("OR"), true);
		assertEquals("[1.OR.*.*.*]", contexts.keySet().toString());
	}

	private static Element addNewRoleRequest(String roleName) {
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", "add-new-role");
		// Login user 3 is the one the other tests show is served; the request names no resource.
		for (String[] child : new String[][] {{"login-user-id", "3"}, {"session-id", "roles"}, {"role-name", roleName}, {"role-scope", "TECHNOLOGY"}})
			request.addContent(new Element(child[0]).setText(child[1]));
		return request.addContent(new Element("permissions").addContent(new Element("permission").setAttribute("permission-type", "MONITOR")
				.setAttribute("permission-operation", "VIEW"))).addContent(new Element("resources"));
	}

	@Test
	void refusesAProxyScopedAdministratorAndAGuest() throws Exception {
		// A proxy-scoped administrator (user 1) and a guest (user 2) both get the same refusal
		// code.
		assertEquals("17859", ask(new RolesHandler(), "get-users", "1").getChild("error").getChildText("code"));
		assertEquals("17859", ask(new RolesHandler(), "get-roles", "2").getChild("error").getChildText("code"));
	}

	@Test
	void asksForTheScopeOfTheRole() throws Exception {
		// role-id alone is not enough: without role-scope the handler answers with an error
		// description.
		String description = ask(new RolesHandler(), "get-role-permissions", "3", "role-id", "1").getChild("error").getChildText("description");
		assertEquals(true, description.contains("role-scope element is missing"));
	}
}
