package com.sydalia.javaperf.util;

import java.util.zip.ZipFile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * Generates a java.lang.ClassLoader class file whose class definition method calls two instrumenters,
 * one for Precise and one for Wily:
 * <p/>
 * The Precise entry point is:
 * <p/>
 * com.sydalia.javaperf.instrumenter.Instrumenter.instrument(...)
 * <p/>
 * The Wily entry point is:
 * <p/>
 * com.wily.introscope.autoprobe.connector.AutoProbeConnector.addProbes(String jvmId, long checkSum, ...)
 * <p/>
 * The jvmId and checkSum values required by Wily are calculated from the runtime jar of the JVM
 * and written into the generated method body.
 * The resulting class file is written under the current directory.
 */
public class PWC {

    /**
     * Used to separate lines in the generated method body and in the logged copy of it.
     */
    private static String newline = System.getProperty("line.separator");

    private String jvmIdentity = null;

    private String classDefinitionOrigMethodName = null;

    private String classDefinitionNewMethodName = null;

    private long classLoaderCheckSum = 0;

    private boolean diagnostic = false;

    // This method retrieves the jvm identity and the checksum for the wiley method
    private void getJvmIdentityAndChecksum() {
        ZipFile runtimeJar = null;

        try {
            // Following line finds the right runtime.jar based on the JVM directory
            runtimeJar = PWCJvmUtilities.findRuntimeJar(PWCJvmUtilities.getJVMDirectory());

            // Following line calculates the identity of the given JVM
            String jvmIdentity = PWCJvmUtilities.loadJVMIdentity(runtimeJar);

            // Setting the variable
            setJvmIdentity(jvmIdentity);

            // Following line calculates the checksum of the given JVM classLoader unless it was forced
            if (getClassLoaderCheckSum() == 0) {
                long classLoaderCheckSum = PWCJvmUtilities.generateCheckSum(runtimeJar);
                //set the checksum for the classloader
                setClassLoaderCheckSum(classLoaderCheckSum);
            } else {
                PWCJvmUtilities.log(
                  "ClassLoader CheckSum has been forced to " + getClassLoaderCheckSum() + " so skipping find CheckSum.");
            }
        }
        catch (Exception ex) {
            PWCJvmUtilities.log(ex);
            runtimeJar = null;
        }
        // Without a runtime jar the generated call would carry no valid identity, so the tool
        // stops here with exit code 1.
        if (runtimeJar == null) {
            PWCJvmUtilities.help();
            System.exit(1);
        }
    }

    /**
     * This method search for the classLoader method for the given JDK version
     *
     * @param pool the CtClass pool
     * @param cc the required CtClass
     *
     * @return null if not found or the CtMethod for the required classLoader
     *
     * @throws NotFoundException
     */
    private CtMethod getClassLoaderMethodNames(ClassPool pool, CtClass cc)
      throws NotFoundException {

        // This is just for reference to the signature of the defineClass0 wily
        CtClass[] params = new CtClass[5];
        params[0] = pool.get("java.lang.String");
        params[1] = pool.get("byte[]");
        params[2] = pool.get("int");
        params[3] = pool.get("int");
        params[4] = pool.get("java.security.ProtectionDomain");

        // Following are the classLoader method names used for AutoProbes in Wiley
        String mname = "$com$precise$javaperf$instrumenter$Instrumenter$defineClass0";
        String origName = "defineClass0";

        CtMethod cm = null;

        // Matches by name only, so the first method with this name is picked regardless of its
        // signature.
        CtMethod[] methods = cc.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            String mName = methods[i].getName();
            if (mName.equals(mname)) {
                cm = methods[i];
                PWCJvmUtilities.log("Found java.lang.ClassLoader Declared method:" + mName);
                setClassDefinitionNewMethodName(mName);
                setClassDefinitionOrigMethodName(origName);
                break;
            }
        } // end for - loop over all method signatures of ClassLoader.class..

