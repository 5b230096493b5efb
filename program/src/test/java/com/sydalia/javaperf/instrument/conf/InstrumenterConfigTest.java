/*
 * Unmarshals instrumenter config XML with InstrumenterConfig.unmarshal and checks that elements
 * and attributes reach the matching getters. The cases cover planners with their properties, the
 * servlet config, method and constructor lists, survey settings, and the survey and
 * exception-seeker filters. The has-methods tell a flag set to false from one not given at all. A
 * filter container that holds its exclude filter before its include filter makes unmarshal throw
 * Castor's MarshalException.
 */
package com.sydalia.javaperf.instrument.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.exolab.castor.xml.MarshalException;
import org.junit.jupiter.api.Test;

class InstrumenterConfigTest {

	@Test
	void readsPlannersServletsMethodsAndSurveySettingsFromXml() throws Exception {
		// &lt;init&gt; is the XML escape of the constructor name <init>.
		InstrumenterConfig config = InstrumenterConfig.unmarshal(new StringReader("<instrumenter-config>"
				+ "<planner-config class-name='p.Planner'><property name='a' value='1'/><property name='b' value='2'/></planner-config>"
				+ "<servlet-config client-type='tool'><logger-config logger-class='L' log-begin-method='begin' log-end-method='end'/>"
				+ "<java-classes><java-class class-name='web.Hello'/></java-classes></servlet-config>"
				+ "<all-calls-to-method><methods><method name='run'><params><param>int</param><param>java.lang.String</param></params></method>"
				+ "<constructor name='&lt;init&gt;'/></methods></all-calls-to-method>"
				+ "<survey-config><conditional-config><enabled>false</enabled><caller-side-config invocation-type='RMI'/></conditional-config>"
				+ "<synchronized-config synchronized-blocks-enabled='true'/></survey-config>"
				+ "</instrumenter-config>"));

		// getPlannerConfig() without an index returns the whole array. Indexed getters such as
		// getProperty(1) pick the second entry, here b=2.
		PlannerConfig planner = config.getPlannerConfig()[0];
		assertEquals("p.Planner", planner.getClassName());
		assertEquals("b=2", planner.getProperty(1).getName() + "=" + planner.getProperty(1).getValue());
		ServletConfig servlet = config.getServletConfig();
		assertEquals("tool", servlet.getClientType());
		assertEquals("L", servlet.getLoggerConfig().getLoggerClass());
		assertEquals("web.Hello", servlet.getJavaClasses().getJavaClass(0).getClassName());
		Methods methods = config.getAllCallsToMethod().getMethods();
		// getParam(1) is the second parameter type of run, after int.
		assertEquals("java.lang.String", methods.getMethod(0).getParams().getParam(1));
		// The constructor element is counted apart from the method elements, so the list holds the
		// method run and one constructor.
		assertEquals(1, methods.getConstructorCount());
		ConditionalConfig conditional = config.getSurveyConfig().getConditionalConfig();
		// enabled is present, so hasEnabled is true although its value is false.
		assertTrue(conditional.hasEnabled());
		assertFalse(conditional.getEnabled());
		assertEquals("RMI", conditional.getCallerSideConfig().getInvocationType());
		SynchronizedConfig synchronizedConfig = config.getSurveyConfig().getSynchronizedConfig();
		assertTrue(synchronizedConfig.getSynchronizedBlocksEnabled());
		// synchronized-methods-enabled is absent, so its has-method is false, while blocks-enabled
		// was read as true.
		assertFalse(synchronizedConfig.hasSynchronizedMethodsEnabled());
	}

	/**
	 * Survey and exception-seeker filters share one shape: an enabled flag, then include and
	 * exclude filters of package and class conditions.
	 */
	@Test
	void containerFiltersReadTheirFlagAndFiltersInOrder() throws Exception {
		InstrumenterConfig config = InstrumenterConfig.unmarshal(new StringReader("<instrumenter-config><survey-config>"
				+ "<container-survey-filter><survey-filter-enabled>false</survey-filter-enabled>"
				+ "<survey-exclude-filter><if-package content='org.apache'/></survey-exclude-filter></container-survey-filter>"
				+ "<correlated-survey-filter><survey-include-filter><if-class content='Shop'/></survey-include-filter></correlated-survey-filter>"
				+ "</survey-config><exceptionseeker-config><container-exceptionseeker-filter>"
				+ "<exceptionseeker-filter-enabled>true</exceptionseeker-filter-enabled><exceptionseeker-include-filter>"
				+ "<exceptionseeker-if-class content='Shop'/></exceptionseeker-include-filter></container-exceptionseeker-filter>"
				+ "</exceptionseeker-config></instrumenter-config>"));

		ContainerSurveyFilter container = config.getSurveyConfig().getContainerSurveyFilter();
		assertTrue(container.hasSurveyFilterEnabled());
		// The flag is given as false, so it is both set and false.
		assertFalse(container.getSurveyFilterEnabled());
		assertEquals("org.apache", container.getSurveyExcludeFilter().getIfPackage(0).getContent());
		CorrelatedSurveyFilter correlated = config.getSurveyConfig().getCorrelatedSurveyFilter();
		// correlated-survey-filter omits survey-filter-enabled, so the flag reads as not set.
		assertFalse(correlated.hasSurveyFilterEnabled());
		assertEquals("Shop", correlated.getSurveyIncludeFilter().getIfClass(0).getContent());
		ContainerExceptionseekerFilter exceptions = config.getExceptionseekerConfig().getContainerExceptionseekerFilter();
		// The exception-seeker flag is read from its own element name,
		// exceptionseeker-filter-enabled, not from the survey one.
		assertTrue(exceptions.getExceptionseekerFilterEnabled());
		assertEquals("Shop", exceptions.getExceptionseekerIncludeFilter().getExceptionseekerIfClass(0).getContent());
		// the include filter comes before the exclude filter
		assertThrows(MarshalException.class, () -> InstrumenterConfig.unmarshal(new StringReader("<instrumenter-config><survey-config>"
				+ "<container-survey-filter><survey-exclude-filter/><survey-include-filter/></container-survey-filter>"
				+ "</survey-config></instrumenter-config>")));
	}
}
