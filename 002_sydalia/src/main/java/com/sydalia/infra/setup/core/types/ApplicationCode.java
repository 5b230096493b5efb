/*
 * Holds a fixed set of eight application codes as shared constants and turns a code string back
 * into one of them through a lookup table. The table is built on the first produce call. validate
 * resolves a user-supplied string through produce, then checks it against the list a
 * TechnologyCode reports as allowed. The private constructor means the constants are the only
 * instances.
 */
package com.sydalia.infra.setup.core.types;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ObjectsTable;

import java.util.LinkedList;

///////////////////////////////////////////////////////////////////////////////
// Class: ApplicationCode
//
// Purpose: Encapsulates application codes.
//
///////////////////////////////////////////////////////////////////////////////

public class ApplicationCode extends Code
{
    // FINAL CONSTANTS ***********************************************************
    public final static ApplicationCode OAP = new ApplicationCode("OAP");
    public final static ApplicationCode ASP = new ApplicationCode("ASP");
    public final static ApplicationCode DNT = new ApplicationCode("DNT"); 
    public final static ApplicationCode CTX = new ApplicationCode("CTX");
    public final static ApplicationCode WEB = new ApplicationCode("WEB"); 
    public final static ApplicationCode SAP = new ApplicationCode("SAP"); 
    public final static ApplicationCode PST = new ApplicationCode("PST");
    public final static ApplicationCode SBL = new ApplicationCode("SBL");

    // STATIC MEMBER VARIABLES ***************************************************
    private static ObjectsTable<ApplicationCode> m_types = null;

    // STATIC METHODS ************************************************************
    public static ApplicationCode produce(String programCode) throws PssInternalException
    {
        // init static data
        if (m_types == null)
        {
            // The table is filled in a local and stored in m_types only after all eight constants
            // are added, so later calls that skip this block find every code registered.
            ObjectsTable<ApplicationCode> temp = new ObjectsTable<ApplicationCode>();

            temp.addType(ASP);
            temp.addType(DNT);
            temp.addType(CTX);
            temp.addType(WEB);
            temp.addType(SAP);
            temp.addType(PST);
            temp.addType(SBL);
            temp.addType(OAP);

            m_types = temp;
        }

        // Looks up the string among the registered constants, so "WEB" gives WEB; what happens on
        // an unregistered string is decided by ObjectsTable.
        return m_types.get(programCode);
    }

    /**
     * A null string passes without any check. Otherwise the string must appear in tech's valid
     * list; with a list of ASP and DNT, "WEB" fails the second check.
     */
    public static void validate(String applicationString, TechnologyCode tech) throws PssInternalException
    {
        // handle null
        if (applicationString == null) return;

        // get application code
        ApplicationCode applicationCode = ApplicationCode.produce(applicationString);

        // get the technology's valid applications
        LinkedList<ApplicationCode> validApplication = tech.getValidApplications();

        // check coherence
        if (validApplication.size() == 0)
        {
            // An empty list means the technology takes no application code at all, so any non-null
            // string is rejected here.
            throw new InfraException(null, "application code cannot be specified for " +
                                       tech.getResourceText());
        }
        else if (!validApplication.contains(applicationCode))
        {
            // The message lists the allowed codes so the user can pick one.
            throw new InfraException(null, "application code for this technology can be " +
                                       "only one of " + new EnhancedSet(validApplication).toNiceString());
        }
    }

    // CONSTRUCTORS **************************************************************
    private ApplicationCode(String code)
    {
        super(code);
    }
}
