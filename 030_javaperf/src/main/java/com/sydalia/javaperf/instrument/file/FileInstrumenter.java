package com.sydalia.javaperf.instrument.file;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.Instrumenter;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.JavaClassSupport;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.bcel.classfile.JavaClass;

/**
 * Instruments classes and J2EE modules from the
 * command line or programmatically.
 * <P>
 * To instrument a single file:
 * <P>
 * <code>
 *   FileInstrumenter i = new FileInstrumenter();<br>
 *   i.instrumentFile(fileName);<br>
 *   i.close();<br>
 * </code>
 * <P>
 * To <b>deinstrument</b> all files that had been instrumented
 * with a previous execution:
 * <P>
 * <code>
 *   FileInstrumenter i = new FileInstrumenter();<br>
 *   i.deinstrument();<br>
 *   i.close();<br>
 * </code>
 */
public class FileInstrumenter {

    /**
     * Listens to the instrumenter so that every instrumented class has its archive backed up
     * first.
     */
    private Deinstrumenter deinstrumenter;
    
    /**
     * Create a FileInstrumenter.
     */
    public FileInstrumenter() {
        // Lazy load the config, via the instrumenter...
        InstrumentConfiguration.getInstance();
        // Register the deinstrumenter so instrumented files get backed up...
        deinstrumenter = new Deinstrumenter();
        // The listener must be registered before setUpInstance so that the first instrumented
        // class is already backed up.
        Instrumenter.addInstrumenterListener(deinstrumenter);
        Instrumenter.setUpInstance();
    }


    /**
     * Instrument the specified file(s).
     * The file(s) can be archives, class files,
     * or directories containing class files.
     * Files that don't exist are skipped with a warning.
     * @param files A list of file or directory names.
     */
    public void instrumentFiles(String[] files)
        throws Exception {
        for (int i = 0; i < files.length; i++) {
            File f = new File(files[i]);
            if  (f.exists()) {
                instrumentFile(files[i]);
            }
            else {
                trace.log(
                    TraceLevel.WARNING,
                    "\nFile does not exist:\n" +
                    "'" + files[i] + "'\n");
            }
        }
    }


    /**
     * Instruments the specified file.
     * The file may be a class file, archive (e.g. zip, ear, etc), or
     * a directory.
     * <p>
     * If the file is a J2EE module, it is deployed and the classes
     * of its EJB and web modules are instrumented.
     * <p>
     * @param fileName The file to instrument.
     * @exception Exception Thrown if the
     * specified file cannot be, or is not instrumented.
     */
    public void instrumentFile(String fileName)
        throws Exception {        
        StringBuffer reason = new StringBuffer();
        if (!acceptFile(fileName, reason)) {
            throw new Exception(
                "\nUnable to instrument '" + fileName + "':\n" +
                "(" + reason.toString() + ")\n");
            
        }
        trace.log(
            TraceLevel.INFO,
            "\nInstrumenting file: '" + fileName + "'...\n");

        // A non-negative module type marks a J2EE module; anything else is handled as a class
        // file, archive or directory.
        if (J2EEParser.getModuleType(fileName) > -1) {
            instrumentJ2EEFile(fileName);
        }
        else {
            instrumentClassFile(fileName);
        }

    }


    /**
     * Instrument a class and return its bytes.
     *
     * @param className The names of the class to instrument (e.g. "foo.bar.Hello").
     * @param classBytes The byte array that represents the class's bytecodes.
     * @param loader The classloader of the class being instrumented (not used).
     * @return A byte array of the instrumented bytecodes.
     */
    public byte[] instrumentClass (String className, byte[] classBytes, ClassLoader loader)
        throws Exception {
        return instrumentClass(className, classBytes);
    }
        

