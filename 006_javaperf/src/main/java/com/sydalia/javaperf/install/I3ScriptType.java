package com.sydalia.javaperf.install;

import com.sydalia.javaperf.util.Utilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * A typesafe enumeration enabling exposure of valid I3 script types via a compile-time-checked set of discrete, unique objects.
 * </p>
 */
public class I3ScriptType
{
	/**
	 * <p>
	 * Represents an I3 script of type ActionItem...
	 * </p>
	 */
	public static final I3ScriptType ACTION_ITEM = new I3ScriptType("ActionItem", 0);

	/**
	 * <p>
	 * Represents an I3 script of type Verifier...
	 * </p>
	 */
	public static final I3ScriptType VERIFIER = new I3ScriptType("Verifier", 1);

	/**
	 * <p>
	 * Represents an I3 script of type Detector...
	 * </p>
	 */
	public static final I3ScriptType DETECTOR = new I3ScriptType("Detector", 2);

	/**
	 * <p>
	 * Represents an I3 script of type Uninstaller...
	 * </p>
	 */
	public static final I3ScriptType UNINSTALLER = new I3ScriptType("Uninstaller", 3);

	/**
	 * <p>
	 * Represents an I3 script of type Upgrade...
	 * </p>
	 */
	public static final I3ScriptType UPGRADE = new I3ScriptType("Upgrade", 4);

	/**
	 * <p>
	 * Represents an I3 script of type Uninstaller which uses JVM callback mode for execution...
	 * </p>
	 */
	public static final I3ScriptType UNINSTALLERJVMCALLBACK = new I3ScriptType("UninstallerJvmCallback", 5);

	/**
	 * <p>
	 * Represents an I3 script of type MoveRename...
	 * </p>
	 */
	public static final I3ScriptType MOVERENAME = new I3ScriptType("MoveRename", 6);

	public final String type;

	public final int value;

	//~ Constructors =============================================================================================================================

	/**
	 * <p>
	 * Instantiates a new <code>I3ScriptType</code> instance with the given type name and
	 * value.
	 * </p>
	 *
	 * @param type
	 *            The type name for this script type.
	 * @param value
	 *            The value for this script type.
	 */
	private I3ScriptType(String type, int value)
	{
		// Both fields are public and final, so each constant's name and number are fixed once the
		// class is loaded. Numbers run 0 to 6 in declaration order, but equality ignores them.
		this.type = type;
		this.value = value;
	}

	//~ Methods ==================================================================================================================================

	/**
	 * <p>
	 * Finds the I3 script type, if it exists, based on the specified type name.
	 * </p>
	 *
	 * @param type
	 *            The parameter identifies the script type to locate.
	 * @return Null if the specified script type does not exist.
	 */
	public static I3ScriptType findByType(String type)
	{
		// A null or unknown name matches no candidate, because String.equals(null) is false, so
		// the method returns null rather than throwing.
		for (Iterator iterator = values.iterator(); iterator.hasNext();)
		{
			I3ScriptType candidate = (I3ScriptType) iterator.next();
			if (candidate.type.equals(type))
			{
				return candidate;
			}
		}
		return null;
	}

	/**
	 * <p>
	 * Indicates whether this script type equals the other object.
	 * </p>
	 *
	 * @param that
	 *            The other object.
	 * @return True if the script types have the same type name.
	 */
	public boolean equals(Object that)
	{
		if (that instanceof I3ScriptType)
		{
			// Casting picks the typed overload, so two script types with the same name are equal
			// even when they are different instances.
			return equals((I3ScriptType) that);
		}
		// Reached only for objects that are not script types. Object.equals is identity, so this
		// branch always yields false here.
		return super.equals(that);
	}

	/**
	 * <p>
	 * Indicates whether this script type equals the other script type.
	 * </p>
	 *
	 * @param that
	 *            The other script type.
	 * @return True if the script types have the same type name.
	 */
	public boolean equals(I3ScriptType that)
	{
		if (that == this)
		{
			return true;
		}

		if (that == null)
		{
			return false;
		}

		// Only the name is compared. Two types with equal names but different values count as
		// equal.
		return Utilities.equals(this.type, that.type);
	}

	//~ Static variables/initializers ============================================================================================================

	private static final List values = Collections.unmodifiableList(Arrays.asList(
			new Object[]{I3ScriptType.ACTION_ITEM, I3ScriptType.VERIFIER, I3ScriptType.DETECTOR, I3ScriptType.UNINSTALLER, I3ScriptType.UPGRADE,
					I3ScriptType.UNINSTALLERJVMCALLBACK, I3ScriptType.MOVERENAME}));

}
