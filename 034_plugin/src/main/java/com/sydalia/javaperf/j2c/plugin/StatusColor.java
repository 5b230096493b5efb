package com.sydalia.javaperf.j2c.plugin;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class for supporting a significant set of Status levels
 *
 */
public final class StatusColor implements Serializable, Comparable {
	
	/**
	 * Ordering and equality rely only on index, so the index values must stay distinct.
	 */
	private static final long serialVersionUID = 1L;
	
    /** Constant for the Unknown StatusColor instance: none of the other instances matches this one */
    public static final StatusColor UNKNOWN = new StatusColor("unknown", -1);
    /** Constant for the Red StatusColor instance: status is Red */
    public static final StatusColor RED = new StatusColor("red", 2);
    /** Constant for the Yellow StatusColor instance: status is Yellow */
    public static final StatusColor YELLOW = new StatusColor("yellow", 1);
    /** Constant for the Green StatusColor instance: status is Green */
    public static final StatusColor GREEN = new StatusColor("green", 0);

    private final String color;
    private final int index;

    /** Prevent code from instantiating random StatusColor instances */
    private StatusColor(String asColor, int aiIndex) {
        this.color = asColor;
        this.index = aiIndex;
    }

    /** List with all possible values */
    private static final List values;

    /**
     * Returns an unmodifiable List of all possible StatusColor value instances.
     * @return list of the values
     */
    public static List getValues() { 
    	return values; 
    }

    /**
     * Look up a StatusColor by its position in the list of values
     * @param aiIndex the position in the list of the value to be returned
     * @return The StatusColor at the given position, or null if the position is out of range
     */
    public static StatusColor findByIndex(int aiIndex) {
        // Index here is the position in values, not the color's own index: 0 is UNKNOWN, 1 GREEN,
        // 2 YELLOW, 3 RED.
        if (aiIndex < 0 || aiIndex >= values.size()) return null;
        return (StatusColor)(values.get(aiIndex));
    }

    /**
     * Look up a StatusColor for a given name
     * @param asColor name to find
     * @return The StatusColor with the given name, or null if none could be found
     */
    public static StatusColor findByColor(String asColor) {
        // Case-insensitive match; a null name matches nothing and returns null.
        for (Iterator i = values.iterator(); i.hasNext();) {
            StatusColor statusColor = (StatusColor) i.next();
            if (statusColor != null && statusColor.color.equalsIgnoreCase(asColor)) return statusColor;
        }

        return null;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object that) {
        if (that == this) return 0;
        if (that == null) return 1;

        // Difference of indexes orders UNKNOWN(-1) < GREEN(0) < YELLOW(1) < RED(2); RED vs GREEN
        // gives 2.
        if (that instanceof StatusColor) return index - ((StatusColor)that).index;
        else return getClass().getName().compareTo(that.getClass().getName());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return color;
    }

    public int getIndex() {
        return index;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object that) {
        // Routes StatusColor arguments to the index comparison; anything else falls back to
        // identity.
        if (that instanceof StatusColor) return equals((StatusColor) that);
        return super.equals(that);
    }

    /**
     * Equality operator
     * @param that StatusColor other instance to compare with
     * @return boolean true if 'that' is considered equal, false otherwise.
     */
    public boolean equals(StatusColor that) {
        if (that == this) return true;
        if (that == null) return false;

        return this.index == that.index;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() { return index; }
    
    static {
        // Built in a static block after the constants so none of them is null in the list; the
        // order fixes findByIndex positions.
        values = Collections.unmodifiableList(Arrays.asList(new StatusColor[]{UNKNOWN,GREEN,YELLOW,RED}));
    }
}
