/*
 * Stand-in for the WebSphere application server's class loader plug-in interface (no registry
 * serves it). The server's class loaders hand each class they define to the plug-in and define the
 * bytes returned. Only the members the program calls.
 */
package com.ibm.websphere.classloader;

public interface ClassLoaderPlugin {

    byte[] preDefineApplicationClass(String name, byte[] bytes);

    byte[] preDefineRuntimeClass(String name, byte[] bytes);
}
