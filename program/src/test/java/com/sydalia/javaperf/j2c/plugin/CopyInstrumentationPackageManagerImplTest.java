/*
 * Gives jvm1 a configuration list that names a bundled file bare and Shop.xml through the home and
 * server-id placeholders. It packages that configuration with the services plug-in's JVM copy
 * service, copies the zip into jvm2's folder and deploys it there. It then checks jvm2's list and
 * files, and the error returned for jvm3, which holds no zip.
 */
package com.sydalia.javaperf.j2c.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.services.ServicePlugIn;
import com.sydalia.javaperf.services.plugin.jvmcopy.JvmCopyServiceImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Copy instrumentation, as the services plug-in's JVM copy service runs it: the package made of one
 * JVM's instrumenter configuration, put in another JVM's folder, is deployed there; a JVM that was
 * sent no package gets an error.
 */
class CopyInstrumentationPackageManagerImplTest {

	@Test
	void aJVMsInstrumentationPackageIsDeployedToAnother(@TempDir File dir) throws Exception {
		Path home = InstalledHome.copy(dir).toPath();
		Path from = Files.createDirectories(home.resolve("config/jvm1"));
		Path to = Files.createDirectories(home.resolve("config/jvm2"));
		Files.write(from.resolve("InstrumenterConfigList.xml"), ("<instrumenter-config-list><config-file>CallsToJDBC.xml</config-file>"
			+ "<config-file>${indepth.j2ee.home}/config/${indepth.j2ee.server_id}/Shop.xml</config-file></instrumenter-config-list>").getBytes());
		Files.write(from.resolve("Shop.xml"), "<instrumenter-config><custom-config/></instrumenter-config>".getBytes());
		// jvm2 starts with only the bare CallsToJDBC.xml entry, so any Shop.xml in its list after
		// deployment comes from the package.
		Files.write(to.resolve("InstrumenterConfigList.xml"), "<instrumenter-config-list><config-file>CallsToJDBC.xml</config-file></instrumenter-config-list>".getBytes());
		JvmCopyServiceImpl service = (JvmCopyServiceImpl) ServicePlugIn.getInstance().getJvmCopyService();

		// createPackage writes copy.instrumentation.package.zip into jvm1's own folder, which is
		// why the next line copies the zip from there. Only the ending of the returned message is
		// checked.
		assertTrue(service.createPackage(home.toString(), "jvm1").endsWith("done"));
		Files.copy(from.resolve("copy.instrumentation.package.zip"), to.resolve("copy.instrumentation.package.zip"));
		String deployed = service.deployPackage(home.toString(), "jvm2");

		assertTrue(deployed.startsWith("Sucess"), deployed);
		String list = new String(Files.readAllBytes(to.resolve("InstrumenterConfigList.xml")));
		// After deployment both entries go through the server-id placeholder, including
		// CallsToJDBC.xml, which jvm1's list named bare. A copy of that file is also placed in
		// jvm2's folder.
		assertTrue(list.contains("${indepth.j2ee.server_id}/Shop.xml") && list.contains("${indepth.j2ee.server_id}/CallsToJDBC.xml"), list);
		assertTrue(new String(Files.readAllBytes(to.resolve("Shop.xml"))).contains("<custom-config/>"));
		assertTrue(Files.exists(to.resolve("CallsToJDBC.xml")));
		// a JVM that was sent no package
		Files.createDirectories(home.resolve("config/jvm3"));
		// jvm3's folder exists but holds no zip, so the returned message starts with Error and
		// names the zip file.
		deployed = service.deployPackage(home.toString(), "jvm3");
		assertTrue(deployed.startsWith("Error") && deployed.contains("copy.instrumentation.package.zip"), deployed);
	}
}
