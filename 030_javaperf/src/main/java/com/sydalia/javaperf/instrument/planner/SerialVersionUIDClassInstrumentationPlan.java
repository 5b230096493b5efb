/*
 * Holds a serialVersionUID value for one class as a class-level instrumentation plan, along with
 * the client type passed to the superclass. The value is fixed at construction and the getter
 * returns it unchanged, ignoring the class plan it is given; dumpOn prints it and the client type
 * as a quoted "SERIAL-VERSION-UID" block.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;

import java.io.PrintWriter;

/**
 * Class instrumentation plan for retrieving the serialVersionUID of
 * a serializable class.
 */

public final class SerialVersionUIDClassInstrumentationPlan extends ClassInstrumentationPlan {

  private static final long serialVersionUID = 1L;

  /**
   * The cached serialVersionUID of class.
   */

  private final long serialVersionUIDOfClass;

  /**
   * Constructor.
   */

  SerialVersionUIDClassInstrumentationPlan(long serialVersionUID,
                                           ClientType clientType) {
    super(clientType);
    // The parameter shadows this plan's own serialVersionUID constant; the stored value belongs to
    // the class being planned, hence the separate field name.
    this.serialVersionUIDOfClass = serialVersionUID;
  }

  /**
   * Get serialVersionUID of class.
   */

  public long getSerialVersionUID(ClassPlan classPlan) {
    return serialVersionUIDOfClass;
  }

  /**
   * Dump this object on <tt>out</tt>.
   */

  public void dumpOn(ClassPlan classPlan, PrintWriter out, String indent) {

    String nindent = "  "+indent;

    out.println("\"SERIAL-VERSION-UID\" {");

    out.print(nindent);
    out.print("serialVersionUID = ");
    long serialVersionUID = getSerialVersionUID(classPlan);
    out.print(serialVersionUID);
    out.println(";");

    ClientType clientType = getClientType();
    out.print(nindent);
    out.print("clientType = ");
    out.print((clientType != null) ? (String.valueOf(clientType)) : "<default>");
    out.println(";");

    out.print(indent);
    out.print("}");
  }

}
