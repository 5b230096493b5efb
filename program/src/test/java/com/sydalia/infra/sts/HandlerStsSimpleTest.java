package com.sydalia.infra.sts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.collector.StsDataInjector;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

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
		// The queue PW_TEST has one column, A.
		StsDataInjector injector = new StsDataInjector("PW_TEST", new String[]{"A"});
		// One row for entity 2 at the current time slice, so the report's age must come out under
		// a minute.
		injector.addRecord(2, StsUnit.getCurrentTimeSlice(), new String[]{"1"}, StsEntryPropertiesType.INSTANCE, null);
		assertTrue(injector.inject());

		Element data = new Element("root");
		// The instance id must match the entity injected above, or no statistics are found.
		data.addContent(new Element("is-collector").setText("false")).addContent(new Element("instance-id").setText("2"));
		Requestor requestor = new Requestor(HandlerStsSimple.SERVICE_ID, "localhost", listener.port);
		requestor.addRequest("check-instance", data);
		requestor.sendRequests();
		String report = requestor.getFirstResponse().getChildText("report");
		// (?s) lets .* span lines. The age 00:00:ss holds only while the check follows the
		// injection within a minute, and No pull occurred holds because nothing has pulled the
		// queue.
		assertTrue(report.matches("(?s)statistics for entity 2\nLast receive time: .* occurred before 00:00:\\d\\d\nNo pull occurred\n.*"), report);
	}
}
