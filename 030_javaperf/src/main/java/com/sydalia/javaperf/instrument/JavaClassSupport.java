package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.instrument.file.Archive;
import com.sydalia.javaperf.instrument.file.ClassFinder;
import com.sydalia.javaperf.util.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipException;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.MethodGen;

/**
 * This class is a collection of static methods related to reading and
 * parsing java classes for use with BCEL.
 */
public class JavaClassSupport
{

    /**
     * Return a JavaClass model of the specified byte[], or null if it
     * cannot be parsed.
     */
    public static JavaClass makeJavaClass(byte[] classBytes)
    {
        JavaClass c = null;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(classBytes);
            // A null file name is passed because the bytes come from memory; the parser takes its
            // input only from the stream.
            ClassParser parser = new ClassParser(bais, null);
            c = parser.parse();
        } catch (Exception e) {
            // Any parse failure, including a malformed or truncated array, is printed and
            // swallowed so callers receive null instead of an exception.
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Return a JavaClass model of the specified class URL
     */
    public static JavaClass makeJavaClass(URL classUrl)
        throws IOException
    {
        JavaClass jc = null;

        // Archive entry URLs are parsed straight from the archive by file and entry name; anything
        // else is treated as a path on disk.
        if (URLUtil.isJAREntry(classUrl)) {
            String zipFileName = URLUtil.getJARFilename(classUrl);
            String zipEntry    = URLUtil.getJAREntryName(classUrl);
            jc = (new ClassParser(zipFileName, zipEntry).parse());
        } else {
            // The URL's file part is used as a plain path, with escaped characters decoded.
            String urlFile = urlToPath(classUrl);
            jc = makeJavaClass(new File(urlFile));
        }

        return jc;
    }

    /**
     * Return a JavaClass model of the specified class file
     */
    public static JavaClass makeJavaClass(File file)
        throws IOException
    {
        // The canonical path is resolved first, so relative paths and symbolic links reach the
        // parser as one absolute name.
        JavaClass jc = (new ClassParser(file.getCanonicalPath())).parse();

        return jc;
    }

    /**
     * Returns the given class' byte code.
     */
    public static byte[] getClassBytes(URL classURL)
        throws IOException
    {
        JavaClass jClass = makeJavaClass(classURL);

        // A class that cannot be located surfaces here as an IOException from the parser.
        return jClass.getBytes();
    }

    /**
     * Searches the given JavaClass for a non-abstract method with the
     * specified name.  If the method is overloaded, the first match is
     * returned.
     */
    public static Method getMethod(JavaClass jClass, String methodName)
        throws NoSuchMethodException
    {
        Method[] methods = jClass.getMethods();

        for (int i = 0; i < methods.length; i++) {
            // Overloads are not distinguished; the first non-abstract method in class-file order
            // with the name wins.
            if (methods[i].getName().equals(methodName) &&
                ! methods[i].isAbstract())
            {
                return methods[i];
            }
        }

        throw new NoSuchMethodException
            ("Method '" + methodName + "' not found in class '" +
             jClass.getClassName() + "'.");
    }

    /**
     * Searches the given ClassGen for a non-abstract method with the
     * specified name.  If the method is overloaded, the first match is
     * returned.
     */
    public static Method getMethod(ClassGen classGen, String methodName)
        throws NoSuchMethodException
    {
        Method[] methods = classGen.getMethods();

        for (int i = 0; i < methods.length; i++) {
            // Same rule as the JavaClass variant, applied to the methods currently held by the
            // generator.
            if (methods[i].getName().equals(methodName) &&
                ! methods[i].isAbstract())
            {
                return methods[i];
            }
        }

        throw new NoSuchMethodException
            ("Method '" + methodName + "' not found in class '" +
             classGen.getClassName() + "'.");
    }

    /**
     * Returns a Collection of the names of the non-abstract methods in the
     * given JavaClass.
     */
    public static Collection getMethodNames(JavaClass jClass)
    {
        // A set, so overloaded methods contribute their name only once.
        Set names = new HashSet();

        Method[] methods = jClass.getMethods();

        for (int i = 0; i < methods.length; i++) {
            if (! methods[i].isAbstract() && validMethod(methods[i].getName())) {
                names.add(methods[i].getName());
            }
        }

        return names;
    }

    /*
     * Filter invalid method names, i.e. constructors and static
     * initializers (names starting with '<') and the class$ helper.
     */
    private static boolean validMethod(String name)
    {
        // Names like "<init>" and "<clinit>" start with '<', so one prefix test rejects
        // constructors and static initializers together.
        if (name.startsWith("<") || name.equals("class$")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns a String[] of the argument types for the given Method.
     */
    public static String[] getArgumentTypes(Method method)
    {
        // Passing false keeps fully qualified class names in the returned type strings.
        return Utility.methodSignatureArgumentTypes(method.getSignature(), false);
    }

    /**
     * Returns a String[] of the argument types for the given MethodGen.
     */
    public static String[] getArgumentTypes(MethodGen method)
    {
        return Utility.methodSignatureArgumentTypes(method.getSignature(), false);
    }

    /**
     * Write the given class's byte code into the class file.
     */
    public static void dumpClass(byte[] classBytes)
        throws IOException
    {
        // A parse failure yields null here, which then fails inside the JavaClass overload.
        JavaClass jClass = makeJavaClass(classBytes);
        dumpClass(jClass);
    }

    /**
     * Writes the given class's byte code back to where it is found in the
     * classpath, either a loose class file or an archive entry.
     */
    public static void dumpClass(JavaClass jClass)
        throws IOException
    {
        // Rebuilding the pool through ConstantPoolGen before the write means the dumped class
        // carries that regenerated pool.
        try {
            // Rebuild the constant pool before writing the class out.
            ConstantPoolGen cpg =
                new ConstantPoolGen(jClass.getConstantPool());
            jClass.setConstantPool(cpg.getFinalConstantPool());

            // The target is wherever the class is currently found on the classpath, so the
            // original file or entry is overwritten in place.
            URL classURL = ClassFinder.getClassURL(jClass.getClassName());
            if (URLUtil.isJAREntry(classURL)) {
                dumpClassToArchive(classURL, jClass);
            } else /***  means a loose class file ***/ {
                jClass.dump(urlToPath(classURL));
            }

        } catch (ClassNotFoundException cnfe) {
            // Lookup failure and write failure are both reported as IOException, so callers handle
            // one exception type.
            throw new IOException("Class '" + jClass.getClassName() +
                                  "' not found in classpath.");
        } catch (IOException ioe) {
            throw new IOException("Unable to dump class: " + ioe.getMessage());
        }
    }

    /*
     * Returns the decoded path of the given URL, or its raw file part if
     * it cannot be decoded.
     */
    private static String urlToPath(URL url)
    {
        try {
            String path = url.toURI().getPath();
            if (path != null) {
                return path;
            }
        } catch (URISyntaxException e) {
            /*** fall back to the raw file part ***/
        }
        return url.getFile();
    }

    /**
     * Writes the given class's byte code into its entry of the archive
     * checked out from the archive pool.
     **/
    protected static void dumpClassToArchive(URL url, JavaClass jClass)
        throws IOException
    {
        String zipFileName = URLUtil.getJARFilename(url);
        String zipEntryName = URLUtil.getJAREntryName(url);

        // The canonical path is the key for the archive pool, so different spellings of one
        // archive reach the same checked-out archive.
        String canonicalFilePath = new File(zipFileName).getCanonicalPath();

        OutputStream entryStream =
            Archive.getArchivePool()
                   .checkoutArchive(canonicalFilePath)
                   .getOutputStream(zipEntryName);


        // Capture the class bytes first, then write them to the archive entry.

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The class is serialized fully into memory before anything reaches the entry stream.
        jClass.dump(bos);

        byte[] bytes = bos.toByteArray();

        entryStream.write(bytes, 0, bytes.length);

        try {
            // A ZipException on close is ignored, so the method still returns normally when
            // closing the entry fails that way.
            entryStream.close();
        } catch (ZipException ze) {
            /*** zip exceptions on close are ignored ***/
        }

    }

}
