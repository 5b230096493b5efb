/*
 * Windows flavor with code "Windows", supplying batch-file conventions such as backslash paths, CR
 * LF line endings and "rem" comments.
 */
package com.sydalia.infra.setup.core.types.os.flavors;

////////////////////////////////////////////////////////////////////////////////////////////////
// Class: OsFlavorWindows
//
// Purpose: OS flavor for Windows systems.
//
////////////////////////////////////////////////////////////////////////////////////////////////

public class OsFlavorWindows extends OsFlavor
{
    // CONSTRUCTORS **********************************************************************************
    public OsFlavorWindows()
    {
        super("Windows");
    }

    // OVERRIDDEN METHODS ****************************************************************************
    public String getPackageName()
    {
        return "WIN";
    }

    public String getScriptExtension()
    {
        return "bat";
    }

    public String getBinaryExtension()
    {
        // Includes the leading dot, while the script extension "bat" does not.
        return ".exe";
    }

    public String getPathSeparator()
    {
        // The escaped literal is a single backslash.
        return "\\";
    }

    public String getCommandSeparator()
    {
        // In cmd, & runs the next command after the first one, whatever its result.
        return "&";
    }

    public String getNewLine()
    {
        return "\r\n";
    }

    public String getJarsSeparator()
    {
        return ";";
    }

    public String getScriptComment()
    {
        // The trailing space lets comment text follow the keyword directly.
        return "rem ";
    }
}
