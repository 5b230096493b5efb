/*
 * Fallback flavor with code "Other" that supplies no platform strings: every method returns an
 * empty string except the package name, which is null.
 */
package com.sydalia.infra.setup.core.types.os.flavors;

////////////////////////////////////////////////////////////////////////////////////////////////
// Class: OsFlavorOther
//
// Purpose: OS flavor for unrecognized operating systems.
//
////////////////////////////////////////////////////////////////////////////////////////////////

public class OsFlavorOther extends OsFlavor
{
    // CONSTRUCTORS **********************************************************************************
    public OsFlavorOther()
    {
        super("Other");
    }

    // OVERRIDDEN METHODS ****************************************************************************
    public String getPackageName()
    {
        // Null rather than empty, so callers that use the package name must check for null.
        return null;
    }

    public String getBinaryExtension()
    {
        return "";
    }

    public String getScriptExtension()
    {
        return "";
    }

    public String getPathSeparator()
    {
        // Joining path parts with this separator runs them together, so "a" + "" + "b" gives "ab".
        return "";
    }

    public String getCommandSeparator()
    {
        return "";
    }

    public String getNewLine()
    {
        return "";
    }

    public String getJarsSeparator()
    {
        return "";
    }

    public String getScriptComment()
    {
        return "";
    }
}
