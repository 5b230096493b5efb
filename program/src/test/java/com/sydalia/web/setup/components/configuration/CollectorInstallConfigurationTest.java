/*
 * Loads the collector install settings file from the source tree and builds one WebServerType for
 * each web-server element. It then checks the types' names, dialog flags, version lists,
 * capability lookups and refusals. The map of types is filled once in the BeforeAll method and
 * only read by the tests.
 */
package com.sydalia.web.setup.components.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shipped collector install settings, read the way CollectorInstallConfiguration reads them:
 * each web-server element built by InstanceFactory.
 */
class CollectorInstallConfigurationTest {

	/**
	 * Keyed by getName(), so a later element with the same name would replace an earlier one.
	 */
	private static final Map<String, WebServerType> types = new HashMap<String, WebServerType>();

	@BeforeAll
	static void load() {
		// The ./products/ part of SETTINGS_FILE is replaced by the source tree path, resolved
		// against the parent of the working directory.
		File settings = new File("..", CollectorInstallConfiguration.SETTINGS_FILE.replace("./products/", "002_sydalia/src/main/i3root/products/"));
		Iterator<Conf> iter = ConfFactory.createXMLConf(settings.getPath()).getConfs("web-server");
		while (iter.hasNext()) {
			// The cast expects every object that InstanceFactory builds from a web-server element
			// to be a WebServerType.
			WebServerType type = (WebServerType) InstanceFactory.newInstance(iter.next());
			types.put(type.getName(), type);
		}
	}

	@Test
	void everyWebServerTypeIsAKnownCodeWithItsDialogSettings() throws Exception {
		// Nine types are expected, and each name must round-trip through WebServerTypeCode.produce
		// to the same code.
		assertEquals(9, types.size());
		for (String name : types.keySet())
			assertEquals(name, WebServerTypeCode.produce(name).getCode());
		WebServerType iis = types.get("IIS");
		assertFalse(iis.isConfigFileEnabled());
		assertTrue(iis.isDetectedWebSiteEnabled());
		// Apache has no install-dir element, which defaults to mandatory.
		assertTrue(types.get("Apache").isInstallDirMandatory());
	}

	@Test
	void capabilitiesComeFromTheChosenVersionAndApplication() throws Exception {
		WebServerType apache = types.get("Apache");
		// A null application gives every version of the type, 2.0.x and 2.2.x.
		assertEquals(Arrays.asList("2.0.x", "2.2.x"), apache.getWebServerVersionNames(null));
		// Only 2.2.x offers an Oracle Applications version starting with "12.".
		assertEquals(Arrays.asList("2.2.x"), apache.getWebServerVersionNames("Oracle Application Servlet V12"));

		Parameters parameters = new Parameters();
		parameters.setParameter("web-server-version", "2.2.x");
		parameters.setParameter("web-application-used", "Oracle Applications");
		parameters.setParameter("web-application-used-version", "11i");
		// With 2.2.x, Oracle Applications and 11i, server side is enabled and isDynamicInstEnabled
		// is false. Changing only the application version to 12.1 turns it on.
		assertTrue(apache.isServerSideEnabled(parameters));
		assertFalse(apache.isDynamicInstEnabled(parameters));
		parameters.setParameter("web-application-used-version", "12.1");
		assertTrue(apache.isDynamicInstEnabled(parameters));

		// Without a version list the flags are the type's own.
		assertFalse(types.get("Other").isNetworkSupported(parameters));
	}

	@Test
	void sapPortalBelongsOnlyToTheSapServer() throws Exception {
		// Only SAP WAS J2EE may report SAP Portal as relevant, and each type's name is passed as
		// the failure message.
		for (WebServerType type : types.values())
			assertEquals(type.getName().equals("SAP WAS J2EE"), type.isApplicationTypeRelevant("SAP Portal"), type.getName());
	}

	@Test
	void unknownVersionOrApplicationIsRefused() throws Exception {
		WebServerType apache = types.get("Apache");
		// The unknown version 1.3, the unknown application PeopleSoft under 2.2.x, and the unknown
		// application version 10.7 each throw PssInternalException.
		assertThrows(PssInternalException.class, () -> apache.getWebServerVersion("1.3"));
		Parameters parameters = new Parameters();
		parameters.setParameter("web-application-used", "PeopleSoft");
		assertThrows(PssInternalException.class, () -> apache.getWebServerVersion("2.2.x").getApplication(parameters));
		parameters.setParameter("web-server-version", "2.2.x");
		parameters.setParameter("web-application-used", "Oracle Applications");
		parameters.setParameter("web-application-used-version", "10.7");
		assertThrows(PssInternalException.class, () -> apache.isServerSideEnabled(parameters));
	}
}
