package com.sydalia.infra.roles;

import static com.sydalia.shared.util.requests.HandlerRequests.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.util.List;

import org.jdom.Element;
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
		List<?> users = ask(new RolesHandler(), "get-users", "3").getChild("rowset").getChildren("row");
		assertEquals(3, users.size());
		assertEquals("guest", ((Element) users.get(1)).getChildText("user-name"));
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
			boolean granted = "ADMINISTRATE.VIEW".equals(key) || key.startsWith("MONITOR.");
			assertEquals(Boolean.toString(granted), permission.getChildText("selected"));
		}
	}

	@Test
	void refusesAProxyScopedAdministratorAndAGuest() throws Exception {
		assertEquals("17859", ask(new RolesHandler(), "get-users", "1").getChild("error").getChildText("code"));
		assertEquals("17859", ask(new RolesHandler(), "get-roles", "2").getChild("error").getChildText("code"));
	}

	@Test
	void asksForTheScopeOfTheRole() throws Exception {
		String description = ask(new RolesHandler(), "get-role-permissions", "3", "role-id", "1").getChild("error").getChildText("description");
		assertEquals(true, description.contains("role-scope element is missing"));
	}
}
