/*
 * Deploys an enterprise archive whose descriptor lists its modules and checks what the deployment
 * reports for each module. It also checks that undeploying writes each module's deployed copy back
 * into the archive. Two modules of one kind get copies with different names, and a file that is no
 * J2EE module is refused.
 */
package com.sydalia.javaperf.instrument.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J2EEDeployerTest {

	private static void zip(File file, String[] entries) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// entries alternates names and contents, so its length must be even; contents are written
		// as UTF-8.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
		}
		out.close();
	}

	/** The content of the first entry of the module that the application holds under that name. */
	private static String moduleEntry(File application, String module) throws Exception {
		ZipFile zip = new ZipFile(application);
		// The module is itself a zip inside the application, so its entry is read as a nested zip
		// stream.
		ZipInputStream in = new ZipInputStream(zip.getInputStream(zip.getEntry(module)));
		in.getNextEntry();
		byte[] bytes = new byte[1024];
		int length = in.read(bytes);
		zip.close();
		// A single read of up to 1024 bytes; on an empty entry read gives -1, which Math.max turns
		// into an empty string.
		return new String(bytes, 0, Math.max(length, 0), "UTF-8");
	}

	@Test
	void deploysTheModulesOfAnApplicationAndWritesThemBackOnUndeploy(@TempDir File dir) throws Exception {
		File ear = new File(dir, "shop.ear");
		zip(ear, new String[] {
				"META-INF/application.xml", "<application><module><ejb>orders.jar</ejb></module>"
						+ "<module><web><web-uri>store.war</web-uri><context-root>/store</context-root></web></module></application>",
				"orders.jar", "original ejb module", "store.war", "original web module" });

		J2EEDeployment deployment = new J2EEDeployer().deploy(ear.toURL());

		J2EEModule ejb = (J2EEModule) deployment.getEJBModules().iterator().next();
		J2EEModule web = (J2EEModule) deployment.getWebModules().iterator().next();
		assertEquals("orders.jar", ejb.getName());
		assertEquals("/store", web.getWebContext());
		// The source URL points into the ear with the jar: scheme and the entry after !/, while
		// the deployment file is a separate copy that keeps the .war extension.
		assertEquals("jar:" + ear.toURL() + "!/store.war", web.getSourceURL().toString());
		assertTrue(web.getDeploymentFileName().endsWith(".war"));
		// One URL per module, so two here.
		assertEquals(2, deployment.getURLs().size());

		// the instrumenter rewrites the deployed copy; undeploying puts it back into the application
		zip(new File(ejb.getDeploymentFileName()), new String[] { "A.class", "instrumented" });
		J2EEUndeployer.getUndeployer().undeploy();
		assertEquals("instrumented", moduleEntry(ear, "orders.jar"));
	}

	@Test
	void twoModulesOfOneKindGetACopyEach(@TempDir File dir) throws Exception {
		File ear = new File(dir, "bank.ear");
		zip(ear, new String[] {
				"META-INF/application.xml", "<application><module><ejb>accounts.jar</ejb></module><module><ejb>loans.jar</ejb></module></application>",
				"accounts.jar", "accounts module", "loans.jar", "loans module" });

		// the second copy's name is taken by the first, so the temp file gets another one
		J2EEDeployment deployment = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new J2EEDeployer().deploy(ear.toURL()));
		Iterator modules = deployment.getEJBModules().iterator();
		String first = ((J2EEModule) modules.next()).getDeploymentFileName();
		assertNotEquals(first, ((J2EEModule) modules.next()).getDeploymentFileName());
		J2EEUndeployer.getUndeployer().undeploy();
	}

	@Test
	void aFileThatIsNoJ2EEModuleIsRefused(@TempDir File dir) throws Exception {
		File text = new File(dir, "notes.txt");
		zip(text, new String[] { "a", "b" });
		// notes.txt is a zip but no J2EE module, and deploy answers with an IOException.
		assertThrows(IOException.class, () -> new J2EEDeployer().deploy(text.toURL()));
	}
}
