package mic.detector.vendor;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;

import talvinex.INIProperties;

import mic.detector.utils.DetectorProperties;
import mic.detector.vendor.ext.GenericAppServerSupport;

/**
 * A VendorFactory provides an interface for instantiating VendorSupport objects.
 * The VendorFactory will also detect and identify a vendor by looking at the
 * list of home directories supplied and matching directory/file content with
 * a vendor description.
 */
public class VendorFactory implements DetectorProperties 
{
    private static VendorSupport vendor_support = null;
    /**
     * Maps each requested detection type to the interface name read from detector.ini. It is
     * static and init only adds to it, so a second init call keeps the entries from the first.
     */
    private static Hashtable type_to_sp_interface_table = new Hashtable();
    private static final String IDENTIFICATION_HOME_DIR_FUNC = "isMyHomeDir";

    /**
     *  Init the Vendor Factory.  This will identify the vendor service 
     *  provider by probing each home directory.
     */
    public static VendorSupport init(String home_dirs, String[] spTypes) 
    {
        for (int i = 0; i < spTypes.length; i++)
        {
            String type = spTypes[i];
            String sp_interface = INIProperties.getString("DetectionTypes", 
                                                          type + "_sp_interface", "");

            // An empty string is the lookup default, so a type with no "_sp_interface" entry is
            // reported and left out of the table. Providers are later matched only against types
            // that have an entry.
            if (sp_interface.equals(""))
            {
                System.out.println("VendorFactory: Did not find sp_interface for " + type + 
                                   " specified in detector.ini file.");
            }
            else
            {
                type_to_sp_interface_table.put(type, sp_interface);
            }
        }

        // Detection always runs, even when the table is empty. In that case no provider matches,
        // so only the -Dvendor code can identify a vendor.
        vendor_support = detectVendorSupport(home_dirs);
        return vendor_support;
    }
    
    /**
     *  Get the vendor support service provider
     */
    public static VendorSupport getVendorSupport() {
        return vendor_support;
    }
    
    /**
     * Loop thru all the possible home directories to identify the
     * vendor service provider.  If the vendor based on a home
     * directory can not be identified, check for a vendor 
     * identification code.
     */
    private static VendorSupport detectVendorSupport(String home_dirs) {
        VendorSupport result = null;

        // Get a VendorSupport object from the list of home directories
        // and the vendor requirements that are defined in the detector.ini
        // file.
        int i = 0;
        StringTokenizer tokens = new StringTokenizer(home_dirs, File.pathSeparator);
        while (tokens.hasMoreTokens())
        {
            result = identifyVendorSupportByHomeDir(tokens.nextToken());
            // A generic match is not final. The loop moves on to the next home directory to look
            // for a specific vendor, and if none is found the last result is dropped and the
            // vendor code is tried instead.
            if (result != null && !(result instanceof GenericAppServerSupport)) {
                return result;
            }
            // This counter is incremented but never read.
            i++;
        }
    
        // If no vendor was identified, attempt to find a properly set
        // vendor_code code identification property.
        String vendor_code = System.getProperty("vendor");
        if (vendor_code != null) {
            result = identifyVendorSupportByCode(vendor_code);
            // Since no useful framework files were probably found, set
            // the home_dir to null.  
            VendorSupport.setHomeDir(null);
            if (result != null) {
                return result;
            }
        } else {
            // With no -Dvendor property, this prints the valid codes and returns null without
            // trying any other way to identify the vendor.
            System.out.println("Did not identify vendor by home directory.");
        
            printVendorCodeUsage();
            return result;
        }
    
        //
        //  Caution.  No vendor service provider was identified.
        //
        System.out.println("VendorFactory.detectVendorSupport: No vendor identified!  (vendor_code = " +
                           vendor_code + ")");

        return null;
    }

