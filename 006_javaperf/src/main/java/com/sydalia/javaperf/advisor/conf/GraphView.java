package com.sydalia.javaperf.advisor.conf;

/**
 * Class GraphView: one "graph-view" element of {@link GraphViews}; the configuration gives it no content of its own.
 */
public class GraphView implements java.io.Serializable {
}
