/*
 * Checks the exception-seeker plug-in in two ways. First, the singleton in the parent package is
 * this package's implementation, and the class-resolver extension manager finds an extension that
 * resolves the instrumenter's class name to the same Class object. Second, the instrumenter's
 * static include and exclude checks are run against a hand-built rules object with one package
 * rule and one class rule.
 */
package com.sydalia.javaperf.exceptionseeker.plugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.instrument.ClassResolverExtensionManager;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerIncludeFilter;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerRules;

import org.junit.jupiter.api.Test;

class ExceptionSeekerPlugInTest {

	@Test
	void theManagerLoadsThePlugInWhichResolvesItsInstrumenter() throws Exception {
		// getInstance of the parent package's ExceptionSeekerPlugIn is expected to return an
		// instance of this package's subclass.
		assertTrue(com.sydalia.javaperf.exceptionseeker.ExceptionSeekerPlugIn.getInstance() instanceof ExceptionSeekerPlugIn);
		String name = ExceptionSeekerInstrumenter.class.getName();
		// assertSame requires the very same Class object, not merely one with the same name.
		assertSame(ExceptionSeekerInstrumenter.class, ClassResolverExtensionManager.findClassResolverExtension(name).resolveClass(name));
	}

	@Test
	void aPackageRuleTakesItsSubPackagesAndAClassRuleOnlyThatClass() {
		ExceptionseekerRules rules = new ExceptionseekerRules();
		ExceptionseekerIncludeFilter include = new ExceptionseekerIncludeFilter();
		ExceptionseekerIfPackage inPackage = new ExceptionseekerIfPackage();
		inPackage.setContent("com.a");
		include.addExceptionseekerIfPackage(inPackage);
		ExceptionseekerIfClass aClass = new ExceptionseekerIfClass();
		aClass.setContent("org.X");
		include.addExceptionseekerIfClass(aClass);
		rules.setExceptionseekerIncludeFilter(include);
		// Filtering is switched on here; further down it is switched off to show that the same
		// rules then match nothing.
		rules.setExceptionseekerFilterEnabled(true);

		// isIncluded returns the matching rule object itself, or null when nothing matches. The
		// package rule "com.a" covers the sub-package class com.a.b.C.
		assertSame(inPackage, ExceptionSeekerInstrumenter.isIncluded(rules, "com.a.b.C"));
		assertSame(aClass, ExceptionSeekerInstrumenter.isIncluded(rules, "org.X"));
		// "com.ab.C" starts with the text "com.a" but lies in a different package, so matching
		// must stop at a dot boundary.
		assertNull(ExceptionSeekerInstrumenter.isIncluded(rules, "com.ab.C"));
		// The package name by itself is not a class inside that package.
		assertNull(ExceptionSeekerInstrumenter.isIncluded(rules, "com.a"));
		// No exclude filter was set, so isExcluded finds no rule.
		assertNull(ExceptionSeekerInstrumenter.isExcluded(rules, "com.a.B"));

		rules.setExceptionseekerFilterEnabled(false);
		// With filtering off, a class that matched before gets null.
		assertNull(ExceptionSeekerInstrumenter.isIncluded(rules, "com.a.B"));
	}
}
