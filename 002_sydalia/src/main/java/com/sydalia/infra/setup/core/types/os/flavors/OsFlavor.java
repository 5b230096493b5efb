/*
 * Abstract base for operating-system flavors. Each subclass supplies the strings that differ
 * between platforms: script and binary extensions, path, command and classpath separators, line
 * endings and the comment marker. Each flavor's code doubles as its database name.
 */
package com.sydalia.infra.setup.core.types.os.flavors;

import com.sydalia.shared.util.collection.Code;

////////////////////////////////////////////////////////////////////////////////////////////////
// Class: OsFlavor
//
// Purpose: Base class for OS flavors.
//
////////////////////////////////////////////////////////////////////////////////////////////////

public abstract class OsFlavor extends Code
{
    // CONSTRUCTORS **********************************************************************************
    public OsFlavor(String flavorName)
    {
        super(flavorName);
    }

    // ACCESSOR METHODS ******************************************************************************
    public final String getDbName()
    {
        // Final, so a flavor's database name is always its code and cannot be set separately.
        return this.getCode();
    }

    // VIRTUAL METHODS *******************************************************************************
    public abstract String getPackageName();
    public abstract String getScriptExtension();
    public abstract String getBinaryExtension();
    public abstract String getPathSeparator();
    public abstract String getCommandSeparator();
    public abstract String getNewLine();
    public abstract String getJarsSeparator();
    public abstract String getScriptComment();

    // ALTERED ANCESTOR METHODS **********************************************************************
    protected String getResourceTextPrefix()
    {
        // This prefix differs from the empty one that ProductCode and InstallationCode return.
        return "IN_OS_FLAVOR_";
    }
}
