package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;

/** Base class for all Instrumentation Rules.
  */
public abstract class Rule {
    /** Gets a formatted dump of this Rule
      */
    public String toString() {
        // The default string form is the detailed dump with no indent.
        StringBufferWriter out = new StringBufferWriter();
        dumpOn(true, out, "");
        return out.toString();
    }

    /** Gets a formatted dump of this Rule
      */
    public String toString(boolean details, StringBuffer stringBuffer, String indent) {
        // Appends to the caller's buffer, and the result returned covers whatever that buffer held
        // before as well as the new text.
        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(details, out, indent);
        return out.toString();
    }

    /** Dumps a description of this Rule's properties to the specified PrintWriter
      * @param out PrintWriter to write to
      */
    public void dumpOn(PrintWriter out) {
        // The short form with no indent; subclasses only have to implement the three-argument
        // version.
        dumpOn(false, out, "");
    }

    /** Dumps a description of this Rule's properties to the specified PrintWriter
      * @param details Flag indicating whether to include details in description
      * @param out PrintWriter to write to
      * @param indent Indentation string prepended to each line in description
      */
    abstract public void dumpOn(boolean details, PrintWriter out, String indent);
}
