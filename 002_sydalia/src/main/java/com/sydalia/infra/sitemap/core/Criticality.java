/*
 * Defines a fixed set of criticality levels, each a Code whose code string holds a numeric value
 * and which carries a dashboard Status. produce maps an int to one of the shared constants,
 * getValue parses the code string back to an int, and printFilter builds a UI rowset of selectable
 * levels.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.dashboard.core.Status;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

  /**
   * The Criticality class represents all criticality levels.
   */
public class Criticality extends Code
{	
    /**
     * Numeric codes are kept as strings in Code; produce and getValue convert between the two
     * forms, e.g. MEDIUM has code "20" and getValue returns 20.
     */
    private static final int CRITICALITY_HIGH = 10;
    private static final int CRITICALITY_MEDIUM = 20;
    private static final int CRITICALITY_LOW = 30;
    public static final int CRITICALITY_DOWNTIME = 40;   
    private static final int CRITICALITY_IGNORE = 50;
    /**
     * Equal to CRITICALITY_MEDIUM, so produce(CRITICALITY_DEFAULT) returns MEDIUM.
     */
    public static final int CRITICALITY_DEFAULT = 20;

    public static final Criticality HIGH = new Criticality(String.valueOf(CRITICALITY_HIGH),Status.HIGH);
    public static final Criticality MEDIUM = new Criticality(String.valueOf(CRITICALITY_MEDIUM),Status.MEDIUM);
    public static final Criticality LOW = new Criticality(String.valueOf(CRITICALITY_LOW),Status.LOW);
    public static final Criticality DOWNTIME = new Criticality(String.valueOf(CRITICALITY_DOWNTIME),Status.DOWNTIME);
    public static final Criticality IGNORE = new Criticality(String.valueOf(CRITICALITY_IGNORE),Status.IGNORE);
    
    private Status m_status;
    
    /**
     * Constructs a new Criticality
     * @param code behind this object.
     * @param status behind this object.
     */
    private Criticality(String code,Status status)
    {
        super(code);
        
        m_status=status;
    }
    
    public int getValue()
    {
        // Parses the code string, so it yields a number only for levels built from the numeric
        // codes above.
        return Integer.valueOf(getCode()).intValue();
    }

    /**
     * @see Code#getResourceTextPrefix()
     */
    protected String getResourceTextPrefix()
    {
        return "IN_CRITICALITY_CODE_";
    }

    public static Element printFilter(UiLanguage language) throws PssInternalException
    {
      // The "false" code stands for the "do not change" option.
      Criticality CRITICALITY_NOT_CHANGING = new Criticality("false",Status.OK);
      // Only the do-not-change option, HIGH, MEDIUM and LOW are offered here; DOWNTIME and IGNORE
      // are left out of the filter.
      return Code.getRowset(null, language, CRITICALITY_NOT_CHANGING, CRITICALITY_NOT_CHANGING,Criticality.HIGH,Criticality.MEDIUM,Criticality.LOW);
    }

    public static Criticality produce(int criticality) throws PssInternalException
    {
        // Unknown values are rejected.
        switch(criticality)
        {
            case CRITICALITY_HIGH:
                return HIGH;
            case CRITICALITY_MEDIUM:
                return MEDIUM;
            case CRITICALITY_LOW:
                return LOW;
            case CRITICALITY_DOWNTIME:
                return DOWNTIME;
            case CRITICALITY_IGNORE:
                return IGNORE;
        }
        
        // Any int other than the five codes, e.g. 25, falls through the switch and ends here.
        throw new InfraException(null, "Unrecognized criticality code");
    }

    public Status getStatus()
    {
        return m_status;
    }
}
