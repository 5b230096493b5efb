/*
 * Loads a plug-in's classes from each plug-in directory's "classes" folder and every file in its
 * "lib" folder, searching in a fixed order. The order is: classes this loader already defined, the
 * bootstrap loader for "java." names, registered extension loaders, the loaders of required
 * plug-ins, and then its own class path. The usual parent-first delegation of URLClassLoader is
 * tried only when all of these come back empty. Package definitions made here are recorded in a
 * map guarded by its own lock, and the definePackage flag narrows getPackage to that map while a
 * package is being looked up or defined. The reflective bootstrap lookup method is resolved once,
 * in the static initializer.
 */
package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceContext;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.util.URLClassPath;
import com.sydalia.javaperf.util.URLClassPath.Resource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class PlugInClassLoader extends URLClassLoader
    implements BootstrapTraceContext, NonInstrumentableClassLoader
{
    PlugInClassLoader(PlugInHandle plugInHandle)
    {
        // The URL list starts empty; addExtension fills it below through addURL.
        super(new URL[0], getParentClassLoader());
        this.plugInHandle = plugInHandle;
        // Directories are added in the handle's order, each with "classes" before its lib files,
        // and URLClassLoader searches URLs in the order they were added, so an earlier entry wins
        // when two define the same class.
        Iterator iterator = plugInHandle.getPlugInDirs().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            PlugInDir plugInDir = (PlugInDir)iterator.next();
            addExtension(new File(plugInDir.getDir(), "classes"));
            addExtensionDir(new File(plugInDir.getDir(), "lib"));
        } while(true);
        PlugInHandle anotherPlugInHandle;
        // The loop body only casts the handle; the update clause appends that handle's loader, so
        // plugInClassLoaders keeps the order of getRequiredPlugInHandles, which is the order
        // loadLocalClasses searches them.
        for(iterator = plugInHandle.getRequiredPlugInHandles().iterator(); iterator.hasNext(); plugInClassLoaders.add(anotherPlugInHandle.getPlugInClassLoader()))
            anotherPlugInHandle = (PlugInHandle)iterator.next();

        // This loader's own class path, so that loadClass0 can define classes straight
        // from it, bypassing URLClassLoader.findClass.
        urlClassPath = new URLClassPath(this);
    }

   
    PlugInHandle getPlugInHandle()
    {
        return plugInHandle;
    }

    /**
     * Reflectively calls the static getInstance of the J2EE loader class; any failure, such as the
     * class being absent or getInstance throwing, falls back to whichever loader loaded
     * PlugInClassLoader itself.
     */
    private static ClassLoader getParentClassLoader()
    {
        ClassLoader classLoader;
        try
        {
            classLoader = (ClassLoader)Class.forName("com.sydalia.javaperf.integration.runtime.J2EEClassLoader").getDeclaredMethod("getInstance", null).invoke(null, null);
        }
        catch(Throwable ignored)
        {
            // Caches the Class object in plugInClassLoaderClass so later lookups skip
            // Class.forName.
            classLoader = (plugInClassLoaderClass != null ? plugInClassLoaderClass : (plugInClassLoaderClass = classForName("com.sydalia.javaperf.plugin.PlugInClassLoader"))).getClassLoader();
        }
        return classLoader;
    }


    protected void addExtensionDirs(File extensionDirs[])
    {
        // A null array adds nothing; otherwise each directory is expanded in array order through
        // addExtensionDir.
        if(extensionDirs == null)
            return;
        int extensionDirCount = extensionDirs == null ? 0 : extensionDirs.length;
        for(int i = 0; i < extensionDirCount;)
        {
            addExtensionDir(extensionDirs[i]);
            i++;
        }

    }

    protected void addExtensionDir(File extensionDir)
    {
        if(extensionDir == null)
            return;
        // listFiles returns null when the path is not a directory or cannot be read, giving a
        // count of zero, so a missing lib folder adds nothing; the order of the returned files is
        // not specified, and it sets class-path precedence.
        File files[] = extensionDir.listFiles();
        int fileCount = files == null ? 0 : files.length;
        for(int i = 0; i < fileCount;)
        {
            addExtension(files[i]);
            i++;
        }

    }

    private void addExtension(File extension)
    {
        try
        {
            String absolutePath = extension.getAbsolutePath();
            URL url;
            // The trailing slash matters: URLClassLoader treats a URL ending in "/" as a directory
            // and any other URL as a JAR, so /p/classes becomes file:/p/classes/ while
            // /p/lib/a.jar stays file:/p/lib/a.jar.
            if(extension.isDirectory())
                url = new URL((new StringBuffer()).append("file:").append(absolutePath).append("/").toString());
            else
                url = new URL((new StringBuffer()).append("file:").append(absolutePath).toString());
            addURL(url);
        }
        catch(Throwable unexpected)
        {
            // A bad path is only logged; the extension is skipped and construction goes on with
            // the other entries.
            trace.log(BootstrapTraceLevel.ERROR, this, "unexpected", unexpected);
        }
    }

    /**
     * Extensions are kept in a list, so they are consulted in the order added and the same
     * extension can be added twice; remove takes out only the first occurrence.
     */
    public void addPlugInClassLoaderExtension(PlugInClassLoaderExtension plugInClassLoaderExtension)
    {
        try
        {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC, this, "enter", new Object[] {
                "addPlugInClassLoaderExtension(com.sydalia.javaperf.plugin.PlugInClassLoaderExtension)", "plugInClassLoaderExtension", plugInClassLoaderExtension
            });
            plugInClassLoaderExtensions.add(plugInClassLoaderExtension);
        }
        finally
        {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC, this, "leave", new Object[] {
                "addPlugInClassLoaderExtension(com.sydalia.javaperf.plugin.PlugInClassLoaderExtension)"
            });
        }
    }

    public void removePlugInClassLoaderExtension(PlugInClassLoaderExtension plugInClassLoaderExtension)
    {
        plugInClassLoaderExtensions.remove(plugInClassLoaderExtension);
    }

    // While a package is being defined, only packages defined by this loader are visible.
    protected Package getPackage(String packageName)
    {
        // Reads of the flag and the map happen under the packages lock, the same lock
        // definePackage and defineClass hold while changing the flag.
        synchronized(packages)
        {
            if(definePackage)
                return (Package)packages.get(packageName);
            return super.getPackage(packageName);
        }
    }

    /**
     * Raises the flag so that any getPackage call made inside super.definePackage sees only this
     * loader's packages, then records the new package and restores the previous flag value so a
     * nested call leaves the caller's state unchanged.
     */
    protected Package definePackage(String packageName, String specificationTitle, String specificationVersion, String specificationVendor, String implementationTitle, String implementationVersion, String implementationVendor, URL sealBase)
    {
        synchronized(packages)
        {
            boolean definePackageOld = definePackage;
            definePackage = true;
            try
            {
                Package pkg = super.definePackage(packageName, specificationTitle, specificationVersion, specificationVendor, implementationTitle, implementationVersion, implementationVendor, sealBase);
                packages.put(packageName, pkg);
                return pkg;
            }
            finally
            {
                definePackage = definePackageOld;
            }
        }
    }

    public Class loadClass(String className)
        throws ClassNotFoundException
    {
        trace.log(BootstrapTraceLevel.DEBUG, this, "load_class", className);
        return loadClass(className, false);
    }

    /**
     * The local search runs first, and its ClassNotFoundException, thrown when a class file was
     * found but could not be defined, is not caught here; the parent chain is asked only when
     * loadLocalClasses returns null.
     */
    protected synchronized Class loadClass(String className, boolean resolve)
        throws ClassNotFoundException
    {
        Class cls;
        trace.log(BootstrapTraceLevel.DEBUG, this, "load_class", className);
        cls = loadLocalClasses(className);
        if(cls != null)
        {
            if(resolve)
                resolveClass(cls);
            return cls;
        }
        // A ClassNotFoundException from the parent is swallowed and replaced by a new one that
        // carries only the class name.
        try
        {
            cls = super.loadClass(className, resolve);
            if(cls != null)
            {
                if(resolve)
                    resolveClass(cls);
                return cls;
            }
        }
        catch(ClassNotFoundException ignored) { }
        if(cls == null)
            throw new ClassNotFoundException(className);
        else
            return cls;
    }

    /**
     * Returns null when no source has the class. It throws only when this loader's own class path
     * has the class file but defining it fails. Required plug-ins are searched through this same
     * method, not loadClass, so their parents are never asked.
     */
    protected synchronized Class loadLocalClasses(final String className)
        throws ClassNotFoundException
    {
        Class clazz;
        Class clazz1;
        clazz = findLoadedClass(className);
        if(clazz != null)
        {
            if(trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DIAGNOSTIC))
                trace.log(BootstrapTraceLevel.VERBOSE, this, "loaded_class", new Object[] {
                    "loaded", className, clazz, clazz.getClassLoader(), getCodeSource(clazz)
                });
            return clazz;
        }
        // Only names starting with "java." reach the bootstrap lookup; anything else gets null and
        // falls through.
        clazz = findBootstrapClass(className);
        if(clazz != null)
        {
            if(trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DIAGNOSTIC))
                trace.log(BootstrapTraceLevel.VERBOSE, this, "loaded_class", new Object[] {
                    "bootstrap", className, clazz, clazz.getClassLoader(), getCodeSource(clazz)
                });
            return clazz;
        }
        clazz1 = clazz;
        // The loop stops at the first extension that returns a class; a ClassNotFoundException
        // from one extension just moves on to the next.
        for(Iterator iterator = plugInClassLoaderExtensions.iterator(); clazz1 == null && iterator.hasNext();)
        {
            PlugInClassLoaderExtension plugInClassLoaderExtension = (PlugInClassLoaderExtension)iterator.next();
            if(trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DIAGNOSTIC))
                trace.log(BootstrapTraceLevel.DIAGNOSTIC, this, "loading_class", new Object[] {
                    "extension", className, plugInClassLoaderExtension
                });
            try
            {
                // An extension may have no loader, such as a thread's context loader that is null.
                ClassLoader extensionLoader = plugInClassLoaderExtension.getClassLoader();
                if(extensionLoader == null)
                    continue;
                clazz1 = extensionLoader.loadClass(className);
                if(clazz1 == null)
                    continue;
                if(trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DIAGNOSTIC))
                    trace.log(BootstrapTraceLevel.VERBOSE, this, "loaded_class", new Object[] {
                        "extension", className, clazz1, clazz1.getClassLoader(), getCodeSource(clazz1)
                    });
                return clazz1;
            }
            catch(ClassNotFoundException ignored) { }
        }

        PlugInClassLoader plugInClassLoader;
        // Required plug-ins are tried in constructor order, each running its whole local search,
        // including its own extensions and its own required plug-ins.
        for(Iterator iterator1 = plugInClassLoaders.iterator(); clazz1 == null && iterator1.hasNext();)
        {
            plugInClassLoader = (PlugInClassLoader)iterator1.next();
            if(trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DIAGNOSTIC))
                trace.log(BootstrapTraceLevel.DIAGNOSTIC, this, "loading_class", new Object[] {
                    "plugin", className, plugInClassLoader
                });
            try
            {
                clazz1 = plugInClassLoader.loadLocalClasses(className);
                if(clazz1 == null)
                    continue;
                if(trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DIAGNOSTIC))
                    trace.log(BootstrapTraceLevel.VERBOSE, this, "loaded_class", new Object[] {
                        "plugin", className, clazz1, clazz1.getClassLoader(), getCodeSource(clazz1)
                    });
                return clazz1;
            }
            catch(ClassNotFoundException ignored) { }
        }

        try
        {
            // The read and define of the class file run with this code's own permissions, so
            // callers further up the stack do not need file access under a security manager;
            // checked exceptions come back wrapped in PrivilegedActionException.
            clazz1 = (Class)AccessController.doPrivileged(new PrivilegedExceptionAction() {

                public Object run()
                    throws Exception
                {
                    return loadClass0(className);
                }

            });
            // Null means this loader's class path has no such class file, which sends loadClass on
            // to the parent.
            if(clazz1 == null)
                return clazz1;
            if(trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DIAGNOSTIC))
                trace.log(BootstrapTraceLevel.VERBOSE, this, "loaded_class", new Object[] {
                    "self", className, clazz1, clazz1.getClassLoader(), getCodeSource(clazz1)
                });
            return clazz1;
        }
        catch(PrivilegedActionException privilegedActionException)
        {
            // A wrapped ClassNotFoundException is rethrown as is; any other checked exception ends
            // in a fresh ClassNotFoundException below.
            Exception exception = privilegedActionException.getException();
            if(exception instanceof ClassNotFoundException)
                throw (ClassNotFoundException)exception;
        }
        throw new ClassNotFoundException(className);
    }

    /**
     * Used only for trace output, so any failure reading the protection domain yields null rather
     * than an error.
     */
    private CodeSource getCodeSource(Class clazz)
    {
        CodeSource codeSource = null;
        try
        {
            codeSource = clazz.getProtectionDomain().getCodeSource();
        }
        catch(Throwable ignored) { }
        return codeSource;
    }

    /**
     * The lookup method is made accessible only for the call, and its earlier accessibility is
     * restored in finally, but only if setAccessible succeeded. The static variant is invoked with
     * no receiver and the ClassLoader one on this loader. Any failure, including a refused
     * setAccessible, yields null so the search goes on.
     */
    private Class findBootstrapClass(String className)
    {
        if(findBootstrapClass == null || !className.startsWith("java."))
            return null;
        boolean accessible = false;
        boolean madeAccessible = false;
        try
        {
            accessible = findBootstrapClass.isAccessible();
            findBootstrapClass.setAccessible(true);
            madeAccessible = true;
            return (Class)(findBootstrapIsStatic ? findBootstrapClass.invoke(null, new String[] {
                className
            }) : findBootstrapClass.invoke(this, new String[] {
                className
            }));
        }
        catch(Throwable ignored)
        {
            trace.log(BootstrapTraceLevel.DEBUG, this, "ignored", ignored);
            return null;
        }
        finally
        {
            if(madeAccessible)
                findBootstrapClass.setAccessible(accessible);
        }
    }

    private Class loadClass0(String className)
        throws ClassNotFoundException
    {
        // Maps the binary name to a resource path, for example a.b.C to a/b/C.class.
        String resourceName = (new StringBuffer()).append(className.replace('.', '/')).append(".class").toString();
        if(urlClassPath == null)
            return null;
        Resource resource = urlClassPath.getResource(resourceName, true);
        if(resource != null)
            try
            {
                Class cls = defineClass(className, resource);
                return cls;
            }
            catch(Throwable unexpected)
            {
                // Definition errors such as a sealing violation or bad bytes are logged and then
                // reported as ClassNotFoundException for the requested name.
                trace.log(BootstrapTraceLevel.ERROR, this, "unexpected", unexpected);
                throw new ClassNotFoundException(className);
            }
        else
            return null;
    }

    /**
     * Sets up the class's package before defining the class, so sealing is checked against the
     * code-source URL of the resource; a name without a dot, such as Foo, skips the package step.
     */
    private Class defineClass(String className, Resource resource)
        throws IOException
    {
        int lastDot = className.lastIndexOf('.');
        URL url = resource.getCodeSourceURL();
        if(lastDot != -1)
        {
            String packageName = className.substring(0, lastDot);
            Package pkg;
            // With the flag raised, getPackage returns only packages defined by this loader, so a
            // same-named package from a parent is not checked for sealing here.
            synchronized(packages)
            {
                boolean definePackageOld = definePackage;
                try
                {
                    definePackage = true;
                    pkg = getPackage(packageName);
                }
                finally
                {
                    definePackage = definePackageOld;
                }
            }
            Manifest manifest;
            if(pkg != null)
            {
                // A sealed package accepts classes only from its seal URL; an unsealed package
                // that this resource's manifest would seal is refused, since classes from it were
                // already loaded unsealed.
                if(pkg.isSealed())
                {
                    if(!pkg.isSealed(url))
                        throw new SecurityException((new StringBuffer()).append("sealing violation: package ").append(packageName).append(" is sealed").toString());
                } else
                {
                    manifest = resource.getManifest();
                    if(manifest != null && isSealed(packageName, manifest))
                        throw new SecurityException((new StringBuffer()).append("sealing violation: can't seal package ").append(packageName).append(": already loaded").toString());
                }
            } else
            {
                // For the first class of a package, URLClassLoader's definePackage reads the
                // manifest attributes and calls the overridden eight-argument definePackage, which
                // also records the package in the map.
                manifest = resource.getManifest();
                if(manifest != null)
                    definePackage(packageName, manifest, url);
                else
                    definePackage(packageName, null, null, null, null, null, null, null);
            }
        }
        byte bytes[] = resource.getBytes();
        Certificate certificates[] = resource.getCertificates();
        // SecureClassLoader derives the protection domain from this code source, so classes from
        // the same URL and certificates share a domain.
        CodeSource codeSource = new CodeSource(url, certificates);
        Class cls = defineClass(className, bytes, 0, bytes.length, codeSource);
        return cls;
    }

    /**
     * The per-entry attributes for the package path override the main attributes, and only "true",
     * in any case, counts as sealed. For example, package a.b looks up entry "a/b/" first and
     * reads the main section only when that entry has no Sealed value.
     */
    private boolean isSealed(String packageName, Manifest manifest)
    {
        String path = (new StringBuffer()).append(packageName.replace('.', '/')).append("/").toString();
        Attributes attributes = manifest.getAttributes(path);
        String sealed = null;
        if(attributes != null)
            sealed = attributes.getValue(Attributes.Name.SEALED);
        if(sealed == null)
        {
            attributes = manifest.getMainAttributes();
            if(attributes != null)
                sealed = attributes.getValue(Attributes.Name.SEALED);
        }
        return "true".equalsIgnoreCase(sealed);
    }

    /**
     * Trace records made with this loader as context carry its plug-in handle.
     */
    public Object getBootstrapTraceContextData()
        throws Exception
    {
        return plugInHandle;
    }

    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("PlugInClassLoader[");
        stringbuffer.append(plugInHandle);
        stringbuffer.append(", ");
        stringbuffer.append("urls=");
        stringbuffer.append(Arrays.asList(getURLs()));
        stringbuffer.append("]");
        return stringbuffer.toString();
    }

    private final PlugInHandle plugInHandle;
    /**
     * Class path over this loader, read only by loadClass0; when it is null, the self step finds
     * nothing.
     */
    private final URLClassPath urlClassPath;
    /**
     * Package name to Package for packages defined by this loader; guarded by its own monitor.
     */
    private final Map packages = new HashMap();
    /**
     * When true, getPackage answers only from the packages map; changed only while holding the
     * packages lock.
     */
    private boolean definePackage;
    /**
     * Loaders of required plug-ins in search order, fixed once construction ends.
     */
    private final List plugInClassLoaders = new ArrayList();
    /**
     * Extension hooks searched before required plug-ins, changed at run time by the add and remove
     * methods.
     */
    private final List plugInClassLoaderExtensions = new ArrayList();
    private static final BootstrapTrace trace;
    /**
     * Resolved once at class load; null turns off the bootstrap step for every instance.
     */
    private static final Method findBootstrapClass;
    private static boolean findBootstrapIsStatic;
    static Class urlClassLoaderClass;
    /**
     * The cached Class fields are filled lazily through classForName the first time each is
     * needed.
     */
    static Class plugInClassLoaderClass;
    static Class stringClass;
    static Class classLoaderClass;

    static 
    {
        // The trace must be assigned before findBootstrapClass runs, because that method logs
        // through it.
        trace = BootstrapTrace.getInstance(plugInClassLoaderClass != null ? plugInClassLoaderClass : (plugInClassLoaderClass = classForName("com.sydalia.javaperf.plugin.PlugInClassLoader")));
        findBootstrapClass = findBootstrapClass();
        findBootstrapIsStatic = false;
    }
    
    // Looks up a method that loads classes from the bootstrap loader: ClassLoader.findBootstrapClass,
    // then JRockit's static variant, then ClassLoader.findLoadedClass as a last resort.
    private static Method findBootstrapClass()
    {
        Method method = null;
        // methodExists turns false only on NoSuchMethodException, and each fallback runs only
        // while it is false, so any other failure, such as a security refusal, returns null at
        // once.
        boolean methodExists = true;
        try
        {
            method = (classLoaderClass != null ? classLoaderClass : (classLoaderClass = classForName("java.lang.ClassLoader"))).getDeclaredMethod("findBootstrapClass", stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
            if(null != method)
                return method;
            if(trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG))
                trace.log(BootstrapTraceLevel.DEBUG, "Method findBootstrapClass in java.lang.Classloader doesn't exist.");
        }
        catch(NoSuchMethodException nsme)
        {
            methodExists = false;
            trace.log(BootstrapTraceLevel.DEBUG, "NoSuchMethod - findBootstrapClass", nsme);
        }
        catch(Throwable ignored)
        {
            trace.log(BootstrapTraceLevel.DEBUG, "ignored", ignored);
        }
        String s = "jrockit.vm.Classes";
        // The second lookup runs only when ClassLoader has no findBootstrapClass; a method found
        // here is static, which the flag records for the invoke call.
        if (null == method && !methodExists) {
            try {
                Class c = Class.forName(s);
                method = c.getDeclaredMethod("findBootstrapClass", (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))));
                if(null != method) {
                    findBootstrapIsStatic = true;
                    return method;
                }
                if (trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)) {
                    trace.log(BootstrapTraceLevel.DEBUG, "Method findBootstrapClass in " + s + " doesn't exist.");
                }
            } catch (ClassNotFoundException nfe) {
                if (trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG))
                    trace.log(BootstrapTraceLevel.DEBUG, "ClassNotFound " + s);
            } catch (NoSuchMethodException m2) {
                if (trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG))
                    trace.log(BootstrapTraceLevel.DEBUG, "No such method in " + s + ": findBootstrapClass");
                methodExists = false; 
            } catch (Throwable ignored2) {
                trace.log(BootstrapTraceLevel.DEBUG, "Ignored(2) " + ignored2);
            }
        }
        // Reached also when the class named by s is missing, because its ClassNotFoundException
        // leaves methodExists false from the first lookup; findLoadedClass is an instance method
        // and is invoked on this loader.
        if (null == method && !methodExists) {
            try {
                method = (classLoaderClass != null ? classLoaderClass : (classLoaderClass = classForName("java.lang.ClassLoader"))).getDeclaredMethod("findLoadedClass", (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))));
            } catch (NoSuchMethodException m2) {
                trace.log(BootstrapTraceLevel.DEBUG, "No such method in java.lang.ClassLoader: findBootstrapClass");
            } catch (Throwable ignored2) {
                trace.log(BootstrapTraceLevel.DEBUG, "ignored(3)", ignored2);
            }
        }
        return method;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the cause kept, so
     * it can be called from static initializers and field initializers.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw ((NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe));
        }
    }
}
