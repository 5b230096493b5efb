/*
 * Limits a column to a fixed set of allowed strings and swaps any other input for a default value.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Set;

public class EnumValidator implements Validator {

  private static final Trace trace = Trace.getInstance(EnumValidator.class);
  private Set possibleValues;
  private String defaultValue;
  private String name = null;

  public EnumValidator(Set possibleValues, String defaultValue) {
    this.possibleValues = possibleValues;
    this.defaultValue = defaultValue;
  }

  public EnumValidator(Set possibleValues, String defaultValue, String name) {
    this(possibleValues, defaultValue);
    this.name = name;
  }


  public String validate(String value) {
    // A null value, or any value not in the set, returns the default. For example, "X" against a
    // set of "A" and "B" returns the default. A warning is logged only when a name was supplied.
    if (value == null || !this.possibleValues.contains(value)) {
      if (this.name != null) {
        trace.log(TraceLevel.WARNING, "Got invalid " + this.name + " : " + value + ", falling back to " + this.defaultValue);
      }
      return this.defaultValue;
    } else {
      return value;
    }
  }
}