    /**
     *  Return true if the specified class implements/extends one of the
     *  EJB service provider interfaces specified in detector.ini.
     *
     *  This function uses introspection to perform this task.
     */
    private static boolean isRequestedServiceProvider(String class_name) 
    {
        // Matching any one requested type is enough. The order of the table does not matter
        // because the result is a plain boolean.
        Enumeration keys = type_to_sp_interface_table.keys();
        while (keys.hasMoreElements()) 
        {
            String key = (String) keys.nextElement();
            if (VendorFactory.isInstanceOf(class_name, (String) type_to_sp_interface_table.get(key)))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Given a home directory, attempt to identify
     * a vendor.
     */
    private static VendorSupport identifyVendorSupportByHomeDir(String home_dir) {
        String generic_app_server_supp = null;

        // For each vendor, check to see if it is a home directory
        // for the vendor.
        for (int i = 0; i < SERVICE_PROVIDERS.length; i++) {
            // The generic provider is found by a substring match on its name and held back, so it
            // is tried only after every specific provider has rejected this directory.
            if (SERVICE_PROVIDERS[i].indexOf("GenericAppServerSupport") != -1) {
                generic_app_server_supp = SERVICE_PROVIDERS[i];
            } else if (VendorFactory.isRequestedServiceProvider(SERVICE_PROVIDERS[i])) {
                
                // isMyHomeDir is found by reflection with a single String parameter. A provider
                // without it logs NoSuchMethodException and is skipped.
                Object result = VendorFactory.invokeStatic(SERVICE_PROVIDERS[i],
                                                           IDENTIFICATION_HOME_DIR_FUNC,
                                                           new String[] { home_dir });
                // The cast assumes isMyHomeDir returns a boolean, which reflection boxes to
                // Boolean.
                if (result != null && ((Boolean)result).booleanValue()) {
                    // instantiate returns null on failure, and setVendorID would then throw
                    // NullPointerException.
                    VendorSupport new_vendor_support = (VendorSupport)instantiate(SERVICE_PROVIDERS[i]);
                    // The vendor ID is the ServiceProviders entry keyed by the full class name. It
                    // also names the INI section used for Description, Sources and the other
                    // per-vendor keys.
                    new_vendor_support.setVendorID(INIProperties.getString(
                              "ServiceProviders", 
                                          SERVICE_PROVIDERS[i], ""));
                    return new_vendor_support;
                }
            }
        }
               
        // No definite vendor was identified, so attempt to see if the
        // generic vendor matches.
        if (VendorFactory.isRequestedServiceProvider(generic_app_server_supp)) {
            Object booleanObj = invokeStatic(generic_app_server_supp,
                                             IDENTIFICATION_HOME_DIR_FUNC,
                                             new String[] { home_dir });
            if (booleanObj != null && ((Boolean) booleanObj).booleanValue()) {
                VendorSupport support = (VendorSupport) instantiate(generic_app_server_supp);
                support.setVendorID(INIProperties.getString("ServiceProviders", 
                                  generic_app_server_supp, ""));
                return support;
            }
        }
        
        return null;
    }

    /**
     *  Print a description of how to specify the appserver vendor
     */    
    private static void printVendorCodeUsage() {
        System.out.println("\nUse the java parameter -Dvendor=<vendor_code>");
        System.out.println("Where <vendor_code> is: ");
        
        for (int i = 0; i < SERVICE_PROVIDERS.length; i++) {
            String vendorID = INIProperties.getString("ServiceProviders", SERVICE_PROVIDERS[i], "");
            String[] valid_codes = INIProperties.getStringList(vendorID, "Codes", new String[] {});
            for (int c = 0; valid_codes != null && c < valid_codes.length; c++) {
                System.out.println("           " + valid_codes[c]);
            }
        }
        System.out.println("");
    }
    
    /**
     * Identify the vendor by vendor code
     */
    private static VendorSupport identifyVendorSupportByCode(String vendor_code) {
        for (int i = 0; i < SERVICE_PROVIDERS.length; i++) {
            // Get the list of codes from the codes section.
            String vendorID = INIProperties.getString("ServiceProviders", SERVICE_PROVIDERS[i], "");
            // Codes are compared ignoring case, and the first provider in SERVICE_PROVIDERS order
            // that lists the code wins.
            String[] valid_codes = INIProperties.getStringList(vendorID, "Codes", new String[] {});
            for (int c = 0; c < valid_codes.length; c++) {
                if (vendor_code.equalsIgnoreCase(valid_codes[c])) {
                    VendorSupport vendorSupport = (VendorSupport) instantiate(SERVICE_PROVIDERS[i]);
                    vendorSupport.setVendorID(INIProperties.getString("ServiceProviders", SERVICE_PROVIDERS[i], ""));
                    return vendorSupport;
                }
            }
        }
        return null;
    }
    
    /**
     * Get the usage string associated with each vendor for use
     * in the command line.   The usage strings are read from each
     * vendor section named in the detector.ini ServiceProviders section.
     */
    public static String getUsage() {
        String usage = "";
        for (int i = 0; i < SERVICE_PROVIDERS.length; i++) {
            String vendorSection = INIProperties.getString("ServiceProviders", SERVICE_PROVIDERS[i], "");
            String sectionDesc = INIProperties.getString(vendorSection, "Usage", "");
            // Entries are joined with no separator or newline between them, so each Usage value
            // must carry its own line ending.
            usage += "     - " + sectionDesc;
        }
        
        return usage;
    }
    

    /**
     * Take an argument and instantiate an object from a class name.
     */
    private static Object instantiate(String className) {
        try {
            Class klass = Class.forName(className);
            // The class needs a public no-argument constructor. Any failure is logged and null is
            // returned.
            return klass.newInstance();
        } catch (Exception e) {
            System.out.println("VendorFactory.instantiate: " + e);
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     *  Invoke a static method of the named class, matching the parameter
     *  types by the runtime classes of the given arguments.  Returns null
     *  on failure.
     */
    private static Object invokeStatic(String class_name, String method_name, Object params[]) {
        try {
            Class klass = Class.forName(class_name);
            Class types[] = new Class[params.length];
            for (int i = 0; i < types.length; i++) {
                // Parameter types come from each argument's runtime class, so the target must
                // declare exactly those types. A null argument throws here, and the catch below
                // reports it as failure.
                types[i] = params[i].getClass();
            }

            Method method = klass.getMethod(method_name, types);
            Object result = method.invoke(null, params);
            return result;
        } catch (NoSuchMethodException ne) {
            System.out.println("VendorFactory.invokeStatic: " + ne);
            System.out.println("    (attempting to invoke " + class_name + "." +
                               method_name + ")");
        } catch (InvocationTargetException ie) {
            System.out.println("VendorFactory.invokeStatic: Exception raised when invoking:" +
                               class_name + "." + method_name + ie.getTargetException());
            ie.getTargetException().printStackTrace();
        } catch (Exception e) {
            System.out.println("VendorFactory.invokeStatic: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     *  Returns true if specified class implements the specified interface.
     */
    public static boolean isImplements(Class klass, String interface_name) {
        // Only interfaces declared directly on this class are checked, not inherited ones.
        // isInstanceOf covers the whole hierarchy.
        Class[] interfaces = klass.getInterfaces();
        for (int i = 0; interfaces != null && i < interfaces.length; i++) {
            if (interfaces[i].getName().equals(interface_name)) {
                return true;
            }
        }

        return false;
    }

    /**
     *  Return true if the specified object is an instance of the
     *  class/interface named by the specified string.
     */
    public static boolean isInstanceOf(Object obj, String interfaceOrSuperClassName) {
        return VendorFactory.isInstanceOf(obj.getClass(), interfaceOrSuperClassName);
    }

    /**
     *  Return true if the specified string represents a class whose name
     *  is equal to the specied parent.
     */
    public static boolean isInstanceOf(String className, String interfaceOrSuperClassName) {
        try {
          Class klass = Class.forName(className);
          return VendorFactory.isInstanceOf(klass, interfaceOrSuperClassName);
        } catch (ClassNotFoundException cnfe) {
          System.out.println("VendorFactory.isInstanceOf: " + cnfe);
          return false;
        }
    }

    /**
     * Determine if a class is either a subclass or an implmentor of a 
     * super class or an interface.
     */
    public static boolean isInstanceOf(Class klass, String interfaceClassName) {

        if (klass == null)
          return false;

        // This is a depth-first walk over superclasses and superinterfaces. A shared interface may
        // be visited more than once, which is harmless because the walk only returns true.
        Stack classesToCheck = new Stack();
        classesToCheck.push(klass);
        while (!classesToCheck.isEmpty()) {
            Class currentClass = (Class) classesToCheck.pop();
            if (currentClass.getName().equals(interfaceClassName)) {
                return true;
            }

            Class[] interfaces = currentClass.getInterfaces();
            for (int i = 0; interfaces != null && i < interfaces.length; i++) {
                classesToCheck.push(interfaces[i]);
            }

            Class parentClass = currentClass.getSuperclass();
            // java.lang.Object is never pushed, so passing "java.lang.Object" as the name matches
            // only when klass is Object itself.
            if (parentClass != null && !parentClass.getName().equals("java.lang.Object")) {
                classesToCheck.push(parentClass);
            }
        }

        return false;
    }
}
