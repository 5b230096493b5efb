/*
 * Enumerates the two .NET instance types, web and general, on top of I3Enum, with lookup by value
 * and a list of valid codes.
 */
package com.sydalia.dotnet.setup.components.types;

import com.sydalia.shared.util.enums.base.I3Enum;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collection;

public class DotNetInstanceType extends I3Enum {
    /**
     * Declared before the constants, so it is still at its default null when WEB's constructor
     * first fills it. Each static method lazily sets it to DotNetInstanceType.class, taken from an
     * empty array's component type.
     */
    private static Class typeClass;
    public static final DotNetInstanceType WEB = new DotNetInstanceType("web");
    public static final DotNetInstanceType GENERAL = new DotNetInstanceType("general");

    protected DotNetInstanceType(String code) {
        super(getTypeClass(), code);
    }

    private static Class getTypeClass() {
        Class _class;
        if ((_class = typeClass) == null) {
            _class = typeClass = (new DotNetInstanceType[0]).getClass().getComponentType();
        }

        return _class;
    }

    public static DotNetInstanceType getEnumByName(String value) throws PssInternalException {
        Class _class;
        if ((_class = typeClass) == null) {
            _class = typeClass = (new DotNetInstanceType[0]).getClass().getComponentType();
        }

        // The lookup is delegated to I3Enum with this class as the key.
        return (DotNetInstanceType)getEnumByValue(_class, value);
    }

    @SuppressWarnings("unchecked")
    public static Collection<String> getValidCodes() {
        Class _class;
        if ((_class = typeClass) == null) {
            _class = typeClass = (new DotNetInstanceType[0]).getClass().getComponentType();
        }

        return getValidCodes(_class);
    }
}
