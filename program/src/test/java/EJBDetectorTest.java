/*
 * Builds a WebLogic-style home in a temporary directory with one EJB jar, starts an EJBDetector on
 * a free port, and checks its HTTP answers. The checks cover the bean list, one bean's descriptor,
 * the jar download and the error for an unknown bean.
 */
import static mic.detector.DetectorTestFiles.BEANS;
import static mic.detector.DetectorTestFiles.freePort;
import static mic.detector.DetectorTestFiles.jar;
import static mic.detector.DetectorTestFiles.request;
import static mic.detector.DetectorTestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EJBDetectorTest {

	@Test
	void findsTheBeansOfAWebLogicHomeAndServesThem(@TempDir File home) throws Exception {
		// BEANS supplies the ejb-jar.xml. The WebLogic descriptor maps bean Hello to the JNDI name
		// shop/HelloHome, which the detail answer below must show.
		File beans = jar(new File(home, "myserver/hello.jar"), "META-INF/ejb-jar.xml", BEANS,
				"META-INF/weblogic-ejb-jar.xml", "<weblogic-ejb-jar><weblogic-enterprise-bean><ejb-name>Hello</ejb-name>"
						+ "<jndi-name>shop/HelloHome</jndi-name></weblogic-enterprise-bean></weblogic-ejb-jar>");
		// The jar is named only here, under weblogic.ejb.deploy.
		write(new File(home, "weblogic.properties"), "weblogic.ejb.deploy=" + beans.getPath());
		int port = freePort();
		System.setProperty("mercury.log.dir", home.getPath());

		new EJBDetector(port, "/", home.getPath());

		String list = request(port, "GET /?id=0&type=0 HTTP/1.0\r\n\r\n");
		assertTrue(list.startsWith("HTTP/1.0 200 OK"), list);
		// Either bean order is accepted because the test does not rely on the order of the list.
		assertTrue(list.endsWith("BEA WebLogic Server 5.x\r\nshop.AccountBean\r\nshop.HelloBean\r\n\r\n")
				|| list.endsWith("BEA WebLogic Server 5.x\r\nshop.HelloBean\r\nshop.AccountBean\r\n\r\n"), list);
		String hello = request(port, "GET /?id=2&type=0&name=shop.HelloBean HTTP/1.0\r\n\r\n");
		assertTrue(hello.endsWith("ejb-class=shop.HelloBean\r\nhome=shop.HelloHome\r\nremote=shop.Hello\r\n"
				+ "jndi-name=shop/HelloHome\r\ntype=STATELESS\r\n\r\n"), hello);
		// Type 1 asks for the jar that holds the bean, so the Content-Length must equal the jar
		// file's size.
		assertTrue(request(port, "GET /?id=1&type=1&name=shop.AccountBean HTTP/1.0\r\n\r\n")
				.contains("Content-Length: " + beans.length() + "\r\n"));
		// An unknown bean name gives status 400 with the engine's message as the reason phrase and
		// an empty body.
		assertEquals("HTTP/1.0 400 EJBDetectorEngine.getBeanPath: Bean name not found: shop.Nothing\r\n"
				+ "Content-Type: text/html\r\n\r\n", request(port, "GET /?id=1&type=1&name=shop.Nothing HTTP/1.0\r\n\r\n"));
	}
}
