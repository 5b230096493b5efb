package com.sydalia.infra.setup.core.collection;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * How stored passwords are put back into the parameters when a setup loads them: all of them
 * (FULL), all but those the user must type in again on every edit (EDIT), or none, for parameters
 * that are exported to be filled in by hand (EXTRICATE).
 */
public class LoadPasswords
{
    public static final LoadPasswords FULL = new LoadPasswords("full");
    public static final LoadPasswords EDIT = new LoadPasswords("edit");
    public static final LoadPasswords EXTRICATE = new LoadPasswords("extricate");

    private final String m_name;

    /**
     * The constructor is private, so the three constants are the only instances and == compares
     * them.
     */
    private LoadPasswords(String name)
    {
        m_name = name;
    }

    /**
     * @return the loading that a setup in the mode needs: EDIT for an edit, else FULL
     */
    public static LoadPasswords produce(SetupMode mode)
    {
        // EXTRICATE is never produced here; callers pick it themselves.
        if (mode instanceof SetupModeEdit)
        {
            return EDIT;
        }
        return FULL;
    }

    /**
     * Puts an encrypted password into the parameters, or leaves it out as this loading says.
     *
     * @param valueEncrypted the stored value; null when none is stored
     * @param mustBeFilledEveryTime whether the user must give the password on every edit
     */
    public void loadPassword(Parameters parameters, String name, String valueEncrypted, boolean mustBeFilledEveryTime) throws PssInternalException
    {
        // A password the user must give on every edit stays unset, so it has to be typed again. A
        // null value never overwrites what the parameters already hold.
        if (this == EXTRICATE || (this == EDIT && mustBeFilledEveryTime) || valueEncrypted == null)
        {
            return;
        }
        parameters.setParameter(name, valueEncrypted);
    }

    public String toString()
    {
        return m_name;
    }
}
