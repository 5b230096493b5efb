/*
 * Adds missing boot class path entries, JVM system properties, a custom service and a native
 * library path variable to one named server's configuration, all inside a single configuration
 * session. configure drives the run: it builds a ConfigServiceProxy from the AdminClient set
 * earlier and opens a Session. It then walks from cell to node to server, and from there to the
 * server's JVM and process definition objects, and edits them. Finally it saves, or discards the
 * session if any step throws. Each step reads the current value first and adds only what its own
 * checks do not find. Two static flags carry whether the JVM attributes changed, passing that from
 * the attribute builders to updateConfiguration.
 */
package com.sydalia.javaperf.extensions.websphere;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;

/**
 * Will perform the jmx based configuration for a server if it was not already done.
 *
 */

public class JMXConfigurator
{



    // Created objects required for performing configuration.
    protected AdminClient adminClient = null;
    /**
     * configService is built by createConfigProxy and session by startSession; every query and
     * change below goes through both, so both must exist before updateConfiguration runs.
     */
    protected ConfigServiceProxy configService;
    protected Session session;

    // Have the names of the node,cell,server.
    private String node;
    private String cell;
    private String servername;

    // needed config attributes
    private static final String CONFIG_CELL = "Cell";
    private static final String CONFIG_NODE = "Node";
    private static final String CONFIG_SERVER = "Server";
    private static final String CONFIG_JVM = "JavaVirtualMachine";
    private static final String CONFIG_BOOTCLASSPATH = "bootClasspath";
    private static final String CONFIG_JVMARGS = "genericJvmArguments";
    private static final String CONFIG_PROCESS_DEFINITION = "JavaProcessDef";
    /**
     * CONFIG_ENVIRONMENT names the process definition attribute that holds environment entries,
     * and CONFIG_PROPERTY is the type used both to create those entries and to query them.
     */
    private static final String CONFIG_ENVIRONMENT = "environment";
    private static final String CONFIG_PROPERTY = "Property";

    /**
     * These static flags are shared by every instance; updateBootClassPath and
     * updateGenericJVMArguments set them, and updateConfiguration reads them right afterwards to
     * decide what to write.
     */
    private static boolean updateBCP = false;
    private static boolean updateGenericJVMArgs = false;

    private static final Trace trace = Trace.getInstance( JMXConfigurator.class );


    /**
     * Wraps adminClient in a ConfigServiceProxy, so setAdminClient must have been called first;
     * the exception is logged and rethrown so that configure sees the failure.
     */
    public void createConfigProxy()
            throws Exception
    {
        try {
            this.configService = new ConfigServiceProxy( adminClient );
        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Failed to create the ConfigServiceProxy" + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;
        }
    }

    public void setAdminClient( AdminClient ac )
    {
        this.adminClient = ac;
    }

    /**
     * The order is cell, node, server; getCell, getNode and getServer each match their own name.
     */
    public JMXConfigurator( String cell, String node, String servername )
    {
        this.node = node;
        this.cell = cell;
        this.servername = servername;
    }


    /**
     * The order matters, because every later step uses configService and session. Any exception, a
     * failed save included, is logged and the session discarded, so configure never throws and a
     * caller cannot tell success from failure by its return.
     */
    public void configure()
    {
        try {

            createConfigProxy();
            startSession();

            updateConfiguration();
            closeSession();

        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Configuration failed " + servername + ex.getMessage(), ex );
            ex.printStackTrace();
            discardSession();

        }

    }

    /**
     * A new Session scopes all the queries and changes of one run; nothing is written to the
     * configuration until closeSession saves it.
     */
    protected void startSession()
    {
        this.session = new Session();
    }

    protected void closeSession()
            throws Exception
    {
        // Save the changes
        try {
            // Commits every change made in this session; a failure propagates to configure, which
            // then discards the session.
            configService.save( session, true );
        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Cannot save the changes made in this session" + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;
        }
    }

