/*
 * Registers a class resolver extension under the JDBC call instrumenter's name, so lookups of that
 * name yield this plug-in's CallsToJDBCInstrumenter class.
 */
package com.sydalia.javaperf.sql.plugin;

import com.sydalia.javaperf.instrument.ClassResolverExtension;
import com.sydalia.javaperf.instrument.ClassResolverExtensionManager;
import com.sydalia.javaperf.sql.AbstractSQLPlugIn;

public class SQLPlugIn extends AbstractSQLPlugIn {

	public SQLPlugIn() {
	}

	protected void initialize() throws Exception {
		// the instrumenter class is resolved lazily through the extension manager
		ClassResolverExtensionManager.registerClassResolverExtension(
				"com.sydalia.javaperf.sql.CallsToJDBCInstrumenter",
				new ClassResolverExtension() {
					// Ignores clazzName: any name passed returns CallsToJDBCInstrumenter, and no
					// ClassNotFoundException is thrown.
					public Class resolveClass(String clazzName)
							throws ClassNotFoundException {
						return CallsToJDBCInstrumenter.class;
					}
				});
	}
}
