package com.sydalia.javaperf.launcher;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Mutable launcher state passed to the class loader factories. The list fields are never null and
 * the getters return copies.
 */
final class BootstrapLauncherParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /*
     ******************************************************
     * Constructor
     ******************************************************
     */

    /**
     * Create a new instance
     */
    BootstrapLauncherParameters(String[] arguments) {
        super();

        /*
         * Check if arguments were submitted
         */
        if (arguments != null) {

            /*
             * Place all arguments into a list
             */
            this.arguments.addAll(Arrays.asList(arguments));

        }

    }

    /*
     ******************************************************
     * Public methods.
     ******************************************************
     */

    /**
     * @return the arguments
     */
    public List getArguments() {
        // A new copy is returned on each call, so a change made by the caller does not touch this
        // object.
        return new LinkedList(this.arguments);
    }

    /**
     * @param arguments the arguments to set
     */
    public void setArguments(List arguments) {

        /*
         * Clears the old arguments
         */
        this.arguments.clear();

        /*
         * Set the new arguments
         */
        if (arguments != null) {
            // The old values are cleared first, so passing null leaves the list empty instead of
            // keeping the old values.
            this.arguments.addAll(arguments);
        }

    }

    /**
     * @return the launcherClassName
     */
    public String getLauncherClassName() {
        return this.launcherClassName;
    }

    /**
     * @param launcherClassName the launcherClassName to set
     */
    public void setLauncherClassName(String launcherClassName) {
        this.launcherClassName = launcherClassName;
    }

    /**
     * @return the classPathURLs
     */
    public List getClassPathURLs() {
        // The list of URLs is copied out on each call, so the caller cannot change the stored
        // list.
        return new LinkedList(this.classPathURLs);
    }

    /**
     * @param classPathURLs the classPathURLs to set
     */
    public void setClassPathURLs(URL[] classPathURLs) {

        /*
         * Clear the current URLS
         */
        this.classPathURLs.clear();

        /*
         * Check if classpath URLs were submitted
         */
        if (classPathURLs != null) {

            /*
             * Place all classpath URLs to list
             */
            this.classPathURLs.addAll(Arrays.asList(classPathURLs));

        }

    }

    /**
     * @return the indepthJ2EEHome
     */
    public File getIndepthJ2EEHome() {
        return this.indepthJ2EEHome;
    }

    /**
     * @param indepthJ2EEHome the indepthJ2EEHome to set
     */
    public void setIndepthJ2EEHome(File indepthJ2EEHome) {
        this.indepthJ2EEHome = indepthJ2EEHome;
    }

    /**
     * @return the indepthJ2EELibHome
     */
    public File getIndepthJ2EELibHome() {
        return this.indepthJ2EELibHome;
    }

    /**
     * @param indepthJ2EELibHome the indepthJ2EELibHome to set
     */
    public void setIndepthJ2EELibHome(File indepthJ2EELibHome) {
        this.indepthJ2EELibHome = indepthJ2EELibHome;
    }

    /**
     * @return the indepthJ2EEBootJARFile
     */
    public File getIndepthJ2EEBootJARFile() {
        return this.indepthJ2EEBootJARFile;
    }

    /**
     * @param indepthJ2EEBootJARFile the indepthJ2EEBootJARFile to set
     */
    public void setIndepthJ2EEBootJARFile(File indepthJ2EEBootJARFile) {
        this.indepthJ2EEBootJARFile = indepthJ2EEBootJARFile;
    }

    /**
     * @return the indepthJ2EEBootJARURL
     */
    public URL getIndepthJ2EEBootJARURL() {
        return this.indepthJ2EEBootJARURL;
    }

    /**
     * @param indepthJ2EEBootJARURL the indepthJ2EEBootJARURL to set
     */
    public void setIndepthJ2EEBootJARURL(URL indepthJ2EEBootJARURL) {
        this.indepthJ2EEBootJARURL = indepthJ2EEBootJARURL;
    }

    /**
     * @return the classLoaderFactoryClassName
     */
    public String getClassLoaderFactoryClassName() {
        return this.classLoaderFactoryClassName;
    }

    /**
     * @param classLoaderFactoryClassName the classLoaderFactoryClassName to set
     */
    public void setClassLoaderFactoryClassName(String classLoaderFactoryClassName) {
        this.classLoaderFactoryClassName = classLoaderFactoryClassName;
    }

    /**
     * Get the server ID
     * @return the serverID
     */
    public String getServerID() {
        return this.serverID;
    }

    /**
     * Set the server ID
     * @param serverID the serverID to set
     */
    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    /*
     ******************************************************
     * Object methods.
     ******************************************************
     */

     /* (non-Javadoc)
      * @see java.lang.Object#toString()
      */
     public String toString() {
         // Prints name and value pairs as one flat list, e.g. [arguments, [], classpathURLs, [],
         // ...].
         return String.valueOf(Arrays.asList(new Object[]{
            	"arguments" , this.arguments,
            	"classpathURLs" , this.classPathURLs,
            	"launcherClassName" , this.launcherClassName,
            	"indepthJ2EEHome" , this.indepthJ2EEHome,
            	"indepthJ2EELibHome" , this.indepthJ2EELibHome,
            	"indepthJ2EEBootJARFile" , this.indepthJ2EEBootJARFile,
            	"indepthJ2EEBootJARURL" , this.indepthJ2EEBootJARURL,
            	"classLoaderFactoryClassName" , this.classLoaderFactoryClassName,
            	"serverID" , this.serverID}));
     }

    /*
     ******************************************************
     * Members
     ******************************************************
     */

    private final List arguments = new LinkedList();
    private final List classPathURLs = new LinkedList();
    private String launcherClassName;
    private File indepthJ2EEHome;
    private File indepthJ2EELibHome;
    private File indepthJ2EEBootJARFile;
    private URL indepthJ2EEBootJARURL;
    private String classLoaderFactoryClassName;
    private String serverID;

}
