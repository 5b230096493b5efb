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
public class AlertInsertError implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Map<String, AlertInsertError> values = new HashMap<String, AlertInsertError>();

    private final String value;

    protected AlertInsertError(String value) {
        this.value = value;
        values.put(value, this);
    }

    public static final AlertInsertError InvalidComponent = new AlertInsertError("InvalidComponent");
    public static final AlertInsertError InvalidRuleId = new AlertInsertError("InvalidRuleId");
    public static final AlertInsertError InvalidServerRole = new AlertInsertError("InvalidServerRole");

    public String getValue() {
        return value;
    }

    /** The constant of that value; an unknown value throws IllegalArgumentException. */
    public static AlertInsertError fromValue(String value) {
        AlertInsertError found = values.get(value);
        if (found == null)
            throw new IllegalArgumentException("no AlertInsertError " + value);
        return found;
    }

    public static AlertInsertError fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    private Object readResolve() {
        return fromValue(value);
    }
}
