package com.sydalia.infra.setup.core.registry;

/**
 * A registry parameter that holds a whole number, such as a port; it is copied as its text.
 */
public class RegistryParameterInt extends RegistryParameter
{
        /**
         * The value is copied as its text; nothing here converts or checks it as a number.
         */
        public RegistryParameterInt(String setupParameterName, String registryPath)
        {
            super(setupParameterName, registryPath);
        }
}
