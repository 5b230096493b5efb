package com.sydalia.javaperf.integration.query;

/**
 * A named value handed to a predefined query of the i3 FocalPoint.
 */
public class QueryParameter {
    private String name;
    private String value;

    /**
     * Sent as the name and value attributes of one parameter element.
     */
    public QueryParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
