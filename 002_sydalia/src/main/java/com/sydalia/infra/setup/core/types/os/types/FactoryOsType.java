package com.sydalia.infra.setup.core.types.os.types;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.os.LocalOsDetailsPlain;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.LinkedList;

/*
 * 
 * A factory for creating OsType objects.
 */
public class FactoryOsType {

	/** The Constant WIN. */
	public static final OsTypeWindows WIN = new OsTypeWindows();

	/** The Constant LINUX. */
	public static final OsTypeLinux LINUX = new OsTypeLinux();

	/** The Constant AIX. */
	public static final OsTypeAix AIX = new OsTypeAix();

	/** The Constant HP. */
	public static final OsTypeHp HP = new OsTypeHp();

	/** The Constant OTHER. */
	public static final OsTypeOther OTHER = new OsTypeOther();

	/** The Constant SUNOS. */
	public static final OsTypeSunOs SUNOS = new OsTypeSunOs();

	/** The Constant SUNOS_X86. */
	public static final OsTypeSunX86 SUNOS_X86 = new OsTypeSunX86();

	/**
	 * Shared by all instances and filled by the first constructor call; it stays null until a
	 * FactoryOsType has been created, so getByDbName and getAllInstallableTypes need an instance
	 * first.
	 */
	private static ClassesTable<OsType> m_dbNameTable = null;

	/**
	 * Instantiates a new factory os type.
	 */
	public FactoryOsType() {
		if (m_dbNameTable == null) {
			// The table is built in a local and assigned only at the end, so other code never sees
			// a half-filled table through the static field.
			ClassesTable<OsType> dbNameTable = new ClassesTable<OsType>();
			String key = new OsTypeAix().getDbName();
			dbNameTable.addClassHandler(key, OsTypeAix.class);

			key = new OsTypeHp().getDbName();
			dbNameTable.addClassHandler(key, OsTypeHp.class);

			key = new OsTypeLinux().getDbName();
			dbNameTable.addClassHandler(key, OsTypeLinux.class);

			key = new OsTypeSunOs().getDbName();
			dbNameTable.addClassHandler(key, OsTypeSunOs.class);

			key = new OsTypeSunX86().getDbName();
			dbNameTable.addClassHandler(key, OsTypeSunX86.class);

			key = new OsTypeOther().getDbName();
			dbNameTable.addClassHandler(key, OsTypeOther.class);

			key = new OsTypeWindows().getDbName();
			dbNameTable.addClassHandler(key, OsTypeWindows.class);

			m_dbNameTable = dbNameTable;
		}
	}

	/**
	 * Produce by java property.
	 * 
	 * @return OsType from Java Property, or null if the OS name is unknown
	 * @throws PssInternalException
	 *             the pss internal exception
	 */
	public OsType produceByJavaProperty() throws PssInternalException {
		OsType result = null;
		String osName = EnhancedString.lower(LocalOsDetailsPlain.getOsName());

		// Order matters: "windows" and "sunos" are tested before the broad "hp" match, and any
		// name matching none of these leaves the result null.
		if (net.sourceforge.retroweaver.runtime.java.lang.String_
				.contains(osName, "windows")) {
			result = WIN;
		} else if (net.sourceforge.retroweaver.runtime.java.lang.String_
				.contains(osName, "sunos")) {
			// Assumes the os.arch property is set on SunOS; only the exact value "x86" selects
			// SUNOS_X86.
			String archProperty = System.getProperty("os.arch");
			if (archProperty.equals("x86")) {
				result = SUNOS_X86;
			} else {
				result = SUNOS;
			}
		} else if (net.sourceforge.retroweaver.runtime.java.lang.String_
				.contains(osName, "aix")) {
			result = AIX;
		} else if (net.sourceforge.retroweaver.runtime.java.lang.String_
				.contains(osName, "hp")) {
			result = HP;
		} else if (net.sourceforge.retroweaver.runtime.java.lang.String_
				.contains(osName, "linux")) {
			result = LINUX;
		}
		return result;
	}

	/**
	 * Gets the by db name.
	 * 
	 * @param dbName
	 *            the db name
	 * @return the by db name
	 * @throws PssInternalException
	 *             the pss internal exception
	 */
	public OsType getByDbName(final String dbName) throws PssInternalException {

		OsType result;
		// "Windows NT" is mapped to WIN here because the table only holds the key "Windows"; the
		// comparison ignores case, and a null dbName throws.
		if (dbName.equalsIgnoreCase("Windows NT")) {
			result = WIN;
		} else {
			result = m_dbNameTable.getClassInstance(dbName, true);
		}
		return result;
	}

	/**
	 * Gets all OS Types except the OsTypeOther.
	 * 
	 * @return all OS Types except the OsTypeOther
	 * @throws PssInternalException
	 *             the pss internal exception
	 */
	public LinkedList<OsType> getAllInstallableTypes()
			throws PssInternalException {
		LinkedList<OsType> result = new LinkedList<OsType>();
		// Excludes OsTypeOther, whose key is "(Unknown)", since it has no installable package.
		for (OsType type : m_dbNameTable.getAllHandlers()) {
			if (!(type instanceof OsTypeOther)) {
				result.add(type);
			}
		}
		return result;
	}
}