    /**
     * Instrument a class and return its bytes.
     *
     * @param className The names of the class to instrument (e.g. "foo.bar.Hello").
     * @param classBytes The byte array that represents the class's bytecodes.
     * @return A byte array of the instrumented bytecodes.
     */
    public byte[] instrumentClass (String className, byte[] classBytes)
        throws Exception {
        try {
            InstrumenterContext instrumenterContext = new InstrumenterContext(
                ClassFinder.getClassLoader(),
                className,
                classBytes,
                0,
                classBytes.length);
            Instrumenter.instrument(instrumenterContext);
            byte[] instrumentedBytes = instrumenterContext.getInstrumentedClassBytes();

            // Dump the instrumented class
            JavaClass jClass = JavaClassSupport.makeJavaClass(instrumentedBytes);
            JavaClassSupport.dumpClass(jClass);
            
            return instrumentedBytes;
        }                
        catch (Error error) {
            // Errors such as missing classes are turned into checked exceptions so a single class
            // does not end the run.
            String reason = "Class not found: " + error.getMessage();                
            throw new Exception(
                "\nUnable to instrument '" + className + "':\n" +
                "(" + reason.toString() + ")\n");            
        }                
        catch (IOException ioe) {
            String reason = "File write error : " + ioe.getMessage();                
            throw new Exception(
                "\nUnable to instrument '" + className + "':\n" +
                "(" + reason.toString() + ")\n");            
        }        
        catch (Exception e) {
        	e.printStackTrace() ;
            // trace the exception, and throw a more friendly error
            trace.log(TraceLevel.ERROR, "unexpected", e);
            throw new Exception(
                "Unexpected exception: " +
                e.getMessage() +
                " (see log for details)");
        }        
   
    }


    /**
     * De-instruments all deployed resources.
     * @return The number of files deinstrumented (un-deployed).
     */
    public int deinstrument() {
        return deinstrumenter.deinstrument(/*purge*/true);
    }

    /**
     * Close the FileInstrumenter.
     */
    public void close() {
        try {
            // Archives are closed first so that changed archives are written before undeployment
            // and the deinstrumenter log are updated.
            Archive.getArchivePool().closeArchivePool();
            updateJ2EEModules();
            deinstrumenter.close();            
        }
        catch(IOException ioe) {     
            trace.log(
                TraceLevel.WARNING,
                "\nUnable to close instrumenter:\n" +
                "(" + ioe.getMessage() + ")\n");            
        }        
    }
    
    
    /**
     * Instruments all classes in the specified file.
     * @param fileName The name of the file to instrument (e.g. class file, JAR, directory).
     */
    protected void instrumentClassFile(String fileName)
        throws Exception {
        String originalClasspath = ClassFinder.getClasspath();
        // Add this application to the classpath...
        ClasspathBuilder classpath = new ClasspathBuilder();
        // The file goes ahead of the old classpath so that its own classes are resolved first.
        classpath.addElement(fileName);
        classpath.addClasspath(originalClasspath);
        setClasspath(classpath.buildClasspath());
        try {
            ArrayList classNames = ClassFinder.extractClassNames(fileName);
            Iterator classNameIter = classNames.iterator();
            while (classNameIter.hasNext()) {
                String className = (String)classNameIter.next();                    
                try {
                    URL classURL = ClassFinder.getClassURL(className);
                    JavaClass jClass = JavaClassSupport.makeJavaClass(classURL);
               
                    // Invoke the instrumenter...
                    instrumentClass(jClass.getClassName(), jClass.getBytes());
                    
                }
                catch (Throwable e) {
                    trace.log(TraceLevel.ERROR, "unexpected", e);
                }
            }
        }
        catch (IOException e) {
            throw new Exception(
                "\nFile '" + fileName + "'" +
                " is not instrumentable:\n" +
                "(" + e.getMessage() + ")\n"); 
        }
        // The old classpath is restored only on success; if an exception is thrown the extended
        // classpath stays in place.
        setClasspath(originalClasspath);
    }


