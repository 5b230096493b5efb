/*
 * Describes one MBean type by its name and the ordered ObjectName key properties that identify its
 * instances. The constructor fills that list once from the name, and equality compares names only.
 */
package com.sydalia.javaperf.metrics.plugin.extension.tomcat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class MBeanType implements Serializable {

    private static final long serialVersionUID = 1L;
    public String typeName;
    private List keyProperties;

    public MBeanType(String typeName) {
        this.typeName = typeName;

        keyProperties = new ArrayList();

        setKeyProperties();
    }

    /**
     * Requires a non-null name. Known names get their keys in order, e.g. Servlet gets name then
     * WebModule; any other name, DataSource included, leaves the list empty.
     */
    private void setKeyProperties() {
        if (typeName.equals("Servlet")) {
            keyProperties.add("name");
            keyProperties.add("WebModule");

        } else if (typeName.equals("ThreadPool")) {
            keyProperties.add("name");

        } else if (typeName.equals("Manager")) {
            keyProperties.add("path");

        } else if (typeName.equals("RequestProcessor")) {
            keyProperties.add("name");

        } else if (typeName.equals("GlobalRequestProcessor")) {
            keyProperties.add("name");
        }
    }

    /**
     * Returns the field itself, so callers that change the list change this type.
     */
    public List getKeyProperties() {
        return keyProperties;
    }

    /**
     * Other MBeanType values go to the typed overload; anything else falls back to identity via
     * Object.equals.
     */
    public boolean equals(Object that) {
        if (that instanceof MBeanType) {
            return equals((MBeanType) that);
        } else {
            return super.equals(that);
        }
    }

    public boolean equals(MBeanType that) {
        boolean result;

        if (that == this) {
            result = true;

        } else if (that == null) {
            result = false;

        } else {
            // Two null names count as equal; otherwise the names must match exactly, case
            // included.
            boolean nameEquals = (this.typeName == that.typeName) || ((this.typeName != null) && this.typeName.equals(that.typeName));

            result = nameEquals;
        }

        return result;
    }

    public String toString() {
        return typeName;
    }
}
