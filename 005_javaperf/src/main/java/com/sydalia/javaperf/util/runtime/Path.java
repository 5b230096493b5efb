/*
 * Keeps a search path as an ordered list of elements and joins them back into one string. The
 * constructor splits the string with the platform's OS operations, and addPath appends at the end.
 */
package com.sydalia.javaperf.util.runtime;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A search path, such as a class path: a list of elements joined by the platform's path
 * separator.
 */
public class Path {
    public Path(String path) {
        String[] elements=OsOperations.getInstance().toPathArray(path);
        // A null array from the split leaves the path empty.
        if (elements!=null)
            this.elements.addAll(Arrays.asList(elements));
    }

    public void clear() {
        elements.clear();
    }

    /**
     * Duplicates are kept, and the element is not split on separators.
     */
    public void addPath(String element) {
        elements.add(element);
    }

    public String toPath() {
        StringBuffer path=new StringBuffer();
        // A separator goes only between elements: "a" and "b" on Unix give "a:b", and an empty
        // path gives "".
        for (Iterator ielement=elements.iterator(); ielement.hasNext(); ) {
            path.append(ielement.next());
            if (ielement.hasNext())
                path.append(File.pathSeparator);
        }
        return path.toString();
    }

    public String toString() {
        return toPath();
    }

    private final List elements=new LinkedList();
}
