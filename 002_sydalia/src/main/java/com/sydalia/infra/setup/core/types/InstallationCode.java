/*
 * Abstract base for installation-type codes: each subclass says whether its installation is always
 * connected to an instance, and the FOCAL constant gives a shared Focal instance.
 */
package com.sydalia.infra.setup.core.types;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;

///////////////////////////////////////////////////////////////////////////////
// Class: InstallationCode
//
// Purpose: provides class for installation type
//
///////////////////////////////////////////////////////////////////////////////

public abstract class InstallationCode extends Code
{
    public final static InstallationCodeFocal FOCAL = new InstallationCodeFocal();

    public InstallationCode(String code)
    {
        super(code);
    }

    public abstract boolean isAlwaysConnectedToInstance();

    protected String getResourceTextPrefix()
    {
        return "";
    }

    /**
     * Defaults to null, so callers must allow for no technology unless a subclass overrides this.
     */
    public TechnologyCode getTechnologyCode() throws PssInternalException
    {
        return null;
    }
}