    /**
     * Deploy the J2EE module and instrument the classes of its EJB and web modules.
     *
     * @param fileName The name of the J2EE module archive file to instrument.
     */
    protected void instrumentJ2EEFile(String fileName)
        throws Exception {
        try {
            URL applicationURL = new URL("file:" + fileName);
            J2EEDeployer deployer = new J2EEDeployer();
            J2EEDeployment deployment = deployer.deploy(applicationURL);
           
            String originalClasspath = ClassFinder.getClasspath();
            // Add this application to the classpath...
            ClasspathBuilder classpath = new ClasspathBuilder();
            // Deployment URLs go ahead of the old classpath; those that are not files are dropped
            // by the builder.
            classpath.addClasspath(deployment.getURLs());
            classpath.addClasspath(originalClasspath);
            setClasspath(classpath.buildClasspath());
            // Iterate through EJB modules, instrument them...
            Collection modules = deployment.getEJBModules();
            Iterator i = modules.iterator();
            while (i.hasNext()) {
                J2EEModule module = (J2EEModule)i.next();
                instrumentClassFile(module.getDeploymentFileName());
            }
            // Iterate through WEB modules, instrument them...
            modules = deployment.getWebModules();
            i = modules.iterator();
            while (i.hasNext()) {
                J2EEModule module = (J2EEModule)i.next();
                instrumentClassFile(module.getDeploymentFileName());
            }
            // As with class files, the classpath is not restored when an exception is thrown.
            setClasspath(originalClasspath);
        }
        catch (MalformedURLException mue) {
            String reason = "Invalid file URL: " + mue.getMessage();                
            throw new Exception(
                "\nUnable to instrument '" + fileName + "':\n" +
                "(" + reason.toString() + ")\n");            
        }
        catch (IOException ioe) {
            String reason = "Deployment failed: " + ioe.getMessage();                
            throw new Exception(
                "\nUnable to instrument '" + fileName + "':\n" +
                "(" + reason.toString() + ")\n");            
        }
        
    }


    /**
     * Sanity check to see if the file can be processed by the FileInstrumenter.
     * @param fileName File to process.
     * @param reason Specifies the reason for rejecting the file.
     * @return True if ready to accept the file for instrumentation,
     * false otherwise. */
    protected boolean acceptFile(String fileName, StringBuffer reason) {
        try {
            File file = new File(fileName);
            if (!file.exists()) {
                reason.append("File does not exist: " + fileName);
                return false;
            }
            else if (!file.canWrite()) {
                reason.append("File is read-only: " + fileName);
                return false;
            }
            else {
                return true;
            }
        }
        catch(Throwable e) {
            reason.append(e.getMessage());
            return false;
        }
    }
    

    /**
     * Registers the source files of modules deployed via the
     * J2EEUndeployer with the deinstrumenter, then undeploys them.
     */
    protected void updateJ2EEModules()
        throws IOException {
        Collection deployments = J2EEUndeployer.getUndeployer().getDeployments();
        if (deployments.size() > 0) {
            trace.log(
                TraceLevel.INFO,
                "\nUpdating " + deployments.size() + " deployed J2EE modules...\n");
            Iterator iter = deployments.iterator();
            while (iter.hasNext()) {
                J2EEModule m = (J2EEModule)iter.next();
                String deployFile = URLUtil.getJARFilename(m.getSourceURL());
                // Register the deployment file with the deinstrumenter,
                // so that it will be reset to its original state...
                deinstrumenter.registerFile(deployFile);
            }
            J2EEUndeployer.getUndeployer().undeploy();
        }
    } 


    /**
     * Set the classpath for FileInstrumentation.
     * @param classpath The classpath string.  If null is specified, the classpath is not changed (does nothing).
     */
    protected void setClasspath(String classpath) {        
        // A null classpath, e.g. when none was set, leaves the current one unchanged.
        if (classpath != null) {
            ClassFinder.setClasspath(classpath);
        }
    }


    /**
     * Prints usage and ends the JVM with status 1.
     */
    protected void usage(String message) {
        if (message != null) {
            System.err.println("\n" + message);
        }
        String baseUsage = "\t" + getClass().getName() + " ";
        System.err.println("");
        System.err.println("usage: ");
        System.err.println(baseUsage + "< file> [file ...]");
        System.err.println(baseUsage + "-deinstrument");
        System.err.println("");
        System.err.println("examples: ");
        System.err.println(baseUsage + "/export/home/myejb.jar");
        System.exit(1);
    }


    public static void main(String[] args)
        throws java.io.IOException {
        FileInstrumenter i = new FileInstrumenter();
        try {
            i.instrumentFiles(args);
        }
        catch (Throwable e) {
            // Any failure is rethrown as an IOException carrying only the message; close still
            // runs in finally, so archives and the log are written.
            throw new java.io.IOException(e.getMessage());
        }
        finally {
            if (i != null) {
                i.close();
            }
        }
    }
    

    private static final Trace trace = Trace.getInstance(FileInstrumenter.class);
    
}
