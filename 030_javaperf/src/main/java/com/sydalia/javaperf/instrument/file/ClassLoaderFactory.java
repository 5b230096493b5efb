/*
 * Turns a classpath string split on the platform path separator into file URLs, then builds a
 * PClassLoader over them; toURLs does the parsing and makeClassLoader only wraps its result.
 */
package com.sydalia.javaperf.instrument.file;

import com.sydalia.javaperf.util.StringUtilities;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A factory for <code>ClassLoaders</code>.
 */
public class ClassLoaderFactory {

    /**
     * Create a <code>ClassLoader</code> with a classpath.
     *
     * @param classpath The classpath.
     */
    public ClassLoader makeClassLoader(String classpath) {
        URL[] urls = toURLs(classpath);
        return new PClassLoader(urls);
    }
    
 
    protected URL[] toURLs(String classpath) {
        ArrayList urls = new ArrayList();
        StringTokenizer lexer = new StringTokenizer(classpath, File.pathSeparator);
        while (lexer.hasMoreTokens()) {
            String path = lexer.nextToken();
            // Entries that JarUtil does not report as JARs get a trailing slash, so
            // "build/classes" becomes "build/classes/".
            if (!JarUtil.isJAR(path) && !path.endsWith("/")) {
                path += "/";
            }
            // The prefix test ignores case, so "FILE:/x" is kept as is, while "lib/a.jar" becomes
            // "file:lib/a.jar".
            if (!StringUtilities.lower(path).startsWith("file:")) {
                path = "file:" + path;
            }

            try {
                URL url = new URL(path);
                urls.add(url);
            } catch (MalformedURLException mue) {
                System.err.println("Invalid classpath element: " + mue.getMessage());
            }
        }
        URL[] classpathURLs = new URL[urls.size()];
        System.arraycopy(urls.toArray(), 0, classpathURLs, 0, urls.size());
        return classpathURLs;
    }



}
