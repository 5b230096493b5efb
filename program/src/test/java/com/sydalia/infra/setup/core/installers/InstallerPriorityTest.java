/*
 * Checks the order that InstallerPriority's natural ordering gives. Install phases sort as file
 * transfer, install, commit, post-commit sync and then agents. Values passed through reverse() and
 * sorted together give the uninstall sequence. Each test passes its values out of order, so the
 * assertions rest on the comparison and not on argument order.
 */
package com.sydalia.infra.setup.core.installers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class InstallerPriorityTest {

	private static List<InstallerPriority> sorted(InstallerPriority... priorities) {
		// Copies the values into a new list so the sort reorders that list rather than the varargs
		// array that Arrays.asList wraps; Collections.sort compiles only because InstallerPriority
		// is Comparable.
		List<InstallerPriority> list = new ArrayList<InstallerPriority>(Arrays.asList(priorities));
		Collections.sort(list);
		return list;
	}

	@Test
	void installRunsFilesThenInstallThenCommitThenPostCommitThenAgents() {
		assertEquals(Arrays.asList(InstallerPriority.FILE_TRANSFER, InstallerPriority.INSTALL_NORMAL, InstallerPriority.COMMIT_INSTALL_BA,
				InstallerPriority.COMMIT_INSTALL_ACTION_ITEMS, InstallerPriority.POST_COMMIT_INSTALL_SYNC, InstallerPriority.CONTROL_AGENTS_OTHER),
				sorted(InstallerPriority.CONTROL_AGENTS_OTHER, InstallerPriority.POST_COMMIT_INSTALL_SYNC, InstallerPriority.COMMIT_INSTALL_ACTION_ITEMS,
						InstallerPriority.INSTALL_NORMAL, InstallerPriority.COMMIT_INSTALL_BA, InstallerPriority.FILE_TRANSFER));
	}

	@Test
	void uninstallRunsTheReverseWithItsFirstAndLastAtTheEnds() {
		// Only reversed values are mixed here, so the test pins the uninstall order by itself:
		// UNINSTALL_FIRST and UNINSTALL_LAST at the ends, with agents right after the first.
		List<InstallerPriority> order = sorted(InstallerPriority.UNINSTALL_LAST.reverse(), InstallerPriority.INSTALL_NORMAL.reverse(),
				InstallerPriority.UNINSTALL_FIRST.reverse(), InstallerPriority.COMMIT_UNINSTALL_FIRST.reverse(),
				InstallerPriority.COMMIT_UNINSTALL_ACTION_ITEMS.reverse(), InstallerPriority.CONTROL_AGENTS_OTHER.reverse());
		// A reversed value prints as its name followed by " reversed", which lets the ends be
		// checked by text.
		assertEquals("UNINSTALL_FIRST reversed", order.get(0).toString());
		assertEquals("CONTROL_AGENTS_OTHER reversed", order.get(1).toString());
		// agents stop before the commit removes records, whose action items go last of the commit
		assertTrue(order.indexOf(InstallerPriority.COMMIT_UNINSTALL_FIRST.reverse()) < order.indexOf(InstallerPriority.COMMIT_UNINSTALL_ACTION_ITEMS.reverse()));
		// the uninstall's work still reads the records that the commit removes
		assertTrue(order.indexOf(InstallerPriority.INSTALL_NORMAL.reverse()) < order.indexOf(InstallerPriority.COMMIT_UNINSTALL_FIRST.reverse()));
		assertEquals("UNINSTALL_LAST reversed", order.get(order.size() - 1).toString());
	}
}
