/*
 * Stand-in for the generated web-service client of the Microsoft Operations Manager connector
 * service, V2 (no registry serves it, and the server can't be had here). Only the members the
 * program calls; the calls go to the given endpoint through Axis, as SOAP document/literal.
 */
package www.microsoft.com.EnterpriseManagement.Mom.Connector.V2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** An enumeration of the service, sent as its string value. */
public class Severity implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Map<String, Severity> values = new HashMap<String, Severity>();

    private final String value;

    protected Severity(String value) {
        this.value = value;
        values.put(value, this);
    }

    public static final Severity Unknown = new Severity("Unknown");
    public static final Severity Information = new Severity("Information");
    public static final Severity Success = new Severity("Success");
    public static final Severity Warning = new Severity("Warning");
    public static final Severity Error = new Severity("Error");
    public static final Severity CriticalError = new Severity("CriticalError");
    public static final Severity ServiceUnavailable = new Severity("ServiceUnavailable");

    public String getValue() {
        return value;
    }

    /** The constant of that value; an unknown value throws IllegalArgumentException. */
    public static Severity fromValue(String value) {
        Severity found = values.get(value);
        if (found == null)
            throw new IllegalArgumentException("no Severity " + value);
        return found;
    }

    public static Severity fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
