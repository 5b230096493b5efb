package com.sydalia.javaperf.aop.exitpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.aop.AOP;
import com.sydalia.javaperf.log.LogRecorder;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The custom exit points plug-in, loaded from the build's installed home, with exit points defined
 * as the instrumentation configuration defines them; and the name patterns they are named with.
 */
class CustomExitPointPlugInTest {

	@Test
	void aDefinedExitPointIsLoggedUnderTheNameAndDestinationOfItsCall() throws Throwable {
		assertTrue(PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.aop.exitpoints") instanceof CustomExitPointPlugIn);
		Properties settings = new Properties();
		settings.setProperty("aspects", "test.OrderExit, test.NoPattern");
		settings.setProperty("aspect.test.OrderExit.type", "exitPoint");
		settings.setProperty("aspect.test.OrderExit.invocationType", "Orders");
		settings.setProperty("aspect.test.OrderExit.namePattern", "${1} ${URL.path{${2}}}");
		settings.setProperty("aspect.test.OrderExit.destinationPattern", "${URL.host{${2}}}:${URL.port{${2}}}");
		// the name pattern is mandatory: this one is left undefined
		settings.setProperty("aspect.test.NoPattern.type", "exitPoint");
		settings.setProperty("aspect.test.NoPattern.invocationType", "Orders");
		new CustomExitPointsInstrumenter().setAspectsDefinitions(settings);

		try (LogRecorder log = new LogRecorder(13)) {
			// as the instrumenter calls an instance method: slot 0 is the target object, the method's arguments follow
			AOP.getAOP().preinvoke("test.NoPattern", null, 0, new Object[] {this, "place"});
			// ${1} and ${2} index this array with the target included: ${1} is "place" and ${2}
			// the URL. The URL's path gives /orders/7, and its host and port give the destination.
			AOP.getAOP().preinvoke("test.OrderExit", null, 0, new Object[] {this, "place", "http://shop.example/orders/7"});

			assertEquals("place /orders/7", LoggerDTO.getLoggerPassedData().getShortName());
			// The URL gives no port, so the destination gets http's default, 80.
			assertEquals("shop.example:80", LoggerDTO.getLoggerPassedData().getDestination());
			// postinvoke ends the call begun above, adding the end event.
			AOP.getAOP().postinvoke("test.OrderExit", null, 0, new Object[] {this, "place", "x"}, (Object)null);
			assertEquals(Arrays.asList("begin Orders null.null null", "end Orders null.null null"), log.events);
		} finally {
			// LoggerDTO holds the passed data statically. Clearing it in finally keeps it from
			// reaching later tests, even after a failed assertion.
			LoggerDTO.clearPassedData();
		}
	}

	@Test
	void expressionsAreResolvedAfterTheArguments() {
		// Worked example: exec(0,toUpperCase) turns "ord-42" into ORD-42, regex \d+ on ${0} finds
		// 42, and trim of ${1} gives orders.
		assertEquals("ORD-42/42/orders", name("${exec(0,toUpperCase)}/${regex(${0}, ${\\d+})}/${trim( ${1} )}", null, "ord-42", " orders "));
		// ${This} is slot 0, "a.b", whose characters 2 to 3 give b; ${RETURN} is the result r.
		assertEquals("b/r", name("${substring(${This}, 2, 3)}/${RETURN}", "r", "a.b"));
	}

	@Test
	void whatCannotBeResolvedStaysAsWritten() {
		// a missing argument, an index out of range, a method that does not exist
		assertEquals("a/${2}/${exec(5,toString)}", name("${0}/${2}/${exec(5,toString)}", null, "a", "b"));
		// String has no size method, so the expression stays as written.
		assertEquals("${exec(0,size)}", name("${exec(0,size)}", null, "a"));
		// a bad substring range gives the whole pattern back
		assertEquals("${substring(${0},1,9)}", name("${substring(${0},1,9)}", null, "ab"));
	}

	@Test
	void aMethodWithoutArgumentsCanBeInjected() throws Exception {
		// as documented: ${return}.getColor() with the signature of a method that takes nothing
		assertEquals("ABC", new CustomColorExtractor("${return}.toUpperCase()", "()Ljava/lang/String;").invokeMethod(new Object[0], "abc"));
	}

	private static String name(String pattern, Object result, Object... arguments) {
		return new NamePattern(pattern).buildName(null, 0, arguments, result, new HashMap());
	}
}
