/*
 * Builds small application-server installations in a temporary folder and checks each vendor
 * detector. It checks how the detector recognises its home folder, which EJB components it finds
 * there, and how it maps bean names to JNDI names from the vendor's own descriptor files. The last
 * test checks VendorFactory's choice of vendor for a folder and its fallback when none matches.
 * Each test writes its files before it builds the support object that reads them.
 */
package mic.detector.vendor;

import static mic.detector.DetectorTestFiles.BEANS;
import static mic.detector.DetectorTestFiles.jar;
import static mic.detector.DetectorTestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mic.detector.ejb.IEJBServiceProvider;
import mic.detector.vendor.ext.GenericAppServerSupport;
import mic.detector.vendor.oracle.OC4JSupport;
import mic.detector.vendor.sun.J2EESupport;
import mic.detector.vendor.weblogic.WebLogic6Support;
import mic.detector.vendor.websphere.WebSphere40Support;
import talvinex.INIProperties;

class VendorDetectorsTest {
	/**
	 * JUnit gives each test method its own empty folder, so one test's marker files never make
	 * another test's folder look like a vendor home.
	 */
	@TempDir
	File dir;

	@BeforeAll
	static void readSettings() {
		INIProperties.readINI("detector.ini", "Detector");
	}

	/**
	 * Builds the expected map from alternating key and value arguments. Properties compares equal
	 * to any map holding the same entries.
	 */
	private Properties map(String... pairs) {
		Properties map = new Properties();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	@Test
	void webLogic6ReadsItsRegistryDomainConfigAndJndiNames() throws Exception {
		File install = new File(dir, "wlserver6.1");
		// The registry file names the install folder through the release element's InstallDir, and
		// the domain lies under that folder's config/shop.
		write(new File(dir, "registry.xml"), "<bea-product-information><host><product>"
				+ "<release level=\"6.1\" InstallDir=\"" + install + "\"/>"
				+ "</product></host></bea-product-information>");
		File domain = new File(install, "config/shop");
		File listed = jar(new File(domain, "applications/hello.jar"), "META-INF/weblogic-ejb-jar.xml",
				"<weblogic-ejb-jar><weblogic-enterprise-bean><ejb-name>Hello</ejb-name><jndi-name>shop/HelloHome</jndi-name>"
						+ "</weblogic-enterprise-bean></weblogic-ejb-jar>");
		write(new File(domain, "config.xml"), "<Domain><Application Path=\"./config/shop/apps\">"
				+ "<EJBComponent URI=\"cart.jar\"/><WebAppComponent URI=\"shop.war\"/></Application></Domain>");

		// isMyHomeDir is given the domain folder, not the install folder, and getHomeDir then
		// reports the install folder.
		assertTrue(WebLogic6Support.isMyHomeDir(domain.getPath()));
		WebLogic6Support support = new WebLogic6Support();
		assertEquals(install.getPath(), support.getHomeDir());
		// Components come from two places: jars in the domain's applications folder, and
		// EJBComponent URIs in config.xml resolved against the Application Path under the install
		// folder. That gives install/config/shop/apps/cart.jar, while the WebAppComponent shop.war
		// is not listed.
		assertEquals(Arrays.asList(listed.getPath(), install + "/config/shop/apps/cart.jar"), support.getAllEJBComponents());
		// The names come from weblogic-ejb-jar.xml inside the jar, keyed by ejb-name.
		assertEquals(map("Hello", "shop/HelloHome"), support.getJNDINames(listed.getPath()));
		// A folder, rather than a jar, yields null.
		assertNull(support.getJNDINames(new File(domain, "applications").getPath()));
	}

	@Test
	void webSphere40JoinsBeanIdsWithTheirBindings() throws Exception {
		// A product.xml giving version 4.0.1 is what marks this folder as a WebSphere 4.0 home.
		write(new File(dir, "properties/com/ibm/websphere/product.xml"), "<websphere><version>4.0.1</version></websphere>");
		write(new File(dir, "config/server-cfg.xml"), "<xmi:XMI xmlns:xmi=\"http://www.omg.org/XMI\"><applications archiveURL=\"/apps/shop.ear\">"
				+ "<ejbModules uri=\"hello.jar\"/><ejbModules uri=\"cart.jar\"/></applications></xmi:XMI>");
		File beans = jar(new File(dir, "hello.jar"), "META-INF/ejb-jar.xml", BEANS, "META-INF/ibm-ejb-jar-bnd.xmi",
				"<ejbbnd:EJBJarBinding xmlns:ejbbnd=\"ejbbnd.xmi\"><ejbBindings jndiName=\"ws/HelloHome\">"
						+ "<enterpriseBean href=\"META-INF/ejb-jar.xml#Session_1\"/></ejbBindings></ejbbnd:EJBJarBinding>");

		assertTrue(WebSphere40Support.isMyHomeDir(dir.getPath()));
		WebSphere40Support support = new WebSphere40Support();
		// Each ejbModules uri is joined to its application's archiveURL with a slash, so cart.jar
		// becomes /apps/shop.ear/cart.jar.
		assertEquals(2, support.getAllEJBComponents().size());
		assertTrue(support.getAllEJBComponents().contains("/apps/shop.ear/cart.jar"));
		// The binding's href fragment Session_1 is matched to the id attribute in ejb-jar.xml.
		// That bean's ejb-name Hello becomes the key and the binding's jndiName becomes the value.
		assertEquals(map("Hello", "ws/HelloHome"), support.getJNDINames(beans.getPath()));
		// A jar with ejb-jar.xml but no binding file gives null.
		assertNull(support.getJNDINames(jar(new File(dir, "plain.jar"), "META-INF/ejb-jar.xml", BEANS).getPath()));
	}

	@Test
	void sunJ2eeAndOc4jReadJndiNamesAndApplicationFolders() throws Exception {
		// The folder counts as a Sun J2EE home only once config/ejb.properties exists, even empty.
		assertFalse(J2EESupport.isMyHomeDir(dir.getPath()));
		write(new File(dir, "config/ejb.properties"), "");
		assertTrue(J2EESupport.isMyHomeDir(dir.getPath()));
		File ear = jar(new File(dir, "deploy/shop.ear"), "META-INF/sun-j2ee-ri.xml", "<j2ee-ri-specific-information>"
				+ "<enterprise-beans><ejb><ejb-name>Hello</ejb-name><jndi-name>ri/Hello</jndi-name></ejb></enterprise-beans>"
				+ "</j2ee-ri-specific-information>");
		J2EESupport sun = new J2EESupport();
		// The EAR under deploy is the only component found, and its sun-j2ee-ri.xml pairs each
		// ejb-name with a jndi-name.
		assertEquals(Arrays.asList(ear.getPath()), sun.getAllEJBComponents());
		assertEquals(map("Hello", "ri/Hello"), sun.getJNDINames(ear.getPath()));

		// An orion.jar together with config/server.xml marks an OC4J home in the same folder.
		write(new File(dir, "orion.jar"), "");
		write(new File(dir, "config/server.xml"), "<application-server application-directory=\"../applications\">"
				+ "<application name=\"shop\" path=\"../applications/shop\"/><application name=\"hr\" path=\"/srv/hr\"/></application-server>");
		File beans = jar(new File(dir, "applications/shop/hello.jar"), "META-INF/orion-ejb-jar.xml",
				"<orion-ejb-jar><enterprise-beans><session-deployment name=\"Hello\" location=\"oc4j/Hello\"/></enterprise-beans></orion-ejb-jar>");
		assertTrue(OC4JSupport.isMyHomeDir(dir.getPath()));
		OC4JSupport oracle = new OC4JSupport();
		// A relative application path is joined to the config folder without normalising, giving
		// dir/config/../applications/shop. An absolute path such as /srv/hr stays as it is, and
		// getDomainNames maps each path to its application name.
		String shop = dir + "/config/../applications/shop";
		assertEquals(map(shop, "shop", "/srv/hr", "hr"), oracle.getDomainNames());
		assertTrue(oracle.getAllEJBComponents().contains(shop));
		// orion-ejb-jar.xml maps each session-deployment name to its location.
		assertEquals(map("Hello", "oc4j/Hello"), oracle.getJNDINames(beans.getPath()));
	}

	@Test
	void factoryTakesTheVendorOfAHomeElseTheGenericOneOrTheGivenCode() throws Exception {
		String[] types = { "EJB" };
		// An empty weblogic.properties is enough for the factory to pick the WebLogic 5.x support,
		// which also serves EJBs.
		write(new File(dir, "weblogic.properties"), "");
		VendorSupport found = VendorFactory.init(dir.getPath(), types);
		assertEquals("BEA WebLogic Server 5.x", found.getDescription());
		assertTrue(found instanceof IEJBServiceProvider);

		File other = new File(dir, "other");
		other.mkdir();
		// A folder that matches no vendor falls back to the generic support.
		assertTrue(VendorFactory.init(other.getPath(), types) instanceof GenericAppServerSupport);
		// The vendor system property gives a vendor code the factory uses for a folder with no
		// vendor of its own. It is cleared in finally so that no later test in this JVM sees the
		// override.
		System.setProperty("vendor", "J2EE");
		try {
			assertEquals("Sun J2EE Reference Implementation", VendorFactory.init(other.getPath(), types).getDescription());
		} finally {
			System.clearProperty("vendor");
		}
	}
}
