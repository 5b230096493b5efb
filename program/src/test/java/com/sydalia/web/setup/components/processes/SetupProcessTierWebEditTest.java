package com.sydalia.web.setup.components.processes;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.exception.PssInternalException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The edit of a web instance outside a cluster (news-site, an Apache server on app-host), with the
 * focal point's listener up, from a working folder that is not the installation root: its
 * settings load from the registry (the web server types from the root's collector install
 * settings), up to the instance's tiers, which the seed data does not give it.
 */
class SetupProcessTierWebEditTest {

	@Test
	void editLoadsTheInstanceSettingsFromTheRoot(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			Path settings = root.resolve("products/i3fp/registry/instances/www/app-host/news-site/settings.xml");
			Files.createDirectories(settings.getParent());
			Files.write(settings, ("<settings><general><instance-name>news-site</instance-name><real-name>news-site</real-name>"
					+ "<web-server-type>Apache</web-server-type><web-server-version>2.2.x</web-server-version><application>Web</application>"
					+ "<application-version/><web-server-bits>64</web-server-bits><configuration-file>/etc/apache2/httpd.conf</configuration-file>"
					+ "<connection-params><site-name>news</site-name><ssl><use-ssl>false</use-ssl><use-client-certificate>false</use-client-certificate></ssl>"
					+ "<user-authentication><use-user-authentication>false</use-user-authentication></user-authentication></connection-params></general>"
					+ "<network/><client-side><ww-dynamic>false</ww-dynamic></client-side></settings>").getBytes(StandardCharsets.UTF_8));

			Parameters parameters = new Parameters();
			parameters.setParameter("setup-process", "apptier-WW");
			parameters.setParameter("setup-mode", "edit");
			parameters.setParameter("detected-proxy-id", 1);
			parameters.setParameter("collector-server-machine-name", "app-host");
			parameters.setParameter("instance-name", "news-site");
			Throwable stop = assertThrows(PssInternalException.class, () -> SetupProcess.produce(parameters, null, 1, false));
			StringBuilder causes = new StringBuilder();
			for (; stop != null; stop = stop.getCause()) {
				causes.append(stop.getMessage()).append('\n');
			}
			// the registry's settings are loaded; the seed data puts news-site in no tier
			assertTrue(causes.indexOf("(web-type,Apache)") >= 0 && causes.indexOf("(web-server-version,2.2.x)") >= 0, causes.toString());
			assertTrue(causes.indexOf("missing apptiers for instance") >= 0, causes.toString());
		} finally {
			listener.stop();
		}
	}
}
