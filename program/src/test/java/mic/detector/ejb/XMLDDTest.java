/*
 * Parses EJB deployment information two ways. XMLDD reads ejb-jar, application and web-app XML
 * from streams, and SerDD reads Java-serialized session descriptors. Both give Bean objects whose
 * toString lists every field, so a single string comparison checks the class names, interfaces,
 * JNDI name and type at once. The detector settings are read once before the tests.
 */
package mic.detector.ejb;

import static mic.detector.DetectorTestFiles.BEANS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.ejb.deployment.SessionDescriptor;
import javax.naming.CompositeName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mic.detector.servlet.ObjServlet;
import talvinex.INIProperties;

class XMLDDTest {

	@BeforeAll
	static void readSettings() {
		INIProperties.readINI("detector.ini", "Detector");
	}

	/**
	 * The texts here are plain ASCII, so the default charset used by getBytes does not change the
	 * bytes.
	 */
	private static ByteArrayInputStream in(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}

	@Test
	void readsBeansModulesAndServletsFromDescriptors() {
		// Beans come back in document order: the session bean first, then the entity bean.
		Vector beans = XMLDD.parseEJBDescriptor(in(BEANS));
		Bean hello = (Bean) beans.get(0);
		Bean account = (Bean) beans.get(1);
		// With no separate JNDI name in the descriptor, the ejb-name Hello fills both m_jndi_name
		// and m_vname. The source stays null and the application domain stays <unknown>.
		assertEquals("[m_bean_name=shop.HelloBean, m_home=shop.HelloHome, m_remote=shop.Hello, m_jndi_name=Hello, m_vname=Hello, "
				+ "m_type=STATELESS, m_source=null, m_app_domain=<unknown>]", hello.toString());
		assertEquals("ENTITY", account.getStringType());
		assertEquals("5", account.getObjectType());
		// A document with no beans in it yields null, not an empty vector.
		assertNull(XMLDD.parseEJBDescriptor(in("<ejb-jar>")));

		// Only ejb modules are listed, in order; the web module's w.war is skipped.
		assertEquals(Arrays.asList("hello.jar", "cart.jar"), XMLDD.parseEAR(in(
				"<application><module><ejb>hello.jar</ejb></module><module><web><web-uri>w.war</web-uri></web></module>"
						+ "<module><ejb>cart.jar</ejb></module></application>")));

		// The second argument becomes each servlet's path, and its class name comes from
		// servlet-class.
		ObjServlet servlet = (ObjServlet) XMLDD.parseWebDescriptor(in("<web-app><servlet><servlet-name>snoop</servlet-name>"
				+ "<servlet-class>shop.SnoopServlet</servlet-class></servlet></web-app>"), "/classes").get(0);
		assertEquals("shop.SnoopServlet", servlet.GetServletClassName());
		assertEquals("/classes", servlet.GetServletPath());
	}

	/**
	 * Sets the descriptor base class's fields directly so the serialized object carries known
	 * values. The int argument is the state-management type.
	 */
	static class Descriptor extends SessionDescriptor {
		Descriptor(int stateManagement) throws Exception {
			enterpriseBeanClassName = "shop.OldBean";
			homeInterfaceClassName = "shop.OldHome";
			remoteInterfaceClassName = "shop.Old";
			beanHomeName = new CompositeName("shop/OldHome");
			stateManagementType = stateManagement;
		}
	}

	/**
	 * Serializes the object into memory and returns the bytes as a stream for SerDD to read back.
	 */
	private static ByteArrayInputStream serialized(Object object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	@Test
	void readsSerializedSessionDescriptors() throws Exception {
		Bean stateful = SerDD.parse(serialized(new Descriptor(1)));
		// Here the JNDI name comes from the bean home name shop/OldHome and m_vname stays null.
		// State-management 1 gives the stateful type string, and 0 below gives STATELESS.
		assertEquals("[m_bean_name=shop.OldBean, m_home=shop.OldHome, m_remote=shop.Old, m_jndi_name=shop/OldHome, m_vname=null, "
				+ "m_type=STATETFUL, m_source=null, m_app_domain=<unknown>]", stateful.toString());
		assertEquals("STATELESS", SerDD.parse(serialized(new Descriptor(0))).getStringType());
		// A serialized object that is not a session descriptor, here a String, gives null.
		assertNull(SerDD.parse(serialized("not a descriptor")));
	}
}
