/*
 * Static settings for the application server configuration tools. The first three are computed
 * once, when the class loads, from the JVM; every other field is a public mutable string that
 * stays null until some code assigns it.
 */
package com.sydalia.javaperf.extensions.websphere;

import java.io.File;

/**
 * Settings shared by the WebSphere configuration tools: WasJmxAplConfigurator fills them from its
 * arguments, Connector and JMXConfigurator read them.
 */
public class Constants {
    public static final String fs = File.separator;
    public static final String nl = System.getProperty("line.separator");
    /**
     * Lowercased once, so callers can compare it without ignoring case.
     */
    public static final String os = System.getProperty("os.name").toLowerCase();

    public static String i3home;
    public static String j2eehome;
    public static String jvmid;
    public static String washome;
    public static String version;
    public static String adminhost;
    public static String adminport;
    public static String cell;
    public static String node;
    public static String servername;
    public static String username;
    public static String password;
    public static String trustStore;
    public static String keystore;
    public static String keyStorePassword;
    public static String truststorePassword;

    /**
     * All access is static; no instance is ever needed.
     */
    private Constants() {
    }
}
