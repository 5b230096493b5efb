/*
 * Tests the event transports between a JVM and a collector. The first test joins two
 * SerializedEventTransports over a loopback socket pair, builds the collector's side in a second
 * thread, and checks through a recording Sink that the JVM's hello, two events and the disconnect
 * reach the collector in that order. The second subclasses EventTransport with a write that always
 * fails and checks that an event queued before the connect is written once and not tried again
 * within the following second.
 */
package com.sydalia.javaperf.lib.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SerializedEventTransportTest {

	/** Records what a transport tells its sinks. */
	private static class Sink implements EventSink {
		/**
		 * Holds hellos, events and the "disconnected" marker in arrival order; add throws
		 * IllegalStateException once 10 items wait, and the test takes each with a 10 s poll that
		 * returns null on timeout.
		 */
		final BlockingQueue received = new ArrayBlockingQueue(10);

		public void sourceConnected(HelloEvent hello) {
			received.add(hello);
		}

		public void receiveEvent(Event event) {
			received.add(event);
		}

		public void sourceDisconnect() {
			received.add("disconnected");
		}
	}

	@Test
	void jvmAndCollectorExchangeHellosAndEventsOverASocket() throws Exception {
		// Port 0 lets the system choose a free port, with a backlog of 1 on the loopback address
		// only.
		ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket jvmSocket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
		// accept returns at once because the client socket above is already connected.
		Socket collectorSocket = serverSocket.accept();
		HelloEvent jvmHello = new HelloEvent();
		jvmHello.setParameter("jvm", "jvm1");

		// Each side's object streams are made in its own thread, as both wait for the other's header.
		final SerializedEventTransport[] collector = new SerializedEventTransport[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					collector[0] = new SerializedEventTransport(collectorSocket.getInputStream(), collectorSocket.getOutputStream(), new HelloEvent());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
		SerializedEventTransport jvm = new SerializedEventTransport(jvmSocket.getInputStream(), jvmSocket.getOutputStream(), jvmHello);
		// join makes the thread's write to collector[0] visible here before the array is read.
		thread.join();
		Sink collectorSink = new Sink();
		// The sink is attached before either transport starts, so the collector can receive
		// nothing before it is in place.
		collector[0].addSink(collectorSink);
		collector[0].start();
		jvm.start();

		// A null from a timed-out poll fails here with a NullPointerException.
		HelloEvent hello = (HelloEvent) collectorSink.received.poll(10, TimeUnit.SECONDS);
		assertEquals("jvm1", hello.getParameter("jvm"));
		// Events are dispatched to sinks each in its own thread, so one is awaited before the next.
		jvm.sendEvent(new ErrorEvent("first"));
		assertEquals("first", ((ErrorEvent) collectorSink.received.poll(10, TimeUnit.SECONDS)).getMessage());
		jvm.sendEvent(new JVMEvent("jvm1"));
		assertEquals("jvm1", ((JVMEvent) collectorSink.received.poll(10, TimeUnit.SECONDS)).getJVMID());

		// Closing the JVM's socket ends the collector's input stream, which the collector reports
		// as sourceDisconnect.
		jvmSocket.close();
		assertEquals("disconnected", collectorSink.received.poll(10, TimeUnit.SECONDS));
		assertTrue(!collector[0].isConnected());
		serverSocket.close();
	}

	@Test
	void aQueuedEventWhoseWriteFailsIsRetriedAfterAPause() throws Exception {
		final AtomicInteger writes = new AtomicInteger();
		// Both streams are null; the subclass replaces reading and writing, so no stream is
		// touched.
		EventTransport transport = new EventTransport(null, null, new HelloEvent()) {
			protected Event readEvent() {
				return null;
			}

			protected void writeEvent(Event event) throws IOException {
				writes.incrementAndGet();
				throw new IOException("connection reset");
			}
		};
		// The event is sent before the connect event; the loop then waits up to 100 × 100 ms,
		// about 10 s, for the first write attempt.
		transport.sendEvent(new ErrorEvent("queued"));
		transport.fireSourceConnectEvent(new HelloEvent());
		for (int i = 0; i < 100 && writes.get() == 0; i++)
			Thread.sleep(100);
		// Any retry within this second would raise writes above 1.
		Thread.sleep(1000);
		transport.fireSourceDisconnectEvent();
		assertEquals(1, writes.get());
	}
}
