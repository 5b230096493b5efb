package com.sydalia.infra.ui;

import static com.sydalia.shared.util.requests.HandlerRequests.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The UI access service on the main focal point: a part of the screens is open to a user who holds
 * every permission that its registry settings name.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class UiAccessHandlerTest {

	private static String access(String userId, String uiIdentifier) throws Exception {
		// full-access is the text true or false.
		return ask(new UiAccessHandler(), "check-ui-access", userId, "ui-identifier", uiIdentifier).getChildText("full-access");
	}

	@Test
	void opensAPartToAUserWithItsPermissions() throws Exception {
		// User 3 holds every permission this identifier's settings name; user 1 lacks at least
		// one.
		assertEquals("true", access("3", "admin.environments.add"));
		assertEquals("false", access("1", "admin.environments.add"));
	}

	@Test
	void closesAPartThatTheSettingsDoNotName() throws Exception {
		// An identifier that no setting names is closed, not answered with an error.
		assertEquals("false", access("3", "admin.unknown"));
	}

	@Test
	void asksForTheIdentifierOfThePart() throws Exception {
		// Without ui-identifier the answer is an error element, not a false.
		assertTrue(ask(new UiAccessHandler(), "check-ui-access", "3").getChild("error").getChildText("description")
				.contains("ui-identifier element is missing"));
	}
}
