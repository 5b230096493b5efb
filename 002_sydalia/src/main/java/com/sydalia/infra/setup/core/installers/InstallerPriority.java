/*
 * Orders a setup's installers by named integer priorities that compare by value alone. The values
 * fall into phases: the uninstall tail (100 to 590), file transfer and install work (1000 to
 * 1900), install commits and the pre-commit of an uninstall (2010 to 2100), post-commit work (3000
 * to 3400), agent control (4000 to 4200) and the start of an uninstall (5000 to 5200). reverse()
 * negates a value, so sorted reversed priorities run UNINSTALL_FIRST (-5200) before UNINSTALL_LAST
 * (-100). Equality and hashing also use only the value, so two priorities with the same value
 * count as one.
 */
package com.sydalia.infra.setup.core.installers;

/**
 * The order in which the installers of a setup run: lower values run first. Uninstall runs the
 * reverse order (see {@link #reverse()}), so the values below are laid out in install order, and
 * the priorities named for uninstall sit where the reversal puts them: UNINSTALL_FIRST has the
 * highest value and UNINSTALL_LAST the lowest.
 */
public class InstallerPriority implements Comparable<InstallerPriority> {

    public static final InstallerPriority UNINSTALL_LAST = new InstallerPriority("UNINSTALL_LAST", 100);
    public static final InstallerPriority POST_COMMIT_UNINSTALL_SYNC = new InstallerPriority("POST_COMMIT_UNINSTALL_SYNC", 200);
    public static final InstallerPriority POST_COMMIT_UNINSTALL_INFORM = new InstallerPriority("POST_COMMIT_UNINSTALL_INFORM", 300);
    public static final InstallerPriority POST_COMMIT_UNINSTALL = new InstallerPriority("POST_COMMIT_UNINSTALL", 400);
    // commit of an uninstall: removes the records after the uninstall's work, which still reads
    // them, in the reverse dependency order, and its action items last.
    public static final InstallerPriority COMMIT_UNINSTALL_ACTION_ITEMS = new InstallerPriority("COMMIT_UNINSTALL_ACTION_ITEMS", 500);
    public static final InstallerPriority COMMIT_UNINSTALL_BA = new InstallerPriority("COMMIT_UNINSTALL_BA", 510);
    public static final InstallerPriority COMMIT_UNINSTALL_FRAMEWORK_FOCAL = new InstallerPriority("COMMIT_UNINSTALL_FRAMEWORK_FOCAL", 520);
    public static final InstallerPriority COMMIT_UNINSTALL_FOCAL = new InstallerPriority("COMMIT_UNINSTALL_FOCAL", 530);
    public static final InstallerPriority COMMIT_UNINSTALL_INSTANCE = new InstallerPriority("COMMIT_UNINSTALL_INSTANCE", 540);
    public static final InstallerPriority COMMIT_UNINSTALL_COLLECTOR = new InstallerPriority("COMMIT_UNINSTALL_COLLECTOR", 550);
    /**
     * Reversed to -590, this sorts before COMMIT_UNINSTALL_COLLECTOR (-550), so it runs first
     * among the uninstall commits.
     */
    public static final InstallerPriority COMMIT_UNINSTALL_FIRST = new InstallerPriority("COMMIT_UNINSTALL_FIRST", 590);

    /**
     * In install order this runs before all install work at 1100 to 1900; reversed to -1000, it
     * runs after that work's reversed values (-1900 to -1100).
     */
    public static final InstallerPriority FILE_TRANSFER = new InstallerPriority("FILE_TRANSFER", 1000);
    public static final InstallerPriority INSTALL_SERVER = new InstallerPriority("INSTALL_SERVER", 1100);
    public static final InstallerPriority INSTALL_SERVER_REMOTE = new InstallerPriority("INSTALL_SERVER_REMOTE", 1200);
    public static final InstallerPriority INSTALL_HIGH = new InstallerPriority("INSTALL_HIGH", 1300);
    public static final InstallerPriority INSTALL_ABOVE_NORMAL = new InstallerPriority("INSTALL_ABOVE_NORMAL", 1400);
    public static final InstallerPriority INSTALL_NORMAL = new InstallerPriority("INSTALL_NORMAL", 1500);
    public static final InstallerPriority INSTALL_BELOW_NORMAL = new InstallerPriority("INSTALL_BELOW_NORMAL", 1600);
    public static final InstallerPriority INSTALL_LOW = new InstallerPriority("INSTALL_LOW", 1700);
    public static final InstallerPriority INSTALL_BELOW_LOW = new InstallerPriority("INSTALL_BELOW_LOW", 1800);
    public static final InstallerPriority INSTALL_LAST = new InstallerPriority("INSTALL_LAST", 1900);

