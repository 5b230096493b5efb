/*
 * Wraps an UpdateVersion as an object exposed through parameters, whose update-id is the BASE
 * prefix joined to the version text and whose description is a localized message naming that
 * version. Equality, hash code and string form all come from the wrapped version, so wrappers of
 * equal versions act as one key in hash collections.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Base version of an update, exposed as parameters with an update-id
 * and a localized description.
 */
public class UpdateBaseVersion implements InterfaceObjectWithParameters
{
    /**
     * Prefix of the update-id of a base version
     */
    public static final String BASE = "_base_";

    private UpdateVersion m_version;

    public UpdateBaseVersion(UpdateVersion version)
        throws PssInternalException
    {
        m_version = version;
    }

    public Parameters getParameters(Object configuration)
        throws PssInternalException
    {
        // The configuration must be a UiLanguage, otherwise the cast throws ClassCastException.
        UiLanguage language = (UiLanguage) configuration;
        Parameters  parameters = new Parameters();
        // Concatenation uses the version's toString, so a version printing as 3.2 yields
        // _base_3.2.
        parameters.setParameter("update-id",    UpdateBaseVersion.BASE + m_version);
        parameters.setParameter("description",  getVersionDescription(language, m_version));
        return parameters;
    }

    public static String getVersionDescription(UiLanguage language, UpdateVersion version)
        throws PssInternalException
    {
        UiMessage message = new UiMessage(21339, "base version");
        // The message text receives the version string through its "version" placeholder.
        message.setParameter("version", version.toString());
        return message.getText(language, false);
    }

    /**
     * @return update version
     */
    public UpdateVersion getVersion()
    {
        return m_version;
    }

    /**
     * see equals(UpdateBaseVersion)
     */
    public boolean equals(Object baseVersion)
    {
        // Any argument that is not an UpdateBaseVersion throws ClassCastException, and a null
        // argument throws NullPointerException once its field is read.
        return equals((UpdateBaseVersion)baseVersion);
    }

    /**
     * Two base versions are equal if their versions are equal
     */
    public boolean equals(UpdateBaseVersion baseVersion)
    {
        return m_version.equals(baseVersion.m_version);
    }

    public int hashCode()
    {
        // This matches equals, so equal base versions always share a hash code.
        return m_version.hashCode();
    }

    public String toString()
    {
        return m_version.toString();
    }
}
