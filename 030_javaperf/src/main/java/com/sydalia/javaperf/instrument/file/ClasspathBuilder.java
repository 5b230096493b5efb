package com.sydalia.javaperf.instrument.file;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Builds a classpath string.  Adds only valid elements (i.e. where the
 * file exists).
 */
public class ClasspathBuilder {
    
    /**
     * Holds element strings in insertion order, duplicates included.
     */
    private ArrayList _elements = new ArrayList();

    /**
     * Add an element to the classpath.
     * @param element The element to add.
     */
    public void addElement(String element) {
        if (element != null) {
            File f = new File(element);
            // Elements that do not exist on disk are dropped silently, so the built classpath can
            // be shorter than the input.
            if (f.exists()) {
                _elements.add(element);
            }
        }
    }

    
    /**
     * Add a classpath string.
     * @param classpath The classpath string to add.
     */
    public void addClasspath(String classpath) {
        if (classpath == null) {
            return;
        }
        StringTokenizer lexer = new StringTokenizer(
                classpath,
                File.pathSeparator);
        while (lexer.hasMoreTokens()) {
            String element = lexer.nextToken();
            addElement(element);
        }
    }

    
    /**
     * Add a collection of URLs to the classpath.
     * @param urls The URLs to add (must be file URLs).
     */
    public void addClasspath(Collection urls) {
        Iterator i = urls.iterator();
        while (i.hasNext()) {
            URL url = (URL)i.next();
            // Only the file part of each URL is kept; any other protocol is treated as a path the
            // same way.
            addElement(url.getFile());
        }
    }


    /**
     * Build the classpath string from the added elements.
     * @return The resulting classpath string.
     */
    public String buildClasspath() {
        StringBuffer classpath = new StringBuffer();
        Iterator i = _elements.iterator();
        while (i.hasNext()) {
            String next = (String)i.next();
            // Every element, the last included, is followed by a separator, e.g. "a.jar:b.jar:";
            // with nothing added the result is an empty string.
            classpath.append(next + File.pathSeparator);
        }
        return classpath.toString();
    }

    
}
