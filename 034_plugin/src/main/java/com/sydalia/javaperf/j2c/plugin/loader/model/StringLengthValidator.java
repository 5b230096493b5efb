package com.sydalia.javaperf.j2c.plugin.loader.model;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Validator to check the length of a given string
 */
public class StringLengthValidator implements Validator {

    private static final Trace trace = Trace.getInstance(StringLengthValidator.class);
    private int maxLength;
    private String name = null;

    
    /**
     * Constructor for string validator
     */
    public StringLengthValidator(int maxLength, String name) {
        this(maxLength);
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        this.name = name;
    }

    /**
     * Constructor
     */
    public StringLengthValidator(int maxLength) {
        // The minimum guards the cut below: a length under 4 would make the substring end
        // negative.
        if (maxLength <= 3) {
            throw new IllegalArgumentException("maxLength must be greater than 3");
        }

        this.maxLength = maxLength;
    }

    /**
     * Trimming input strings
     * Any string which is greater than 'maxLength'
     * Will be trimmed (adding three dots)
     */
    public String validate(String value) {
        String result = value;

        if (value != null && value.length() > this.maxLength) {
            if (name != null && trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, this.name + " too long, cutting down to DB column length : "  + value);
            }
            // The result is maxLength - 1 characters, e.g. maxLength 10 and a 15-character value
            // give 6 characters plus "..." = 9.
            result = value.substring(0, this.maxLength - 4) + "...";
        }
        return result;
    }
}
