/*
 * Holds a metric's name and description as an immutable, serializable pair, both set once by the
 * constructor.
 */
package com.sydalia.javaperf.lib.aggregator;

import java.io.Serializable;

/**
 * The name and description of a metric.
 */
public class MetricInfo implements Serializable {

    /**
     * A fixed serial version keeps saved instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;

    public MetricInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
