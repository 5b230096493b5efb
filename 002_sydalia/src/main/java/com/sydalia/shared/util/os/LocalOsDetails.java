package com.sydalia.shared.util.os;

import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

/*******************************************************************************
 * Container for knowing who is the local os environment. This class Should be  
 * used by  following logic classes whene depending on the type of the os Environment.</br> </br>
 * used APIS:</br>
 * <ul>
 * <li> {@link LocalOsDetails#isWindowsMachine}: returns true if the local host is windows flavored.
 * <li> {@link LocalOsDetails#isUnixMachine}: returns true if the local host is unix flavored.
 * <li> {@link LocalOsDetails#getScriptExtension}: returns string of the local OS platform system script exe file extension.
 * <li> {@link LocalOsDetails#getBinaryExtension}: returns string of the local OS platform system executable file extension.
 * <li> {@link LocalOsDetails#getPathSeparator}: returns string of the OS platform system running the directories parts separator.
 * <li> {@link LocalOsDetails#getOsFlavor}: returns the local OS Flavor.
 * <li> {@link LocalOsDetails#getOsTypeString}: returns the OS platform system type string representation (win, lnx).
 * <li> {@link LocalOsDetails#getOsType}: returns the local OS platform system type.
 * <li> {@link LocalOsDetails#getModel}: returns the model constant. 
 * <li> {@link LocalOsDetails#getNewLine()}: returns the OS system new line character sequence.
 * </ul>
 */
public class LocalOsDetails {
    
    /**
     * The type constants are package names from FactoryOsType, so getOsTypeString results can be
     * compared with them by equals.
     */
    public static final String TYPE_WIN       = FactoryOsType.WIN.getPackageName();
    public static final String TYPE_AIX       = FactoryOsType.AIX.getPackageName();
    public static final String TYPE_HP        = FactoryOsType.HP.getPackageName();
    public static final String TYPE_LINUX     = FactoryOsType.LINUX.getPackageName();
    public static final String TYPE_SUNOS     = FactoryOsType.SUNOS.getPackageName();
    public static final String TYPE_SUNOS_X86 = FactoryOsType.SUNOS_X86.getPackageName();
    
    /**
     * HP models, matched by substring in getModel.
     */
    public static final String MODEL_HP_IA64      = "ia64";
    public static final String MODEL_HP_PA_RISC   = "pa-risc";

    public static final String MODEL_WIN_32       = "x86";
    /**
     * The Windows and Linux model strings follow the table in getModel's javadoc.
     */
    public static final String MODEL_WIN_AMD64    = "AMD64";
    public static final String MODEL_WIN_IA64     = "IA64";

    public static final String MODEL_LINUX_32     = "i686";
    /**
     * getModel returns this Linux constant for os.arch "amd64" or "x86_64".
     */
    public static final String MODEL_LINUX_AMD64  = "x86_64";
    /**
     * Linux IA64 model constant, as listed in getModel's javadoc table.
     */
    public static final String MODEL_LINUX_IA64   = "ia64";

    private OsFlavor m_flavor;
    
    /** 
     *******************************************************************************
     * Creates a local OS environment object depending on the currently running OS 
     * platfrom.
     *******************************************************************************
     */
  
    public LocalOsDetails () {
        // Anything not detected as Windows is treated as Unix, so exactly one of isWindowsMachine
        // and isUnixMachine is true.
        if (LocalOsDetailsPlain.isWindows()){
            m_flavor = new OsFlavorWindows();
        }
        else{
            m_flavor = new OsFlavorUnix();
        }
    }
    
   /** 
    *******************************************************************************
    * Local OS environment object is windows flavored
    * returns true if the local host is windows flavored.
    * @return Returns true if local os flavor is windows</br>
    *         Returns false if local os flavor is unix
    *******************************************************************************
    */
    
    public boolean isWindowsMachine () {
        return m_flavor instanceof OsFlavorWindows;
    }
    
   /** 
    *******************************************************************************
    * Local OS environment object is unix flavored
    * returns true if the local host is unix flavored.
    * @return Returns true if local os flavor is unix</br>
    *         Returns false if local os flavor is windows
    *******************************************************************************
    */
    
    public boolean isUnixMachine () {
        return m_flavor instanceof OsFlavorUnix;
    }
    
   /** 
    *******************************************************************************
    * @param void 
    * @return Returns a local OS script files extensions.
    *******************************************************************************
    */
    
    public String getScriptExtension () {
        return m_flavor.getScriptExtension();
    }
       
   /** 
    *******************************************************************************
    * @param void 
    * @return Returns a local OS executables files extensions.
    *******************************************************************************
    */
    
    public String getBinaryExtension () {
        return m_flavor.getBinaryExtension();
    }
    
   /** 
    *******************************************************************************
    * @param void 
    * @return Returns local OS path parts separator.
    *******************************************************************************
    */
    
