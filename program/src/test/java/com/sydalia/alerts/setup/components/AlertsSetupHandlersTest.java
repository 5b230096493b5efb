/*
 * Checks which setup entries InstalledRoot.setupEntries collects for a setup name and a set of
 * parameters. It looks at the framework setup with no parameters, and at the other-tier setup,
 * where the monitor method parameter decides whether the alerts app-tier entry is there.
 */
package com.sydalia.alerts.setup.components;

import static com.sydalia.shared.util.dbms.InstalledRoot.setupEntries;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sydalia.alerts.setup.components.entries.EntryAlertsPointSupportMatrixOptional;
import com.sydalia.alerts.setup.components.entries.apptier.EntryAlertsAppTierCustomized;
import com.sydalia.alerts.setup.components.entries.framework.EntryAlertsFocalInstall;
import com.sydalia.alerts.setup.components.entries.framework.EntryAlertsFocalServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.shared.util.dbms.InstalledRoot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The setup framework's calls on the alerts focal and point setup handlers, on the focal point with
 * the installed root: the alerts focal in the framework process, and the alerts point of an other
 * tier that its own server monitors.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class AlertsSetupHandlersTest {

	@Test
	void theFrameworkCollectsTheAlertsFocalAndPoint() throws Exception {
		// An empty Parameters is enough for the framework; the three alerts entries are looked up
		// by class, whatever else the collection holds.
		CollectionEntries framework = setupEntries("framework", new Parameters());
		assertNotNull(framework.getFirstEntryByClass(EntryAlertsFocalInstall.class));
		assertNotNull(framework.getFirstEntryByClass(EntryAlertsFocalServer.class));
		assertNotNull(framework.getFirstEntryByClass(EntryAlertsPointSupportMatrixOptional.class));
	}

	@Test
	void anOtherTierHasAnAlertsPointOnlyWhenMonitoredLocally() throws Exception {
		Parameters local = new Parameters();
		// Only the monitor method differs between the two runs, so the entry's presence rests on
		// that value alone: local gives the entry, remote gives none.
		local.setParameter(SetupProcessTierOther.PARAMETER_OTHER_MONITOR_METHOD, "local");
		assertNotNull(setupEntries("apptier-OT", local).getFirstEntryByClass(EntryAlertsAppTierCustomized.class));
		Parameters remote = new Parameters();
		remote.setParameter(SetupProcessTierOther.PARAMETER_OTHER_MONITOR_METHOD, "remote");
		assertNull(setupEntries("apptier-OT", remote).getFirstEntryByClass(EntryAlertsAppTierCustomized.class));
	}
}
