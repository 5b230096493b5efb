/*
 * Fixed set of report levels, each a name with a severity number from FATAL 0 to WARNING 3,
 * compared and hashed by name alone. readResolve stops deserialization from creating extra copies
 * of the four constants. findByName looks up a level by its exact name.
 */
package com.sydalia.javaperf.verifier;

import com.sydalia.javaperf.util.Utilities;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ReportLevel
    implements Serializable
{
    final static private long serialVersionUID = 1L;
    
    public final static ReportLevel FATAL = new ReportLevel("FATAL", 0);
    public final static ReportLevel ERROR = new ReportLevel("ERROR", 1);
    public final static ReportLevel INFO = new ReportLevel("INFO", 2);
    public final static ReportLevel WARNING = new ReportLevel("WARNING", 3);

    public final String name;
    public final int severity;

	
    final private static List values = Collections.unmodifiableList(
	Arrays.asList(new Object[] {
	FATAL,
	ERROR,
	INFO,
	WARNING,
    }));

    private ReportLevel(String name, int severity)
    {
	this.name = name;
	this.severity = severity;
    }
    
    /**
     * A deserialized level whose name matches a known constant is replaced by that constant, so
     * comparisons with == keep working. A level with an unknown name keeps the new instance.
     */
    private Object readResolve()
	throws ObjectStreamException
    {
	int index = values.indexOf(this);

	// If the deserialized value is a known value return the known
	// instance, otherwise return the new instance.
	if (index >= 0)
	    return (ReportLevel)values.get(index);
	else
	    return this;
    }

    public int hashCode()
    {
	return name.hashCode();
    }

    public boolean equals(Object that)
    {
	if (that instanceof ReportLevel)
	    return (equals((ReportLevel) that));
	return super.equals(that);
    }

    public boolean equals(ReportLevel that)
    {
	if (that == this)
	    return true;
	if (that == null)
	    return false;

	return Utilities.equals(name, that.name);
    }
    
    /**
     * Matches the name exactly, case included, and returns null when no level matches; for
     * example, "fatal" finds nothing.
     */
    public static ReportLevel findByName(String name) {
	for(Iterator it = values.iterator(); it.hasNext();) {
		ReportLevel f = (ReportLevel)it.next();
		if (f.name.equals(name)) {
			return f;
		}
	}
	return null;
    }
    
    public static List getValues() {
    	return values;
    }

    public String toString()
    {
	return name;
    }
    
}
