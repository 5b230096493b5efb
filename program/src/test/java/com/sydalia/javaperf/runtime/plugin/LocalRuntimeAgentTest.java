/*
 * Each test installs the agent with the shop survey configuration into a fresh directory, then
 * runs a small Shop program in an instrumented JVM and checks what it prints. The program source
 * is built from strings, and any extra arguments become the program's args. The agent is reached
 * through connect with a client type, or, when collector.xml enables direct connect, over a
 * loopback socket to a chosen port.
 */
package com.sydalia.javaperf.runtime.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The runtime agent of a JVM that the survey planner instruments: asked by a client whether a
 * method is instrumented, it finds the class's handle and tells by name, with or without a
 * signature.
 */
class LocalRuntimeAgentTest {

	/**
	 * This is the tail appended to the Shop sources that call total. It ends with the brace that
	 * closes the class.
	 */
	private static final String TOTAL = "int total(int count, int price) { int total = 0; for (int i = 0; i < count; i++) total += price; return total; } }";

	/**
	 * The directory is fresh for each test, so each install starts empty.
	 */
	@TempDir
	Path precise;

	@Test
	void tellsWhichMethodsOfTheProgramAreInstrumented() throws Exception {
		AgentProgram.installWithConfiguration(precise, AgentProgram.SHOP_SURVEY);
		// The arguments cover a bare name, a name with the right descriptor, a name with a wrong
		// descriptor, and a class the program does not have. A bare name is looked up by name
		// alone.
		String output = AgentProgram.run(precise, "Shop", "import com.sydalia.javaperf.runtime.*;"
			+ "public class Shop { public static void main(String[] args) { new Shop().total(2, 3);"
			+ "RuntimeAgent agent = RuntimeAgent.connect(ClientType.ICU);"
			+ "for (String method : args) System.out.println(method + \" \" + agent.isInstrumented(method)); }" + TOTAL,
			"Shop.<init>", "Shop.total", "Shop.main([Ljava/lang/String;)V", "Shop.main()V", "Other.main");

		// The lines must appear contiguously and in this order, so a missing or reordered answer
		// fails.
		assertTrue(output.contains("Shop.<init> true\nShop.total true\nShop.main([Ljava/lang/String;)V true\nShop.main()V false\nOther.main false\n"), output);
	}

	/** Without caller patterns, a caller conditional is set for every call that an instrumented method makes. */
	@Test
	void setsTheCallerConditionalOfEveryCallWithoutPatterns() throws Exception {
		AgentProgram.installWithConfiguration(precise, AgentProgram.SHOP_SURVEY);
		// The null first argument is the case of no caller patterns. The listener prints each
		// reported call as caller, method, callee and state.
		String output = AgentProgram.run(precise, "Shop", "import com.sydalia.javaperf.runtime.*;"
			+ "public class Shop { public static void main(String[] args) { new Shop().total(2, 3);"
			+ "RuntimeAgent.connect(ClientType.ICU).setCallerConditionalEnabled(null, CallerConditionalType.LOGGING, true,"
			+ " new RuntimeAgent.SetCallerConditionalEnabledListener1() { public void receivedMethodData(String c, String m, String s,"
			+ " String calleeClass, String callee, String calleeSignature, boolean on) { System.out.println(c + \".\" + m + \" calls \" + callee + \" \" + on); } }); }"
			+ TOTAL);

		// main calls total, so that call must be reported enabled; other printed calls are
		// allowed, since only containment is checked.
		assertTrue(output.contains("Shop.main calls total true\n"), output);
	}

	/** Direct connect: collector.xml of the JVM opens the runtime agent's port to a client. */
	@Test
	void answersAClientOverTheDirectConnectPort() throws Exception {
		// The install returns the directory whose config/jvm1 holds the collector settings written
		// below.
		Path j2ee = AgentProgram.installWithConfiguration(precise, AgentProgram.SHOP_SURVEY);
		int port;
		// A server socket on port 0 gets a free port from the system and closes at once, leaving
		// that port for the agent.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The file is written before the program runs, so its agent starts with direct connect on
		// that port.
		Files.write(j2ee.resolve("config/jvm1/collector.xml"),
			("<agent-config><dirconnenabled>true</dirconnenabled><dirconnport>" + port + "</dirconnport></agent-config>").getBytes());
		// The port reaches the program as args[0], and the program connects over loopback instead
		// of locally as the other tests do.
		String output = AgentProgram.run(precise, "Shop", "import com.sydalia.javaperf.runtime.*;"
			+ "public class Shop { public static void main(String[] args) { new Shop().total(2, 3);"
			+ "RuntimeAgent agent = RuntimeAgent.connect(java.net.InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]), ClientType.ICU);"
			+ "System.out.println(\"remote \" + agent.isInstrumented(\"Shop.total\") + \" \" + agent.isInstrumented(\"Shop.main()V\")); }" + TOTAL,
			String.valueOf(port));

		// The bare name answers true, while main with a descriptor it does not have answers false.
		assertTrue(output.contains("remote true false\n"), output);
	}

	/** Over the direct connect port, a command whose class is not of the agent's packages is not read, so it does not run. */
	@Test
	void runsNoCommandOfAClassOutsideTheAgentsPackages() throws Exception {
		Path j2ee = AgentProgram.installWithConfiguration(precise, AgentProgram.SHOP_SURVEY);
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Files.write(j2ee.resolve("config/jvm1/collector.xml"),
			("<agent-config><dirconnenabled>true</dirconnenabled><dirconnport>" + port + "</dirconnport></agent-config>").getBytes());
		// Shop is itself a command and names the agent's package in its constructor, but its own
		// class lies outside it. If the agent ran the command, processRequest would print its
		// line.
		String output = AgentProgram.run(precise, "Shop", "import com.sydalia.javaperf.runtime.*; import java.io.*;"
			+ "public class Shop extends RuntimeAgentCommand { Shop() { super(\"com.sydalia.javaperf.runtime\"); }"
			+ " public void execute() {}"
			+ " public void execute(ObjectInputStream in, ObjectOutputStream out) throws Exception { System.out.println(\"answer \" + in.readObject()); }"
			+ " public void processRequest(ObjectInputStream in, ObjectOutputStream out) throws Exception { System.out.println(\"the command ran\"); out.writeObject(\"done\"); out.flush(); }"
			+ " public static void main(String[] args) throws Exception {"
			+ " RuntimeAgent agent = RuntimeAgent.connect(java.net.InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]), ClientType.ICU);"
			+ " try { agent.execute(new Shop()); } catch (Exception refused) { System.out.println(\"refused\"); }"
			+ " System.out.println(\"remote \" + agent.isInstrumented(\"Shop.main\")); } }",
			String.valueOf(port));

		// The client sees an exception, the agent still answers the next query, and the command's
		// line never appears.
		assertTrue(output.contains("refused\nremote true\n") && !output.contains("the command ran"), output);
	}
}
