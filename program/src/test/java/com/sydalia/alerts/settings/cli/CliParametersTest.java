/*
 * Exercises the parameter classes and the action factory directly, with no database. Each
 * parameter is built from its raw text, checked by validate, and only then read. A failed check
 * throws PssInternalException with an error number, while reading a list before validate throws
 * PssInternalRuntimeException.
 */
package com.sydalia.alerts.settings.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.alerts.settings.cli.actions.CliActionsFactory;
import com.sydalia.alerts.settings.cli.actions.RemoveActionsAction;
import com.sydalia.alerts.settings.cli.parameters.ActionAlertLevelParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionAlertReoccurrenceParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionEmailAddressParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionTypeParameter;
import com.sydalia.alerts.settings.cli.parameters.ActionsParameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The checks of the metric-settings actions' parameters and the choice of the action.
 */
class CliParametersTest {

	@Test
	void theActionIsFoundByItsName() throws Exception {
		// getAction picks the action class by its name; an unknown name throws
		// PssInternalException whose message names it.
		assertTrue(CliActionsFactory.getAction("1", "remove-actions", new Parameters()) instanceof RemoveActionsAction);
		PssInternalException e = assertThrows(PssInternalException.class,
				() -> CliActionsFactory.getAction("1", "rename-metrics", new Parameters()));
		assertTrue(e.getMessage().contains("rename-metrics"));
	}

	@Test
	void actionTypesAreCheckedIgnoringCaseAndSpaces() throws Exception {
		// Entries are trimmed but keep their case, so "mail, SNMP" yields mail and SNMP. The all
		// indication is "0" because all was not given.
		ActionsParameter actions = new ActionsParameter("mail, SNMP");
		actions.validate();
		assertEquals(Arrays.asList("mail", "SNMP"), actions.getValues());
		assertEquals("0", actions.getAllIndication());

		// A single type is accepted with surrounding spaces and in any case.
		new ActionTypeParameter(" Program ").validate();
		// An unknown type anywhere in the list fails the whole list with 11906.
		PssInternalException e = assertThrows(PssInternalException.class, () -> new ActionsParameter("mail,fax").validate());
		assertEquals(11906, e.getErrorNumber());
	}

	@Test
	void allStandsForEveryValueAndEndsTheList() throws Exception {
		// all ends the list: later entries are dropped without a check, so fax passes here, the
		// values are just all and the indication becomes "1".
		ActionsParameter actions = new ActionsParameter("all,fax");
		actions.validate();
		assertEquals(Arrays.asList("all"), actions.getValues());
		assertEquals("1", actions.getAllIndication());
	}

	@Test
	void anEmptyListIsRefused() {
		// An empty list is refused with its own code, 11907.
		PssInternalException e = assertThrows(PssInternalException.class, () -> new ActionsParameter("").validate());
		assertEquals(11907, e.getErrorNumber());
	}

	@Test
	void aListIsReadOnlyOnceValidated() throws Exception {
		ActionsParameter actions = new ActionsParameter("mail");
		// getValues before validate throws, even for a valid list.
		assertThrows(PssInternalRuntimeException.class, actions::getValues);
	}

	@Test
	void levelReoccurrenceAndMailAreChecked() throws Exception {
		ActionAlertLevelParameter level = new ActionAlertLevelParameter("Critical");
		level.validate();
		// Critical maps to "2" for the query and near-critical to "1"; getValueForQuery also works
		// without validate. warning is refused with 11908.
		assertEquals("2", level.getValueForQuery());
		assertEquals("1", new ActionAlertLevelParameter("near-critical").getValueForQuery());
		assertEquals(11908, assertThrows(PssInternalException.class, () -> new ActionAlertLevelParameter("warning").validate()).getErrorNumber());

		new ActionAlertReoccurrenceParameter("3").validate();
		// Zero and non-numeric text are both refused as a reoccurrence.
		assertThrows(PssInternalException.class, () -> new ActionAlertReoccurrenceParameter("0").validate());
		assertThrows(PssInternalException.class, () -> new ActionAlertReoccurrenceParameter("two").validate());

		new ActionEmailAddressParameter("ops@example.com").validate();
		// An address with no at sign is refused.
		assertThrows(PssInternalException.class, () -> new ActionEmailAddressParameter("ops.example.com").validate());
	}
}
