package com.sydalia.pulse.pulsefocal.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.pulse.pulsefocal.logic.PulseFocalTestNodes;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PulseSNMPTrapSenderTest {

	@BeforeAll
	static void logger() {
		PulseFocalTestNodes.startLogger();
	}

	/** Sends a trap with the settings' defaults (SNMPv2c) to a receiver on this machine. */
	private static String sendTrap(String message) throws Exception {
		PulseSNMPTrapSender sender = new PulseSNMPTrapSender(new i3AlertsSNMPUtil(null));
		sender.refreshSettings();
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			receiver.setSoTimeout(10000);
			PulseSNMPTrapSender.SNMP_TRAP_DESTINATION_HOST = "127.0.0.1";
			PulseSNMPTrapSender.SNMP_TRAP_DESTINATION_PORT = receiver.getLocalPort();
			sender.sendTrap800("CPU Usage", "db1", "Oracle", "host1", "tier1", "env1", "2026-12-12 10:00", "Critical",
					"97", "CPU 80 90", message, "20901", ".1.3.6.1.4.1.2608.1000.8.1.1.5.20901");
			DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
			receiver.receive(packet);
			return new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1");
		} finally {
			receiver.close();
		}
	}

	@Test
	void sendsTheMetricsAlertAsAnSnmpV2Trap() throws Exception {
		String trap = sendTrap("CPU is high");
		// message: SEQUENCE { version 1 (v2c), community "public", SNMPv2-Trap-PDU (tag A7) }
		assertEquals(0x30, trap.charAt(0));
		assertTrue(trap.contains("\u0002\u0001\u0001\u0004\u0006public\u00a7"), "version, community and PDU");
		// the trap OID .1.3.6.1.4.1.2608.1000.8.1.1.5.20901 in BER
		assertTrue(trap.contains("\u0006\u0010\u002b\u0006\u0001\u0004\u0001\u0094\u0030\u0087\u0068\u0008\u0001\u0001\u0005\u0081\u00a3\u0025"));
		for (String field : new String[] { "CPU Usage", "db1", "Oracle", "host1", "Critical", "CPU 80 90", "CPU is high" })
			assertTrue(trap.contains(field), field);
	}

	@Test
	void cutsTheMessageToTheTrapSize() throws Exception {
		PulseSnmpConfig.setTrapSize("6");
		try {
			String trap = sendTrap("CPU is high");
			assertTrue(trap.contains("\u0004\u0006CPU is"));
			assertFalse(trap.contains("CPU is high"));
		} finally {
			PulseSnmpConfig.setTrapSize("900");
		}
	}
}
