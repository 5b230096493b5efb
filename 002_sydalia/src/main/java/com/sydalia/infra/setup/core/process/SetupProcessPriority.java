package com.sydalia.infra.setup.core.process;

/**
 * The order in which the setup processes of a request run: lower values run first, and uninstall
 * runs the reverse order (see {@link #reverse()}).
 */
public class SetupProcessPriority implements Comparable<SetupProcessPriority> {

    /**
     * Reversed, LAST (-500) runs first and SERVER (-100) runs last, so on uninstall a server goes
     * after everything set up on it.
     */
    public static final SetupProcessPriority SERVER = new SetupProcessPriority("SERVER", 100);
    public static final SetupProcessPriority FRAMEWORK = new SetupProcessPriority("FRAMEWORK", 200);
    public static final SetupProcessPriority FOCAL = new SetupProcessPriority("FOCAL", 300);
    public static final SetupProcessPriority APPTIER = new SetupProcessPriority("APPTIER", 400);
    public static final SetupProcessPriority LAST = new SetupProcessPriority("LAST", 500);

    private final String m_name;
    private final int m_value;

    private SetupProcessPriority(String name, int value) {
        m_name = name;
        m_value = value;
    }

    /**
     * @return the same priority for the reverse (uninstall) order
     */
    public SetupProcessPriority reverse() {
        // The suffix is only for toString. equals is Object's, so only compareTo treats two
        // priorities of the same value as equal.
        return new SetupProcessPriority(m_name + " reversed", -m_value);
    }

    public int compareTo(SetupProcessPriority other) {
        // Comparing rather than subtracting keeps the result right for any two int values.
        return m_value < other.m_value ? -1 : (m_value == other.m_value ? 0 : 1);
    }

    public String toString() {
        return m_name;
    }
}
