/*
 * Unix flavor with code "Unix", supplying shell-script conventions such as forward-slash paths,
 * newline line endings and "#" comments.
 */
package com.sydalia.infra.setup.core.types.os.flavors;

////////////////////////////////////////////////////////////////////////////////////////////////
// Class: OsFlavorUnix
//
// Purpose: OS flavor for Unix systems.
//
////////////////////////////////////////////////////////////////////////////////////////////////

public class OsFlavorUnix extends OsFlavor
{
    // CONSTRUCTORS **********************************************************************************
    public OsFlavorUnix()
    {
        super("Unix");
    }

    // OVERRIDDEN METHODS ****************************************************************************
    public String getPackageName()
    {
        return "UNIX";
    }

    public String getScriptExtension()
    {
        // Given without a leading dot, unlike the Windows binary extension ".exe".
        return "sh";
    }

    public String getBinaryExtension()
    {
        return "";
    }

    public String getPathSeparator()
    {
        return "/";
    }

    public String getCommandSeparator()
    {
        // In a shell, a semicolon runs the commands one after another.
        return ";";
    }

    public String getNewLine()
    {
        return "\n";
    }

    public String getJarsSeparator()
    {
        // The colon is the classpath separator on Unix, the same as java.io.File.pathSeparator
        // there.
        return ":";
    }

    public String getScriptComment()
    {
        return "#";
    }
}
