package com.sydalia.javaperf.aop.wls.corba;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The WebLogic CORBA plug-in through the installed home: the plug-in manager loads the AOP plug-in
 * and its aspects with the instrumenter, and the AOP configuration puts the CORBA client aspect on
 * the methods of a program's CORBA stubs, as on the stubs of WebLogic's IIOP clients.
 */
class WlsCorbaPlugInTest {

	@TempDir
	Path precise;

	@Test
	void aCallOnACorbaStubIsLoggedUnderItsInterface() throws Exception {
		// The $ names the nested stub class as the JVM does. The wildcard puts the aspect on every
		// method, _ids among them.
		Path j2ee = AgentProgram.installWithConfiguration(precise,
			"<class-instrumenter-config class-name='com.sydalia.javaperf.aop.AOPInstrumenter'><property name='aspects' value='"
			+ "aspects=corba&#10;aspect.corba.handler.class=com.sydalia.javaperf.aop.wls.corba.WlsCorbaClientAspect&#10;"
			+ "aspect.corba.target.class=Teller$Accounts&#10;aspect.corba.target.method=*'/></class-instrumenter-config>");
		// The recorder is closed before its events are printed, so the output holds every event.
		// The stub's id IDL:bank/Accounts:1.0 is logged with each colon turned to a semicolon, and
		// ;;deposit appended for the called method.
		String output = AgentProgram.run(precise, "Teller", "public class Teller {"
			+ "public static class Accounts extends org.omg.CORBA.portable.ObjectImpl {"
			+ "String[] ids; Accounts(String[] ids) { this.ids = ids; }"
			+ "public String[] _ids() { return ids; } public void deposit(int amount) {} }"
			+ "public static void main(String[] args) {"
			+ "com.sydalia.javaperf.log.LogRecorder log = new com.sydalia.javaperf.log.LogRecorder(6);"
			+ "new Accounts(new String[] {\"IDL:bank/Accounts:1.0\"}).deposit(10); new Accounts(new String[0]).deposit(20);"
			+ "log.close(); System.out.println(\"events\"); for (Object event : log.events) System.out.println(event); } }");

		// the stub's own methods (_ids) and a stub that names no interface are left alone
		assertTrue(output.endsWith("events\n"
			+ "begin Tuxedo Teller$Accounts.deposit(IDL;bank/Accounts;1.0;;deposit) IDL;bank/Accounts;1.0;;deposit\n"
			+ "end Tuxedo Teller$Accounts.deposit(IDL;bank/Accounts;1.0;;deposit) null\n"), output);
	}
}
