package com.sydalia.autodiscovery.shared.util;

import java.io.InputStream;

public class ResourceUtils {

    /**
     * Opens a resource of the class path through the given class loader, or through the loader of
     * this class when it is null.
     *
     * @return the resource's stream, or null when there is no such resource
     */
    public static InputStream getResource(String fileName, ClassLoader loader) {
        ClassLoader classLoader = (loader != null) ? loader : ResourceUtils.class.getClassLoader();
        String name = fileName.startsWith("/") ? fileName.substring(1) : fileName;
        return classLoader.getResourceAsStream(name);
    }
}