    // commit: install adds the records of what was installed in dependency order, after the work.
    public static final InstallerPriority COMMIT_INSTALL_BA = new InstallerPriority("COMMIT_INSTALL_BA", 2010);
    public static final InstallerPriority COMMIT_INSTALL_FOCAL = new InstallerPriority("COMMIT_INSTALL_FOCAL", 2030);
    public static final InstallerPriority COMMIT_INSTALL_INSTANCE = new InstallerPriority("COMMIT_INSTALL_INSTANCE", 2040);
    public static final InstallerPriority COMMIT_INSTALL_COLLECTOR = new InstallerPriority("COMMIT_INSTALL_COLLECTOR", 2050);
    public static final InstallerPriority COMMIT_INSTALL_ADD_ON = new InstallerPriority("COMMIT_INSTALL_ADD_ON", 2060);
    public static final InstallerPriority COMMIT_INSTALL_CONNECTION = new InstallerPriority("COMMIT_INSTALL_CONNECTION", 2070);
    public static final InstallerPriority COMMIT_INSTALL_ACTION_ITEMS = new InstallerPriority("COMMIT_INSTALL_ACTION_ITEMS", 2080);
    /**
     * At 2100 this follows every install commit; reversed to -2100, it runs after the post-commit,
     * agent and uninstall-start groups (-5200 to -3000) and before the uninstall commits (-590 to
     * -500).
     */
    public static final InstallerPriority PRE_COMMIT_UNINSTALL = new InstallerPriority("PRE_COMMIT_UNINSTALL", 2100);

    public static final InstallerPriority POST_COMMIT_INSTALL_HIGH = new InstallerPriority("POST_COMMIT_INSTALL_HIGH", 3000);
    public static final InstallerPriority POST_COMMIT_INSTALL_NORMAL = new InstallerPriority("POST_COMMIT_INSTALL_NORMAL", 3100);
    public static final InstallerPriority POST_COMMIT_INSTALL_INFORM = new InstallerPriority("POST_COMMIT_INSTALL_INFORM", 3200);
    public static final InstallerPriority POST_COMMIT_INSTALL_SYNC = new InstallerPriority("POST_COMMIT_INSTALL_SYNC", 3300);
    public static final InstallerPriority POST_COMMIT_INSTALL_AFTER_SYNC = new InstallerPriority("POST_COMMIT_INSTALL_AFTER_SYNC", 3400);

    // agents start after the install and stop first on uninstall.
    public static final InstallerPriority CONTROL_AGENTS_FOCALS = new InstallerPriority("CONTROL_AGENTS_FOCALS", 4000);
    public static final InstallerPriority CONTROL_AGENTS_PW = new InstallerPriority("CONTROL_AGENTS_PW", 4100);
    public static final InstallerPriority CONTROL_AGENTS_OTHER = new InstallerPriority("CONTROL_AGENTS_OTHER", 4200);

    /**
     * Reversed to -5000, this runs after UNINSTALL_DETACH (-5100) and UNINSTALL_FIRST (-5200), the
     * last of the uninstall-start group.
     */
    public static final InstallerPriority UNINSTALL_ADD_ACTION_ITEMS = new InstallerPriority("UNINSTALL_ADD_ACTION_ITEMS", 5000);
    public static final InstallerPriority UNINSTALL_DETACH = new InstallerPriority("UNINSTALL_DETACH", 5100);
    public static final InstallerPriority UNINSTALL_FIRST = new InstallerPriority("UNINSTALL_FIRST", 5200);

    /**
     * Used only by toString; it plays no part in ordering or equality.
     */
    private final String m_name;
    /**
     * Decides the order, equality and hash code.
     */
    private final int m_value;

    private InstallerPriority(String name, int value) {
        m_name = name;
        m_value = value;
    }

    /**
     * @return the same priority for the reverse (uninstall) order
     */
    public InstallerPriority reverse() {
        // Returns a new object with a negated value, for example INSTALL_NORMAL 1500 becomes
        // -1500. Because every constant is positive, a reversed priority never equals a constant.
        // Reversing it again restores the value but appends a second " reversed" to the name.
        return new InstallerPriority(m_name + " reversed", -m_value);
    }

    public int compareTo(InstallerPriority other) {
        // Gives -1, 0 or 1 from the values. INSTALL_HIGH (1300) against INSTALL_LOW (1700) gives
        // -1; with both reversed (-1300 against -1700) it gives 1.
        return m_value < other.m_value ? -1 : (m_value == other.m_value ? 0 : 1);
    }

    public boolean equals(Object other) {
        // Ignores the name, so this matches compareTo returning 0. A priority and its reversal are
        // unequal unless the value is zero.
        return other instanceof InstallerPriority && ((InstallerPriority) other).m_value == m_value;
    }

    public int hashCode() {
        // The value itself, so priorities that are equal get equal hashes.
        return m_value;
    }

    public String toString() {
        // A reversed priority prints with its suffix, for example "INSTALL_NORMAL reversed".
        return m_name;
    }
}