    public String getPathSeparator () {
        return m_flavor.getPathSeparator();
    }       
    
   /** 
    *******************************************************************************
    * @param void 
    * @return Returns local OS flavor properties holder object.
    *******************************************************************************
    */
    
    public OsFlavor getOsFlavor () {
        return m_flavor;
    }    
    
   /** 
    *******************************************************************************
    * returns object of local os's type-object (see {@link com.sydalia.infra.setup.core.types.os.types} package).
    *
    * @param void 
    * @return OsType object
    * @exception PssInternalException
    *******************************************************************************
    */
    
    public OsType getOsType () throws PssInternalException {
        
        // A new factory lookup runs on each call; the result is not cached.
        return (new FactoryOsType()).produceByJavaProperty ();
    }
    
   /** 
    *******************************************************************************
    * returns string that describes the local machine's os type.
    *
    * @param void 
    * @return Os type string. Possible values: win lnx aix hp sunos
    * @exception PssInternalException 
    *******************************************************************************
    */
    
    public String getOsTypeString () throws PssInternalException {
        
        return this.getOsType().getPackageName();
    }
    
   /** 
    *******************************************************************************
    * returns string that describes the local machine's os model.
    * 
    *@category model
    * @param void 
    * @return Os model string. Possible values:
    *
    *<table border="3" cellpadding="3" cellspacing="0">
    *                <tr>
    *                    <td></td>
    *                    <td><strong>32-bit</strong></td>
    *                    <td><strong>AMD64</strong></td>
    *                    <td><strong>IA64</strong></td>
    *                </tr>
    *                <tr>
    *                    <td><strong>Windows</strong></td>
    *                    <td>x86</td>
    *                    <td>AMD64</td>
    *                    <td>IA64</td>
    *                </tr>
    *                <tr>
    *                    <td><strong>Linux</strong></td>
    *                    <td>i686</td>
    *                    <td>x86_64</td>
    *                    <td>ia64</td>
    *                </tr>
    *            </table>


    * 
    * @category model
    * @exception PssInternalException in case os type is unknown or model type 
    *             detection failed
    *******************************************************************************
    */
    
    public String getModel () throws PssInternalException {
        
        String type = this.getOsTypeString();
        // os.arch is lowercased so the comparisons below can use lowercase literals.
        String model = System.getProperty ("os.arch");
        if (model != null) {
            model = EnhancedString.lower(model);
        }
        
        // Each branch below calls model.equals, so a null os.arch throws NullPointerException here
        // rather than InfraException.
        if (type.equals(LocalOsDetails.TYPE_WIN)){

            if(model.equals("amd64")){
                return LocalOsDetails.MODEL_WIN_AMD64;
            }
            else if(model.equals("x86_64")){
                // os.arch "x86_64" maps to the AMD64 constant.
                return LocalOsDetails.MODEL_WIN_AMD64;
            }
            else if(model.equals("x86")){
                return LocalOsDetails.MODEL_WIN_32;
            }            
        }
        else if (type.equals(LocalOsDetails.TYPE_LINUX) ) {
            
            if(model.equals("amd64")){
                return LocalOsDetails.MODEL_LINUX_AMD64;
            }
            else if(model.equals("x86_64")){
                // As on Windows, os.arch "x86_64" maps to the AMD64 constant.
                return LocalOsDetails.MODEL_LINUX_AMD64;
            }
            else if(model.equals("x86") || model.equals("i386")){
                return LocalOsDetails.MODEL_LINUX_32;
            }            
        }
        else if (type.equals(LocalOsDetails.TYPE_HP)){
            
            // Substring match, so a value such as "pa_risc2.0" also counts as PA-RISC.
            if(model.contains("pa_risc")){
                return LocalOsDetails.MODEL_HP_PA_RISC;
            }
            else if(model.contains("ia64")){
                return LocalOsDetails.MODEL_HP_IA64;
            }  
        }
        
        // Reached for AIX, SunOS, or any os.arch not listed above, e.g. "win" with "arm".
        throw new InfraException 
           (null, "model detection failed for type " + type + " model " + model);
    }               
    
    
   /** 
    *******************************************************************************
    * Returns local machine's OS type new line character string.
    *
    * @param void 
    * @return new line character string. 
    *******************************************************************************
    */
    
    public String getNewLine () {
        return m_flavor.getNewLine();
    }
    
    
    /** 
     *******************************************************************************
     * returns os type depended jars separator in jvm classpath string format
     * @param void
     * @return String
     *******************************************************************************
     */
    
    public String getJarsSeparator () {
        return m_flavor.getJarsSeparator();
    }
    
    /** 
     *******************************************************************************
     * returns os type depended comment prefix of script files
     * @param void
     * @return String
     *******************************************************************************
     */
    
    public String getScriptComment () {
        return m_flavor.getScriptComment();
    }
 }
