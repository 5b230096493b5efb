/*
 * Adds boolean views over the string value. Reading parses the value, so any text other than true
 * in any letter case, null included, reads as false. Writing stores true or false.
 */
package com.sydalia.infra.setup.core.registry;

public class RegistryParameterBoolean extends RegistryParameter
{
        public RegistryParameterBoolean(String setupParameterName, String registryPath)
        {
            super(setupParameterName, registryPath);
        }

        public boolean getValueBoolean()
        {
            return Boolean.parseBoolean(getValue());
        }
        
        public void setValue(boolean value)
        {
            setValue(Boolean.toString(value));
        }
}
