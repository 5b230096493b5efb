package com.sydalia.javaperf.j2c.management.configurator;

/**
 * Thrown when an invalid Configurator setting is detected.
 * @see Configurator#validate
 */
public class ValidationException extends Exception
{
    private static final long serialVersionUID = 1L;

    protected String valueName;

    /**
     * valueName names the setting that failed validation and appears in toString.
     */
    public ValidationException( String valueName )
    {
        this.valueName = valueName;
    }

    /**
     * Example: "Invalid value for: port".
     */
    public String toString()
    {
        return "Invalid value for: " + valueName;
    }
}
