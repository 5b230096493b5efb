/*
 * Both tests inject one unit for instance 2 through StsDataInjector under PW_TEST with one column.
 * The first asks the class-wide listener's check-instance service about instance 2 and matches the
 * report text. The second points the communication settings at a root copy whose listener ports
 * file is deleted, so the unit's rows must land in a backup file instead. Those settings are
 * static, so the second test restores the listener's root in finally before anything else runs.
 */
package com.sydalia.infra.sts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.collector.StsDataInjector;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.requests.Requestor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The listener's STS queue statistics (in-nrt-simple check-instance, which get-instance-statistics
 * asks of each server's listener): a unit of instance 2 injected into the general queue is
 * reported with its age.
 */
class HandlerStsSimpleTest {

	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	@Test
	void reportsWhenTheQueueLastReceivedAnInstancesData() throws Exception {
		StsDataInjector injector = new StsDataInjector("PW_TEST", new String[]{"A"});
		// The unit is stamped with the current time slice, so its age in the report stays under a
		// minute, which is what the pattern's 00:00:\d\d expects.
		injector.addRecord(2, StsUnit.getCurrentTimeSlice(), new String[]{"1"}, StsEntryPropertiesType.INSTANCE, null);
		assertTrue(injector.inject());

		Element data = new Element("root");
		data.addContent(new Element("is-collector").setText("false")).addContent(new Element("instance-id").setText("2"));
		Requestor requestor = new Requestor(HandlerStsSimple.SERVICE_ID, "localhost", listener.port);
		requestor.addRequest("check-instance", data);
		requestor.sendRequests();
		String report = requestor.getFirstResponse().getChildText("report");
		// (?s) lets .* cross line ends; the report must also say that no pull occurred, since
		// nothing consumes the injected unit.
		assertTrue(report.matches("(?s)statistics for entity 2\nLast receive time: .* occurred before 00:00:\\d\\d\nNo pull occurred\n.*"), report);
	}

	@Test
	void backsUpTheUnitsRowsWhenTheListenerPortCannotBeRead(@TempDir Path folder, @TempDir Path backups) throws Exception {
		// Overriding getBackupFolder sends backups to a temporary folder that the test can list
		// afterwards.
		StsDataInjector injector = new StsDataInjector("PW_TEST", new String[]{"A"}) {
			@Override
			protected String getBackupFolder() {
				return backups.toString();
			}
		};
		injector.addRecord(2, StsUnit.getCurrentTimeSlice(), new String[]{"kept-row"}, StsEntryPropertiesType.INSTANCE, null);
		// a root of the listener's whose listener ports file is missing
		Path root = listener.client(folder.resolve("root"), "");
		Files.delete(root.resolve("infra/listener/etc/listener_ports.xml"));
		CommunicationRootFolder.setRootFolder(root.toString());
		CommunicationConsts.reset();
		try {
			// inject still returns true without the ports file; the backup file is what shows the
			// row was kept.
			assertTrue(injector.inject());
		} finally {
			CommunicationRootFolder.setRootFolder(listener.root.toString());
			CommunicationConsts.reset();
		}
		try (Stream<Path> files = Files.list(backups)) {
			Path backup = files.findFirst().get();
			assertTrue(new String(Files.readAllBytes(backup), "UTF-8").contains("kept-row"), backup.toString());
		}
	}
}
