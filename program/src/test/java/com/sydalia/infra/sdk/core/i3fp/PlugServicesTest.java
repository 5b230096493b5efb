package com.sydalia.infra.sdk.core.i3fp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The infrastructure's server side of an SDK plug-in's install and removal (in-plug-in-* and
 * in-plug-out-*) on the main's listener, each given the technology code as the plug-in scripts give
 * it: the publish, update and action-item steps have nothing to do for the infrastructure; the
 * internal step needs the plug-in's ETD in the registry.
 */
class PlugServicesTest {

	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	private static String send(String service) throws Exception {
		ClientData answer = new ClientRequestor(service, "localhost", listener.port)
				.sendAndReceive(new ClientData(new ByteArrayInputStream("tech_code XA\n".getBytes(StandardCharsets.UTF_8))));
		InputStream in = answer.getReturnedInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int read = in.read(); read >= 0; read = in.read()) {
			out.write(read);
		}
		return out.toString("UTF-8").trim();
	}

	@Test
	void answersTheStepsThatHaveNothingToDo() throws Exception {
		assertEquals("+SUCCESS\n<publish-plug-in>\n<file-transfer>\n</file-transfer>\n<messages>\n</messages>\n</publish-plug-in>",
				send(PlugInPublish.SERVICE_ID));
		assertEquals("+OK", send(PlugInUpdate.SERVICE_ID));
		assertEquals("+OK", send(PlugOutPublish.SERVICE_ID));
		assertEquals("+OK", send(PlugOutUpdate.SERVICE_ID));
		assertEquals("== done ==", send(PlugInActionItems.SERVICE_ID));
		assertEquals("== done ==", send(PlugOutActionItems.SERVICE_ID));
	}

	@Test
	void failsTheInternalStepOfATechnologyWithoutItsEtd() throws Exception {
		String out = send(PlugInInternal.SERVICE_ID);
		assertTrue(out.startsWith("+FAIL\n") && out.contains("+PARAM reason=error in getting etd data from under registry/external/XA/etd"), out);
		// nothing of the technology was installed, so its removal has nothing to remove
		assertEquals("+OK", send(PlugOutInternal.SERVICE_ID));
	}
}
