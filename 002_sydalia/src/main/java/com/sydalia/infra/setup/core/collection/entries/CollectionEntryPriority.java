package com.sydalia.infra.setup.core.collection.entries;

/**
 * The order in which the collection entries of a setup run: lower values run first. Entries that
 * set values others read (bypass) come before the syntax checks, then dependencies, version and
 * support matrix checks, and the rest.
 */
public class CollectionEntryPriority implements Comparable<CollectionEntryPriority> {

    /**
     * The values are spaced by 100, so a new priority can go between two neighbours without
     * renumbering the others. Only the value decides the order; the name is used just for display.
     */
    public static final CollectionEntryPriority HIGHER = new CollectionEntryPriority("HIGHER", 100);
    public static final CollectionEntryPriority HIGH = new CollectionEntryPriority("HIGH", 200);
    public static final CollectionEntryPriority VALUES_BYPASS_SERVER = new CollectionEntryPriority("VALUES_BYPASS_SERVER", 300);
    public static final CollectionEntryPriority VALUES_BYPASS = new CollectionEntryPriority("VALUES_BYPASS", 400);
    public static final CollectionEntryPriority SYNTAX = new CollectionEntryPriority("SYNTAX", 500);
    public static final CollectionEntryPriority DEPENDENCIES = new CollectionEntryPriority("DEPENDENCIES", 600);
    public static final CollectionEntryPriority VERSION_MATCH = new CollectionEntryPriority("VERSION_MATCH", 700);
    public static final CollectionEntryPriority SUPPORT_MATRIX = new CollectionEntryPriority("SUPPORT_MATRIX", 800);
    public static final CollectionEntryPriority NORMAL = new CollectionEntryPriority("NORMAL", 900);
    public static final CollectionEntryPriority PARALLELISM = new CollectionEntryPriority("PARALLELISM", 1000);
    public static final CollectionEntryPriority RECOMMEND = new CollectionEntryPriority("RECOMMEND", 1100);

    private final String m_name;
    private final int m_value;

    /**
     * The constructor is private, so the constants here are the only priorities. Each has its own
     * value, so no two of them compare as equal.
     */
    private CollectionEntryPriority(String name, int value) {
        m_name = name;
        m_value = value;
    }

    public int compareTo(CollectionEntryPriority other) {
        // This compares the values rather than subtracting them, so the result cannot overflow
        // whatever the values are.
        return m_value < other.m_value ? -1 : (m_value == other.m_value ? 0 : 1);
    }

    public String toString() {
        return m_name;
    }
}
