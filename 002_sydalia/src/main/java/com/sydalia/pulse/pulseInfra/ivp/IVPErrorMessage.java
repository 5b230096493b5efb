/*
 * Holds the details of a failure report: a key, two descriptions, a resource id, optional
 * positional parameters, a throwable and a data object. It renders them in two text forms. Every
 * constructor funnels into the eight-argument one, which only stores values in inherited fields.
 * Forms taking a name and subKey wrap them in a new IVPMessageKey, and arguments a shorter form
 * omits are stored as null.
 */
package com.sydalia.pulse.pulseInfra.ivp;

import java.util.Date;

/**
 * The IVPErrorMessage holds the following data members: IVPMessageKey, object type and object itself, timeTag.
 * indeed a constructor with less argumrnt is provided, however its more elegant to construct more than
 * definitely use the best constructor available.
 * @see IVPMessageKey
 */
public class IVPErrorMessage extends IVPMessage
{
    public IVPErrorMessage ( IVPMessageKey key, String ivpDescription,
            String resourceId, String errorDescription )
    {
        this ( key, ivpDescription, resourceId, errorDescription, null, null, null, null);
    }


    public IVPErrorMessage ( String name, String subKey, String ivpDescription,
            String resourceId, String errorDescription )
    {
        this ( new IVPMessageKey(name,subKey), ivpDescription, resourceId, errorDescription);
    }
    public IVPErrorMessage ( IVPMessageKey key, String ivpDescription, String resourceId,
             String errorDescription, Object [ ] parameters )
    {
        this ( key, ivpDescription, resourceId, errorDescription, parameters, null, null, null);
    }

    public IVPErrorMessage ( String name, String subKey, String ivpDescription, String resourceId,
            String errorDescription, Object [ ] parameters )
    {
        this ( new IVPMessageKey(name,subKey), ivpDescription, resourceId, errorDescription, parameters);
    }

    public IVPErrorMessage ( IVPMessageKey key, String ivpDescription, String resourceId
    , String errorDescription, Object [ ] parameters, Throwable throwable )
    {
        this ( key, ivpDescription, resourceId, errorDescription, parameters, throwable, null, null);
    }

    public IVPErrorMessage ( String name, String subKey, String ivpDescription, String resourceId
    , String errorDescription, Object [ ] parameters, Throwable throwable )
    {
        this ( new IVPMessageKey(name,subKey), ivpDescription, resourceId, errorDescription, parameters, throwable);
    }

    public IVPErrorMessage ( String name, String subKey, String ivpDescription, String resourceId
    , String errorDescription, Object [ ] parameters, Throwable throwable, String dataObjectType, Object dataObject )
    {
        this ( new IVPMessageKey(name,subKey), ivpDescription, resourceId, errorDescription, parameters, throwable, dataObjectType, dataObject);
    }

    public IVPErrorMessage ( IVPMessageKey key, String ivpDescription, String resourceId,
             String errorDescription, Object [ ] parameters, Throwable throwable, String dataObjectType,
             Object dataObject )
    {
        // Plain assignments, so the parameters array and data object are held by reference and
        // later changes by the caller show through.
        m_key = key;
        m_ivpDescription = ivpDescription;
        m_resourceId = resourceId;
        m_errorDescription = errorDescription;
        m_parameters = parameters;
        m_throwable = throwable;
        m_dataObjectType = dataObjectType;
        m_dataObject = dataObject;
    }

    public String inIVPInfraFormat()
    {
        String retVal = "" ;

        // Output starts with "+resourceId: errorDescription" and then one "+PARAM Pn=value" line
        // per parameter, numbered from 1; parameters {"disk", "ANSI_TIME"} give P1=disk and P2 set
        // to the message time.
        retVal = "+"+m_resourceId+": "+ m_errorDescription+"\n";
            if ( m_parameters != null )
            {
                int size = m_parameters.length;
                for (int counter =0 ; counter <  size ; counter++)
                {
                    // A String equal to ANSI_TIME is a marker rather than a value: it is replaced
                    // by a Date built from m_timeTag read as milliseconds since the epoch.
                    if(( m_parameters[counter] instanceof String ) && (m_parameters[counter].equals("ANSI_TIME")))
                    {
                        retVal += "+PARAM P"+(counter+1)+"="+(new Date(this.m_timeTag))+"\n";
                    }
                    else
                    {
                        retVal +="+PARAM P"+(counter+1) +"="+m_parameters[counter]+"\n";
                    }
                }
            }
        return retVal;
    }

    public String getWarningMessageLogFormat()
    {
        StringBuffer tempEDescription;
        String param;
        int varSize, index, size;
        Date d;

        // A null error description makes this StringBuffer constructor throw NullPointerException.
        tempEDescription = new StringBuffer (m_errorDescription);
        if ( m_parameters != null )
        {
            size = m_parameters.length;
            for (int counter =0 ; counter <  size ; counter++)
            {
                String paramTag = "%P"+(counter+1)+"%";
                // Only the first occurrence of the tag is replaced, and each search runs on text
                // already substituted, so a value that contains a later tag such as %P2% gets that
                // tag filled too.
                index = tempEDescription.indexOf( paramTag , 0);
                if ( index == -1 )
                {
                    // A single parameter without a matching tag abandons the whole substitution.
                    // For "Disk %P1% full" with two parameters, %P1% is replaced, and then the
                    // missing %P2% returns this fallback.
                    return "Error in translating the message. IVP infra structure: \n\n"+inIVPInfraFormat();
                }

                if(( m_parameters[counter] instanceof String ) && (m_parameters[counter].equals("ANSI_TIME")))
                {
                    d =new Date(this.m_timeTag);
                    param = d.toString();
                }
                else
                {
                    // A null parameter is printed as "null", as in
                    // inIVPInfraFormat.
                    param = String.valueOf(m_parameters[counter]);
                }
                varSize = paramTag.length();
                // Replacing exactly the tag's length keeps the surrounding text, so "at %P2%"
                // becomes "at " followed by the parameter text.
                tempEDescription.replace(index,(index+varSize),param);
            }
        }

        return tempEDescription.toString();
    }

    public String toString()
    {
        String rc;
        // The inherited text follows FAILURE directly, with no separator.
        rc = "\t" + "FAILURE" + super.toString();

        return rc;
    }
}
