/*
 * A pass-through validator, shared as one lazily created instance, that returns every value
 * unchanged, null included.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model;

public class NullValidator implements Validator {

    private static NullValidator instance = null;

    private NullValidator() {
    }

    public static NullValidator getInstance() {
        if (instance == null) {
            instance = new NullValidator();
        }
        return instance;
    }

    public String validate(String value) {
        return value;
    }
}