        // Only checked when the defineClass0 form is absent; whichever one is found also decides
        // the original method called at the end of the body.
        if (cm == null) {
            // we didn't find defineClass0 so we'll try look for defineClassImpl (AIX)
            mname = "$com$precise$javaperf$instrumenter$Instrumenter$defineClassImpl";
            origName = "defineClassImpl";

            for (int i = 0; i < methods.length; i++) {
                String mName = methods[i].getName();
                if (mName.equals(mname)) {
                    cm = methods[i];
                    PWCJvmUtilities.log("Found java.lang.ClassLoader Declared method:" + mName);
                    PWCJvmUtilities.log("It looks like AIX JDK is being used.");
                    setClassDefinitionNewMethodName(mName);
                    setClassDefinitionOrigMethodName(origName);
                    break;
                }
            } // end for - loop over all method signatures of ClassLoader.class..
        }
        return cm;
    }


    /**
     * Main method from command line.
     * Class Names Example: java.lang.ClassLoader
     * Method Names Example: $com$precise$javaperf$instrumenter$Instrumenter$defineClass0
     * JVM Param:
     * - Toggle debug messages:
     * -Ddiagnostic=true/false
     * - Force checksum:
     * -DforceCheckSum=
     *
     * @param args
     */
    public static void main(String[] args) {

        PWC pwc = new PWC();

        if (args.length > 0) {
            if (args[0].equalsIgnoreCase("-h") || args[0].equalsIgnoreCase("-help")) {
                PWCJvmUtilities.help();
                System.exit(0);
            }
        }

        // Any value other than "true", ignoring case, leaves diagnostics off.
        pwc.setDiagnostic("true".equalsIgnoreCase(System.getProperty("diagnostic")));

        String forcedCheckSum = System.getProperty("forceCheckSum");
        if (forcedCheckSum != null) {
            try {
                // A value that is not a valid long is logged and the checksum is then computed as
                // usual.
                long forcedCs = Long.valueOf(forcedCheckSum);
                pwc.setClassLoaderCheckSum(forcedCs);
            }
            catch (Throwable ex) {
                PWCJvmUtilities.log(
                  "Failed to force the CheckSum from the given parameter:" + forcedCheckSum + "=> " + ex);
            }
        }

        // First find JvmIdentity  and CheckSum for the AutoProbe registration
        pwc.getJvmIdentityAndChecksum();

        try {
            ClassPool pool = ClassPool.getDefault();

            PWCJvmUtilities.log("Looking ClassLoader.class in:" + pool);
            CtClass cc = pool.get("java.lang.ClassLoader");

            //Get the CtMethod to modify(set it's body)
            CtMethod cm = pwc.getClassLoaderMethodNames(pool, cc);
            if (cm == null) {
                throw new PWCException(
                  "$com$precise$javaperf$instrumenter$Instrumenter$defineClass0 or $com$precise$javaperf$instrumenter$Instrumenter$defineClassImpl were not found in java.lang.ClassLoader!");
            }

            PWCJvmUtilities.log("Setting body for method:" + cm.getName());

            // Generates the ClassLoader method body with everything that in needed
            String body = pwc.buildBody();

            PWCJvmUtilities.log("Generated method body:");
            PWCJvmUtilities.log(body);
            PWCJvmUtilities.log("\n");

            // Must run after getJvmIdentityAndChecksum and getClassLoaderMethodNames, since the
            // body embeds the identity, checksum and original method name they set.
            cm.setBody(body);

            // Write the updated ClassLoader.class file to the current working directory
            cc.writeFile();

            PWCJvmUtilities.log("Weee!!!");
            PWCJvmUtilities.log("Successfully created java.lang.ClassLoader with Precise and Wily instrumentation API calls.");
            PWCJvmUtilities.log("New file is located in ./java/lang/ClassLoader under current directory.");
        }
        catch (Throwable ex) {
            PWCJvmUtilities.log(ex);
        }
    }


    /**
     * This method generates the ClassLoader definedX Instrumentation logic
     *
     * @return String with the builded body
     */
    private String buildBody() {

        // build the method body
        StringBuffer body = new StringBuffer();

        body.append("{");

        // In the Javassist body, $0 is this and $1..$5 are the method arguments, here name, bytes,
        // offset, length and protection domain.
        body.append(
          "java.security.ProtectionDomain protectiondomain = (java.security.ProtectionDomain)$5;").append(newline);
        body.append("String clName=(String)$1;").append(newline);
        body.append("if (clName == null) clName = \"\";").append(newline);

        if (isDiagnostic()) {
            body.append("System.out.println(\"now loading class:\"+clName);").append(newline);
        }

        // ----
        // Precise Instrumentation
        // ----
        // Wily classes are not passed to the Precise instrumenter
        body.append("if(clName.toLowerCase().indexOf(\"wily\") == -1) ").append("{").append(newline);
        if (isDiagnostic()) {
            body.append("System.out.println(\"\t==>Instrumenter.instrument for class:\"+clName);").append(newline);
        }
        body.append(
          "byte abyte2[] = com.sydalia.javaperf.instrumenter.Instrumenter.instrument($0, $1, $2, $3, $4, protectiondomain) ;").append(
          newline);
        body.append("if (abyte2 != null) {").append(newline);
        // When the bytes are replaced, offset and length are reset so the whole new array is used;
        // length must be set before offset is cleared.
        body.append("  $2 = abyte2 ;").append(newline);
        body.append("  $4 = $2.length ;").append(newline);
        body.append("  $3 = 0;").append(newline);
        body.append("}").append(newline);
        body.append("}").append(newline);

        // ----
        // Wily Instrumentation
        // ----
        // Precise classes are not passed to the Wily instrumenter
        body.append("if(clName.toLowerCase().indexOf(\"precise\") == -1) ").append("{").append(newline);
        if (isDiagnostic()) {
            body.append("System.out.println(\"\t=>Wily addProbes for class:\"+clName);").append(newline);
        }
        // The checksum is written as a long literal with an "L" suffix, for example 12345 becomes
        // 12345L.
        body.append("byte abyte1[] = com.wily.introscope.autoprobe.connector.AutoProbeConnector.addProbes(\"").append(
          getJvmIdentity()).append("\",").append(getClassLoaderCheckSum()).append("L").append(
          ", $0, $1, $2, $3, $4, protectiondomain) ;").append(newline);

        body.append("if (abyte1 != null) {").append(newline);
        body.append("  $2 = abyte1 ;").append(newline);
        body.append("  $4 = $2.length ;").append(newline);
        body.append("  $3 = 0;").append(newline);
        body.append("}").append(newline);
        body.append("}").append(newline);

        // call the original defineClassX method logic....
        body.append("return ").append(getClassDefinitionOrigMethodName()).append("($$) ;").append(newline);

        body.append("}").append(newline);

        return body.toString();
    }

    /**
     * Prints every declared method of the connector class and reports whether any name contains
     * "addProbes".
     */
    private static final boolean checkWilyMethod() {
        ClassPool pool = ClassPool.getDefault();
        boolean found = false;
        try {
            CtClass cc = pool.get("com.wily.introscope.autoprobe.connector.AutoProbeConnector");
            CtMethod[] methods = cc.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                CtMethod ctm = methods[i];
                System.out.println(ctm.getLongName());
                if (ctm.getName().indexOf("addProbes") > -1) {
                    System.out.println("FOUND in AutoProbeConnector Signature:" + ctm.getSignature());
                    System.out.println("FOUND in AutoProbeConnector LongName:" + ctm.getLongName());
                    System.out.println("FOUND in AutoProbeConnector Modifiers:" + ctm.getModifiers());
                    System.out.println("FOUND in AutoProbeConnector ReturnType:" + ctm.getReturnType());
                    System.out.println("FOUND in AutoProbeConnector Descriptor:" + ctm.getMethodInfo().getDescriptor());
                    System.out.println("FOUND in AutoProbeConnector  AccessFlags:" + ctm.getMethodInfo().getAccessFlags());
                    found = true;
                }
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        return found;
    }

    /**
     * Returns the JVM identity used for Wiley instrumentation
     *
     * @return the JVM identity
     */
    private String getJvmIdentity() {
        return jvmIdentity;
    }

    /**
     * Sets the JVM identity to be used for Wiley instrumentation
     *
     * @param jvmIdentity the JVM identity to be used for Wiley instrumentation
     */
    private void setJvmIdentity(String jvmIdentity) {
        this.jvmIdentity = jvmIdentity;
    }

    /**
     * Get the original ClassLoader method name
     *
     * @return the original ClassLoader method name
     */
    private String getClassDefinitionOrigMethodName() {
        return classDefinitionOrigMethodName;
    }

    /**
     * Set the original ClassLoader method name
     *
     * @param classDefinitionOrigMethodName
     *         the original ClassLoader method name
     */
    private void setClassDefinitionOrigMethodName(String classDefinitionOrigMethodName) {
        this.classDefinitionOrigMethodName = classDefinitionOrigMethodName;
    }

    /**
     * Get the new defineClass0 Wily method name
     *
     * @return the new defineClass0 Wily method name
     */
    private String getClassDefinitionNewMethodName() {
        return classDefinitionNewMethodName;
    }

    /**
     * Set the new Wily defineClass0 method name
     *
     * @param classDefinitionNewMethodName
     *         the new Wily defineClass0 method name
     */
    private void setClassDefinitionNewMethodName(String classDefinitionNewMethodName) {
        this.classDefinitionNewMethodName = classDefinitionNewMethodName;
    }

    /**
     * Get the checksum for the given classloader
     *
     * @return the checksum for the given classloader
     */
    private long getClassLoaderCheckSum() {
        return classLoaderCheckSum;
    }

    /**
     * set the checksum for the given classloader
     *
     * @param classLoaderCheckSum
     *         the checksum to set for the given classloader
     */
    private void setClassLoaderCheckSum(long classLoaderCheckSum) {
        this.classLoaderCheckSum = classLoaderCheckSum;
    }

    /**
     * Toggle debugging informatio
     *
     * @param b
     *         debugging information
     */
    private void setDiagnostic(boolean b) {

        diagnostic = b;
    }

    /**
     * Are we debuggung ?
     *
     * @return are we debuggung ?
     */
    private boolean isDiagnostic() {
        return diagnostic;
    }

}
