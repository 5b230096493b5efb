package com.sydalia.javaperf.i3installer;

import static com.sydalia.javaperf.i3installer.PatchUpdateTest.read;
import static com.sydalia.javaperf.i3installer.PatchUpdateTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutomaticActionItemsTest {

	@TempDir
	File temp;

	@Test
	void putsTheAgentIntoAWebLogicStartScriptOnce() throws Exception {
		File i3 = temp.getCanonicalFile();
		new File(i3, "logs").mkdirs();
		new File(i3, "products/j2ee/install/action_items").mkdirs();
		String original = "#!/bin/sh\nJAVA_OPTIONS=-Xmx512m\n\"$JAVA_HOME/bin/java\" ${JAVA_OPTIONS} weblogic.Server\n";
		File script = write(i3, "wl/startWebLogic.sh", original);
		String[] args = { "je-action-item-weblogic-unmanaged-run", "script-execute", "-weblogic-startup-script-path=" + script,
			"-weblogic-version=10.3", "-instance-name=inst1" };

		InstallerRun run = InstallerRun.run(i3, "", AutomaticActionItems.class, args);

		String j2ee = i3 + "/products/j2ee";
		assertEquals("#!/bin/sh\n# ------------------------precise------------------------\n"
			+ "if [ -f \"" + j2ee + "/lib/indepthj2ee-agent.jar\" ]; then\n"
			+ "   PRECISE_OPTIONS=\"-javaagent:" + j2ee + "/lib/indepthj2ee-agent.jar=com.sydalia.javaperf.javaagent.agents.DefaultJavaAgent"
			+ " -Dindepth.j2ee.server=" + j2ee + "/config/inst1 -DisClustered=false\"\nfi\n"
			+ "# ------------------------precise------------------------\n\nJAVA_OPTIONS=-Xmx512m\n"
			+ "\"$JAVA_HOME/bin/java\" $PRECISE_OPTIONS ${JAVA_OPTIONS} weblogic.Server\n", read(script), run.output);
		File[] backups = script.getParentFile().listFiles((dir, name) -> name.endsWith(".backup"));
		assertEquals(1, backups.length);
		assertEquals(original, read(backups[0]));

		run = InstallerRun.run(i3, "", AutomaticActionItems.class, args);
		assertTrue(run.output.contains("+ 4151:parse of startup file failed - script already changed"), run.output);
	}

	@Test
	void aWebLogic81ClusterGetsTheBootClassPath() throws Exception {
		File i3 = temp.getCanonicalFile();
		new File(i3, "logs").mkdirs();
		new File(i3, "products/j2ee/install/action_items").mkdirs();
		File script = write(i3, "start.sh", "#!/bin/sh\njava $JAVA_OPTIONS weblogic.Server\n");

		InstallerRun.run(i3, "", AutomaticActionItems.class, "je-action-item-weblogic-unmanaged-run", "script-execute",
			"-weblogic-startup-script-path=" + script, "-weblogic-version=8.1", "-cluster-name=c1");

		assertTrue(read(script).contains("PRECISE_OPTIONS=\"-Xbootclasspath/p:" + i3 + "/products/j2ee/etc/apl/jvms/java-vm-c1/lib/rt.jar"
			+ " -Xbootclasspath/p:" + i3 + "/products/j2ee/lib/indepthj2eeboot.jar -Xbootclasspath/p:" + i3 + "/products/j2ee/classes"
			+ " -Dindepth.j2ee.server=" + i3 + "/products/j2ee/config/c1 -DisClustered=true\""), read(script));
	}
}
