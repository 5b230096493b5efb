/*
 * Defines a fixed set of four constants, INSTANCE, ENVIRONMENT, DICTIONARY and ALERTS, with
 * ordinals 0 to 3. It is built on retroweaver's Enum base class. The static block registers the
 * values with that base class so that valueOf can resolve a constant by its name.
 */
package com.sydalia.infra.sts.core;

import net.sourceforge.retroweaver.runtime.java.lang.Enum;

public final class StsEntryPropertiesType extends Enum
{
    private StsEntryPropertiesType (String name, int ordinal)
    {
        super (name, ordinal);
    }

    public static final StsEntryPropertiesType INSTANCE = new StsEntryPropertiesType ("INSTANCE", 0);
    public static final StsEntryPropertiesType ENVIRONMENT = new StsEntryPropertiesType ("ENVIRONMENT", 1);
    public static final StsEntryPropertiesType DICTIONARY = new StsEntryPropertiesType ("DICTIONARY", 2);
    public static final StsEntryPropertiesType ALERTS = new StsEntryPropertiesType ("ALERTS", 3);

    private static final StsEntryPropertiesType[] VALUES = {INSTANCE, ENVIRONMENT, DICTIONARY, ALERTS};

    /**
     * Static initialisers run in textual order, so VALUES must be declared above this block or
     * values() would see null.
     */
    static 
    {
        setEnumValues (values(), StsEntryPropertiesType.class);
    }

    public static StsEntryPropertiesType[] values()
    {
        // Returns a copy, so callers cannot reorder or replace the shared array.
        return VALUES.clone();
    }

    public static StsEntryPropertiesType valueOf (String name)
    {
        return (StsEntryPropertiesType) Enum.valueOf (StsEntryPropertiesType.class, name);
    }

    private static final long serialVersionUID = 0;
}