    protected void discardSession()
    {
        try {
            // Failures here are only logged, so the error that made configure discard remains the
            // one reported.
            configService.discard( session );
        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "error in discarding the session " + servername + ex.getMessage(), ex );
        }

    }

    protected void displayInformation( ObjectName[] objname, TraceLevel level )
    {
        // Logs every key property of every name as key:value at the given level; it is used to
        // show which candidates a query matched.
        for ( int i = 0; i < objname.length; i++ ) {
            Hashtable t = objname[i].getKeyPropertyList();
            Enumeration keys = t.keys();
            while ( keys.hasMoreElements() ) {
                String key = ( String ) keys.nextElement();
                String value = ( String ) t.get( key );
                trace.log( level, key + ":" + value );
            }

        }
    }


    protected ObjectName getCell()
            throws Exception
    {
        try {
            // A null parent makes queryConfigObjects search the whole configuration. checkLength
            // turns a null or empty result into an exception, so the read of index 0 below happens
            // only when there is at least one match.
            ObjectName cell_name = ConfigServiceHelper.createObjectName( null, CONFIG_CELL, this.cell );
            ObjectName[] cellObject = configService.queryConfigObjects( session, null, cell_name, null );
            checkLength( cellObject );

            if ( cellObject.length > 1 ) {
                trace.log( TraceLevel.WARNING, "Multiple cells found with the same name, using the first in the list" );
                displayInformation( cellObject, TraceLevel.WARNING );
            }

            if ( trace.isTraceLevelEnabled( TraceLevel.DEBUG ) )
                displayInformation( cellObject, TraceLevel.DEBUG );

            return cellObject[0];

        } catch ( Exception ex ) {

            trace.log( TraceLevel.ERROR, "Cannot find the requested cell-" + this.cell + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;
        }


    }


    protected ObjectName getNode( ObjectName cellObject )
            throws Exception
    {
        try {
            // Same pattern as getCell, but scoped under cellObject, so only nodes inside the
            // chosen cell can match.
            ObjectName nodeName = ConfigServiceHelper.createObjectName( null, CONFIG_NODE, this.node );
            ObjectName[] nodeObject = configService.queryConfigObjects( session, cellObject, nodeName, null );
            checkLength( nodeObject );

            if ( nodeObject.length > 1 ) {
                trace.log( TraceLevel.WARNING, "Multiple nodes found with the same name, using the first in the list" );
                displayInformation( nodeObject, TraceLevel.WARNING );
            }

            if ( trace.isTraceLevelEnabled( TraceLevel.DEBUG ) )
                displayInformation( nodeObject, TraceLevel.DEBUG );

            return nodeObject[0];
        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Cannot find the requested node-" + this.node + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;
        }
    }


    protected ObjectName getServer( ObjectName nodeObject )
            throws Exception
    {
        try {
            // Scoped under the chosen node; with several matches the first is used and all are
            // logged at WARNING.
            ObjectName serverName = ConfigServiceHelper.createObjectName( null, CONFIG_SERVER, this.servername );
            ObjectName[] serverObject = configService.queryConfigObjects( session, nodeObject, serverName, null );
            checkLength( serverObject );

            if ( serverObject.length > 1 ) {
                trace.log( TraceLevel.WARNING, "Multiple servers found with the same name, using the first in the list" );
                displayInformation( serverObject, TraceLevel.WARNING );
            }

            if ( trace.isTraceLevelEnabled( TraceLevel.DEBUG ) )
                displayInformation( serverObject, TraceLevel.DEBUG );

            return serverObject[0];
        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Cannot find the requested servername-" + this.servername + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;
        }

    }


    protected ObjectName getJVMProps( ObjectName serverObject )
            throws Exception
    {
        //from the servername extract the corresponding jvm properties.


        try {
            // The null name makes the pattern match any JavaVirtualMachine object under the
            // server, and the first one returned is the one edited.
            ObjectName jvmProps = ConfigServiceHelper.createObjectName( null, CONFIG_JVM, null );
            ObjectName[] jvmprops = configService.queryConfigObjects( session, serverObject, jvmProps, null );
            checkLength( jvmprops );

            if ( jvmprops.length > 1 ) {
                trace.log( TraceLevel.WARNING, "Multiple jvmProperties found with the same name, using the first in the list" );
                displayInformation( jvmprops, TraceLevel.WARNING );
            }

            if ( trace.isTraceLevelEnabled( TraceLevel.DEBUG ) )
                displayInformation( jvmprops, TraceLevel.DEBUG );

            return jvmprops[0];
        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Cannot find the jvmProperties for servername-" + this.servername + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;
        }
    }


    protected ObjectName getProcessDefinition( ObjectName serverObject )
            throws Exception
    {
        //from the servername extract the corresponding process definition.


        try {
            // Like getJVMProps but for the JavaProcessDef type; updatePath reads and writes
            // environment entries on the object returned here.
            ObjectName pdProps = ConfigServiceHelper.createObjectName( null, CONFIG_PROCESS_DEFINITION, null );
            ObjectName[] pdprops = configService.queryConfigObjects( session, serverObject, pdProps, null );
            checkLength( pdprops );

            if ( pdprops.length > 1 ) {
                trace.log( TraceLevel.WARNING, "Multiple processProperties found with the same name, using the first in the list" );
                displayInformation( pdprops, TraceLevel.WARNING );
            }

            if ( trace.isTraceLevelEnabled( TraceLevel.DEBUG ) )
                displayInformation( pdprops, TraceLevel.DEBUG );

            return pdprops[0];
        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Cannot find the processProperties for servername-" + this.servername + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;
        }
    }


    /**
     * Rejects a query result that is null or has no elements, so callers can read element 0
     * without a further check.
     */
    private void checkLength( ObjectName[] list )
            throws Exception
    {
        if ( list == null )
            throw new Exception( "The objectname[] returned from the query is null" );

        if ( list.length < 1 )
            throw new Exception( "Empty objectname[] was returned from the query" );
    }


    /**
     * Reads the JVM's bootClasspath list, appends whichever of the three entries it does not find,
     * and returns the list as an Attribute without writing it. updateBCP records whether anything
     * was appended.
     */
    protected Attribute updateBootClassPath( ObjectName objectName )
            throws Exception
    {
        boolean rtFound = false;
        boolean bootFound = false;
        boolean classesFound = false;

        try {

            Object attr = configService.getAttribute( session, objectName, CONFIG_BOOTCLASSPATH );
            trace.log( TraceLevel.INFO, "current bootclasspath is: " + attr );
            // The attribute is cast to ArrayList; a value of any other type throws
            // ClassCastException, which is logged and rethrown.
            ArrayList bcpArray = ( ArrayList ) attr;
            for ( int i = 0; i < bcpArray.size(); i++ ) {
                String value = ( String ) bcpArray.get( i );
                // Only entries starting with Constants.i3home are checked, each matched by its
                // suffix: one under that prefix ending in rt.jar sets rtFound, while the same file
                // under another prefix is ignored.
                if ( value.startsWith( Constants.i3home ) ) {
                    if ( value.endsWith( "rt.jar" ) ) {
                        trace.log( TraceLevel.INFO, "rt.jar is already in the bootclasspath" );
                        rtFound = true;
                    } else if ( value.endsWith( "indepthj2eeboot.jar" ) ) {
                        trace.log( TraceLevel.INFO, "indepthj2eeboot.jar is already in the bootclasspath" );
                        bootFound = true;
                    } else if ( value.endsWith( "classes" ) ) {
                        trace.log( TraceLevel.INFO, "classes is already in the bootclasspath" );
                        classesFound = true;
                    }
                }

            }
            if ( !rtFound ) {

                // Appended paths are built under Constants.j2eehome with Constants.fs between
                // parts; the rt.jar path also embeds Constants.jvmid.
                String rtStr = Constants.j2eehome + "etc" + Constants.fs + "apl" + Constants.fs + "jvms" + Constants.fs + "java-vm-" + Constants.jvmid + Constants.fs + "lib" + Constants.fs + "rt.jar";
                bcpArray.add( rtStr );
            }

            if ( !bootFound ) {
                String bootStr = Constants.j2eehome + "lib" + Constants.fs + "indepthj2eeboot.jar";
                bcpArray.add( bootStr );
            }

            if ( !classesFound ) {
                String classesStr = Constants.j2eehome + "classes";
                bcpArray.add( classesStr );
            }

            // Example: if only rt.jar was found, two entries are appended and updateBCP becomes
            // true; with all three found the list is unchanged and updateBCP is false.
            if ( rtFound && bootFound && classesFound )
                updateBCP = false;
            else
                updateBCP = true;


            return new Attribute( CONFIG_BOOTCLASSPATH, bcpArray );


        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Cannot create the modified booclasspath " + servername + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;

        }
    }

    /**
     * Reads genericJvmArguments as a string, appends the server and verbose system properties that
     * are not yet present, and returns the result as an Attribute without writing it.
     * updateGenericJVMArgs records whether anything was added.
     */
    protected Attribute updateGenericJVMArguments( ObjectName objectName )
            throws Exception
    {
        boolean serverSet = false;
        boolean verboseSet = false;
        try {

            Object attr = configService.getAttribute( session, objectName, CONFIG_JVMARGS );
            trace.log( TraceLevel.INFO, "jvm args are : " + attr );

            String serverStr = "-Dindepth.j2ee.server";
            String verboseStr = "-Dindepth.j2ee.verbose";
            String args = ( String ) attr;
            if ( args != null ) {
                // Presence is a plain substring test on the property name, so any existing value
                // counts as set and is left as it is.
                if ( args.indexOf( serverStr ) >= 0 ) {
                    serverSet = true;
                    trace.log( TraceLevel.INFO, serverStr + " is already set" );
                }
                if ( args.indexOf( verboseStr ) >= 0 ) {
                    verboseSet = true;
                    trace.log( TraceLevel.INFO, verboseStr + " is already set" );
                }


                // Example: "-Xmx512m" with neither property becomes "-Xmx512m
                // -Dindepth.j2ee.server=<j2eehome>config<fs><jvmid> -Dindepth.j2ee.verbose=false".
                if ( !serverSet )
                    attr = attr + " " + serverStr + "=" + Constants.j2eehome + "config" + Constants.fs + Constants.jvmid;
                if ( !verboseSet )
                    attr = attr + " " + verboseStr + "=" + "false";
            } else {
                // With no arguments at all, both properties are built from scratch with no leading
                // space.
                attr = serverStr + "=" + Constants.j2eehome + "config" + Constants.fs + Constants.jvmid + " " + verboseStr + "=" + "false";
            }

            if ( verboseSet && serverSet )
                updateGenericJVMArgs = false;
            else
                updateGenericJVMArgs = true;

            return ( new Attribute( CONFIG_JVMARGS, attr ) );


        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Cannot create the modified genericJVMArgs " + servername + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;

        }
    }

    /**
     * Ensures the server has a custom service whose displayName matches the loader name, creating
     * it only when no existing custom service matches.
     */
    protected void updateCustomService( ObjectName objectName )
            throws Exception
    {
        boolean csExists = false;
        Attribute attr = null;
        try {
            ObjectName cs = ConfigServiceHelper.createObjectName( null, "CustomService", null );
            ObjectName[] csNames = configService.queryConfigObjects( session, objectName, cs, null );
            // Every custom service's displayName, classname, classpath and enable are logged. The
            // loop stops at the first displayName equal to the loader name, ignoring case; entries
            // whose displayName is null are logged and skipped.
            for ( int i = 0; i < csNames.length; i++ ) {
                String displayName = ( String ) configService.getAttribute( session, csNames[i], "displayName" );
                if ( displayName != null ) {
                    trace.log( TraceLevel.INFO, "display name is" + displayName );
                    Object classname = configService.getAttribute( session, csNames[i], "classname" );
                    if ( classname != null )
                        trace.log( TraceLevel.INFO, classname.toString() );
                    Object classpath = configService.getAttribute( session, csNames[i], "classpath" );
                    if ( classpath != null )
                        trace.log( TraceLevel.INFO, classpath.toString() );
                    Object enable = configService.getAttribute( session, csNames[i], "enable" );
                    if ( enable != null )
                        trace.log( TraceLevel.INFO, enable.toString() );
                    if ( displayName.equalsIgnoreCase( "PreciseMetricPluginLoader" ) ) {
                        csExists = true;
                        trace.log( TraceLevel.INFO, "PreciseMetricPluginLoader custom service is already set" );
                        break;
                    }

                } else {
                    trace.log( TraceLevel.INFO, "display name is null" );

                }
            }
            // Creates the service under the server's customServices attribute with the loader
            // class, a jar under Constants.j2eehome lib as its classpath, and enable set to true.
            if ( !csExists ) {
                AttributeList attrList = new AttributeList();
                attrList.add( new Attribute( "displayName", "PreciseMetricPluginLoader" ) );
                attrList.add( new Attribute( "classname", "com.sydalia.javaperf.extensions.websphere.PreciseMetricPluginLoader" ) );
                attrList.add( new Attribute( "classpath", Constants.j2eehome + "lib" + Constants.fs + "indepthmetric.jar" ) );
                attrList.add( new Attribute( "enable", Boolean.TRUE ) );
                configService.createConfigData( session, objectName, "customServices", "CustomService", attrList );

            }


        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Cannot create the modified CustomService " + servername + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;

        }
    }

    /**
     * Only logs and changes nothing. With no PMIService object, the read of index 0 throws, and
     * that is logged and rethrown, which fails the whole run.
     */
    protected void checkPMIStatus( ObjectName serverObject )
            throws Exception
    {
        try {

            ObjectName stats = ConfigServiceHelper.createObjectName( null, "PMIService", null );
            ObjectName[] statsObjects = configService.queryConfigObjects( session, serverObject, stats, null );
            for ( int i = 0; i < statsObjects.length; i++ ) {
                trace.log( TraceLevel.INFO, "PMI IS: " + statsObjects[i] );

            }

            trace.log( TraceLevel.INFO, "pmi status:" + configService.getAttribute( session, statsObjects[0], "enable" ) );

        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Cannot check the PMI status " + servername + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;

        }
    }

    /**
     * Builds the name and value for a new environment entry that prepends the platform's own
     * variable to Constants.j2eehome lib. The first substring of Constants.os that matches picks
     * the variable: for example "linux" gives LD_LIBRARY_PATH with
     * "$LD_LIBRARY_PATH:<j2eehome>lib". If nothing matches, the name stays empty and the value is
     * the bare lib path.
     */
    protected AttributeList getPathAttribute()
    {
        String name = "";
        String value = Constants.j2eehome + "lib";
        AttributeList attrList = new AttributeList();

        if ( Constants.os.indexOf( "win" ) >= 0 ) {  /* WINDOWS */
            name = "PATH";
            value = "%" + name + "%" + ";" + value;
        } else if ( Constants.os.indexOf( "aix" ) >= 0 ) {   /* IBM */
            name = "LIBPATH";
            value = "$" + name + ":" + value;
        } else if ( Constants.os.indexOf( "hp" ) >= 0 ) { /* HP-UX */
            name = "SHLIB_PATH";
            value = "$" + name + ":" + value;
        } else if ( Constants.os.indexOf( "sun" ) >= 0 || Constants.os.indexOf( "linux" ) >= 0 ) {  /* SOLARIS, LINUX */
            name = "LD_LIBRARY_PATH";
            value = "$" + name + ":" + value;
        }
        trace.log( TraceLevel.INFO, "Name is: " + name );
        trace.log( TraceLevel.INFO, "Value is: " + value );

        attrList.add( new Attribute( "name", name ) );
        attrList.add( new Attribute( "value", value ) );
        return attrList;
    }

    /**
     * Appends Constants.j2eehome lib to an existing path value, with the platform's separator, and
     * writes it to the matching Property. When the value already contains that directory, nothing
     * is written and the returned list is empty.
     */
    protected AttributeList modifyPathAttribute( String path, String value, ObjectName pdON )
            throws Exception
    {
        String modValue = Constants.j2eehome + "lib";

        boolean j2eePathSet = false;

        AttributeList attrList = new AttributeList();
        try {
            // Example: on Windows, value "C:\bin" becomes "C:\bin;<j2eehome>lib". If Constants.os
            // matches none of the branches, modValue keeps the bare lib path.
            if ( value.indexOf( modValue ) < 0 ) {
                if ( Constants.os.indexOf( "win" ) >= 0 ) {  /* WINDOWS */
                    modValue = value + ";" + modValue;
                } else if ( Constants.os.indexOf( "aix" ) >= 0 ) {   /* IBM */
                    modValue = value + ":" + modValue;
                } else if ( Constants.os.indexOf( "hp" ) >= 0 ) { /* HP-UX */
                    modValue = value + ":" + modValue;
                } else if ( Constants.os.indexOf( "sun" ) >= 0 || Constants.os.indexOf( "linux" ) >= 0 ) {  /* SOLARIS, LINUX */
                    modValue = value + ":" + modValue;
                }

            } else {
                j2eePathSet = true;
                modValue = value;
            }

            if ( !j2eePathSet ) {
                attrList.add( new Attribute( "name", path ) );
                attrList.add( new Attribute( "value", modValue ) );
                attrList.add( new Attribute( "required", Boolean.FALSE ) );
                attrList.add( new Attribute( "description", "path attribute for i4j2ee configuration" ) );


                // The property to overwrite is located by getProperty, which matches a key
                // property value equal to the name passed in as path.
                ObjectName pathProperty = getProperty( pdON, path );

                configService.setAttributes( session, pathProperty, attrList );
            }

            return attrList;

        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Cannot set the path variable " + servername + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;

        }

    }

    /**
     * Looks through the process definition's environment entries for the platform's library path
     * variable. It creates the entry when none exists and otherwise extends the one found.
     */
    protected void updatePath( ObjectName objectName )
            throws Exception
    {

        boolean pathEnvExists = false;

        Attribute originalAttr = null;

        AttributeList env = null;

        int existingIndex = 0;

        String pathAttr = "";
        String pathValue = "";
        try {
            ArrayList environmentEntries = ( ArrayList ) configService.getAttribute( session, objectName, CONFIG_ENVIRONMENT );
            // Each environment entry is an AttributeList of attributes such as name and value;
            // index counts attributes within the current entry only.
            for ( int i = 0; i < environmentEntries.size(); i++ ) {
                env = ( AttributeList ) environmentEntries.get( i );
                Iterator iter = env.iterator();
                boolean foundPath = false;
                String attrKey = "";
                String attrValue = "";
                int index = -1;

                while ( iter.hasNext() ) {
                    index++;
                    Attribute attr = ( Attribute ) iter.next();

                    attrKey = attr.getName();
                    trace.log( TraceLevel.INFO, "attrKey=" + attrKey );

                    Object value = attr.getValue();
                    attrValue = "";
                    if ( value != null ) {
                        trace.log( TraceLevel.DIAGNOSTIC, value.getClass().getName() );
                        attrValue = value.toString();
                    }
                    trace.log( TraceLevel.INFO, "attrValue=" + attrValue );

                    // A name is matched by prefix, so on AIX a name starting with LIBPATH counts;
                    // the branch is chosen by the same Constants.os tests as in getPathAttribute.
                    if ( attrKey.equalsIgnoreCase( "name" ) ) {
                        if ( Constants.os.indexOf( "win" ) >= 0 ) {   /* WINDOWS */
                            if ( attrValue.startsWith( "PATH" ) ) {
                                foundPath = true;
                                pathEnvExists = true;
                                pathAttr = attrValue;
                            }
                        } else if ( Constants.os.indexOf( "aix" ) >= 0 ) {  /* IBM */
                            if ( attrValue.startsWith( "LIBPATH" ) ) {
                                pathEnvExists = true;
                                foundPath = true;
                                pathAttr = attrValue;
                            }
                        } else if ( Constants.os.indexOf( "hp" ) >= 0 ) {  /* HP-UX */
                            if ( attrValue.startsWith( "SHLIB_PATH" ) ) {
                                pathEnvExists = true;
                                foundPath = true;
                                pathAttr = attrValue;
                            }
                        } else if ( Constants.os.indexOf( "sun" ) >= 0 || Constants.os.indexOf( "linux" ) >= 0 ) {  /* SOLARIS, LINUX */
                            if ( attrValue.startsWith( "LD_LIBRARY_PATH" ) ) {
                                pathEnvExists = true;
                                foundPath = true;
                                pathAttr = attrValue;
                            }
                        }
                    }

                    // The value is captured only when its attribute comes after the name
                    // attribute, because foundPath is set when the name is seen.
                    if ( foundPath ) {
                        if ( attrKey.equalsIgnoreCase( "value" ) ) {
                            pathValue = attrValue;
                            originalAttr = attr;
                            existingIndex = index;
                            trace.log( TraceLevel.DEBUG, "Index is: " + index );
                        }
                    }
                }
                // Stops at the first entry whose name matched, so later entries with the same
                // variable are ignored.
                if ( foundPath )
                    break;
            }

            trace.log( TraceLevel.INFO, "Path is: " + pathAttr + ":" + pathValue );

            // The else branch passes the variable name as found and its value, and
            // modifyPathAttribute uses that name to locate the Property to overwrite.
            if ( !pathEnvExists ) {
                trace.log( TraceLevel.INFO, "PATH does not exist" );
                //create it.
                configService.createConfigData( session, objectName, CONFIG_ENVIRONMENT, CONFIG_PROPERTY, getPathAttribute() );


            } else {
                //Modify it if not modified
                modifyPathAttribute( pathAttr, pathValue, objectName );
            }

        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Cannot set the path variable " + servername + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;

        }
    }


    /**
     * Returns the first Property under objectName that has a key property whose value equals
     * name, ignoring case. It returns null if none matches. The labelled break is needed to
     * leave both loops at once.
     */
    protected ObjectName getProperty( ObjectName objectName, String name )
            throws Exception
    {
        // Stays null when no key property value matches name, and null is what the caller then
        // receives.
        ObjectName pathON = null;
        try {
            ObjectName environmentDefinition = ConfigServiceHelper.createObjectName( null, CONFIG_PROPERTY, null );
            ObjectName[] environment = configService.queryConfigObjects( session, objectName, environmentDefinition, null );
            topLoop:

            for ( int i = 0; i < environment.length; i++ ) {
                ObjectName on = environment[i];
                trace.log( TraceLevel.DEBUG, "new on " + on + " " + i );
                Hashtable t = on.getKeyPropertyList();
                Enumeration keys = t.keys();
                while ( keys.hasMoreElements() ) {
                    String key = ( String ) keys.nextElement();
                    String value = ( String ) t.get( key );
                    trace.log( TraceLevel.INFO, key + ":" + value );
                    if ( value.equalsIgnoreCase( name ) ) {
                        trace.log( TraceLevel.DEBUG, "Found the PATH ON" );
                        pathON = on;
                        break topLoop;
                    }
                }
            }
        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Cannot find the path objectname " + servername + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;
        }

        return pathON;
    }


    /**
     * Runs the lookups and edits in a fixed order. Cell, node and server must be resolved before
     * the JVM and process definition, because each query is scoped under the object found before
     * it.
     */
    protected void updateConfiguration()
            throws Exception
    {

        try {

            AttributeList modifiedJVMAttributes = new AttributeList();
            ObjectName requestedCellObject = getCell();

            ObjectName requestedNodeObject = getNode( requestedCellObject );
            ObjectName requestedServerObject = getServer( requestedNodeObject );
            // Both lookups run before any edit, so a missing object stops the run before anything
            // is changed in the session.
            ObjectName requestedJVMProps = getJVMProps( requestedServerObject );
            ObjectName requestedPDProps = getProcessDefinition( requestedServerObject );

            // modify the bootclasspath to include indepthj2eeboot.jar

            Attribute modifiedBootClassPath = updateBootClassPath( requestedJVMProps );

            // updateBCP is static and is valid only right after updateBootClassPath, so each flag
            // read must follow its own builder.
            if ( updateBCP ) {
                modifiedJVMAttributes.add( modifiedBootClassPath );
            }

            // modify the generic jvm attributes to include indepth.j2ee.server and indepth.j2ee.verbose

            Attribute modifiedGenericJVMArgs = updateGenericJVMArguments( requestedJVMProps );

            if ( updateGenericJVMArgs ) {
                modifiedJVMAttributes.add( modifiedGenericJVMArgs );
            }

            // setAttributes runs only when at least one of the two attributes changed, writing
            // both in a single call; when neither changed, nothing is written.
            if ( updateBCP || updateGenericJVMArgs ) {

                configService.setAttributes( session, requestedJVMProps, modifiedJVMAttributes );
            }

            // The custom service and PMI steps use the server object, while the path step uses the
            // process definition; any failure here also ends the run through the rethrow below.
            updateCustomService( requestedServerObject );

            checkPMIStatus( requestedServerObject );

            updatePath( requestedPDProps );

        } catch ( Exception ex ) {
            trace.log( TraceLevel.ERROR, "Configuration failed " + servername + ex.getMessage(), ex );
            ex.printStackTrace();
            throw ex;

        }


    }


    /**
     * Connects through a Connector, hands its AdminClient to the configurator and runs one
     * configuration for the given names; any Throwable is printed and not rethrown.
     */
    public static void main( String[] args )
    {
        try {
            JMXConfigurator configurator = new JMXConfigurator( "examplenode", "examplenode", "server1" );
            Connector connector = new Connector();
            connector.connect();
            configurator.setAdminClient( connector.getAdminClient() );


            configurator.configure();
        } catch ( Throwable t ) {
            t.printStackTrace();
        }
    }

}
