package com.sydalia.javaperf.apl.plugin.java;

/**
 * A -D option: a property name and a value that may be missing.
 */
public interface SystemPropertyOption
    extends Option {
    
    
    /**
     * Answer the property name.
     *
     * @return
     *          the property name; not null.
     */
    public String getName();
    
    
    /**
     * Answers the property value.
     *
     * @return
     *          the property value or null if there is none.
     */
    public String getValue();


    /**
     * Sets the property value.
     *
     * @param value
     *          the property value or null to clear it.
     */
    public void setValue(String value);

}
