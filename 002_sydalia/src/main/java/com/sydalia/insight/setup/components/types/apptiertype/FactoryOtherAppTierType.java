/*
 * Builds a shared lookup table that maps each app tier type code to its class, then serves
 * instances by code or as a full list. The table is static and filled only by the constructor.
 * Because of that, getByName and getAllTypes depend on at least one constructor call having run
 * first.
 */
package com.sydalia.insight.setup.components.types.apptiertype;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.LinkedList;

public class FactoryOtherAppTierType
{
    /**
     * Shared by all instances; it stays null until the first constructor call fills it.
     */
    private static ClassesTable<OtherAppTierType> m_apptierTypes = null;
    public FactoryOtherAppTierType()
    {
        if (m_apptierTypes == null)
        {
            ClassesTable<OtherAppTierType> l_otherAppTier = new ClassesTable<OtherAppTierType>();
            // Each code is read by creating a throwaway instance of the type, so the key always
            // matches what that type's getCode returns.
            String l_code = (new OtherAppTierTypeFrontEnd()).getCode();
            l_otherAppTier.addClassHandler(l_code, OtherAppTierTypeFrontEnd.class);
            l_code = (new OtherAppTierTypeApplication()).getCode();
            l_otherAppTier.addClassHandler(l_code, OtherAppTierTypeApplication.class);
            l_code = (new OtherAppTierTypeDatabase()).getCode();
            l_otherAppTier.addClassHandler(l_code, OtherAppTierTypeDatabase.class);
            m_apptierTypes = l_otherAppTier;
        }


    }

    public OtherAppTierType getByName(String i_code) throws PssInternalException
    {
        return m_apptierTypes.getClassInstance(i_code, true);
    }

    public LinkedList<OtherAppTierType> getAllTypes() throws PssInternalException
    {
        // Handlers are copied into a new list, so callers may change the result without touching
        // the table.
        LinkedList<OtherAppTierType> l_applications = new LinkedList<OtherAppTierType>();
        for (OtherAppTierType l_app : m_apptierTypes.getAllHandlers())
            l_applications.add(l_app);
        return l_applications;
    }

}
