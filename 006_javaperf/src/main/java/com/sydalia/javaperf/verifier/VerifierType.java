/*
 * Fixed set of verifier host types, FP, JECOL and AGNOSTIC, each with a type string and a numeric
 * id; equality depends on the type string only.
 */
package com.sydalia.javaperf.verifier;

import com.sydalia.javaperf.util.Utilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class VerifierType
{
    public static final VerifierType FOCAL_POINT = new VerifierType("FP", 0);
    public static final VerifierType COLLECTOR = new VerifierType("JECOL", 1);
    public static final VerifierType AGNOSTIC = new VerifierType("AGNOSTIC", 2);

    private final static List values = Collections.unmodifiableList(
            Arrays.asList(new Object[] {
                FOCAL_POINT,
                COLLECTOR,
                AGNOSTIC
            }));

    private String type;
    private int id;

    private VerifierType(String type, int id) {
        this.type = type;
        this.id = id;
    }

    /**
     * Matches the type string exactly, case included, and returns null when nothing matches. Main
     * compares that result against the host type, where null never matches.
     */
    public static VerifierType findByName(String type) {
        for(Iterator it = values.iterator(); it.hasNext();) {
            VerifierType f = (VerifierType)it.next();
            if (f.type.equals(type)) {
                return f;
            }
        }
        return null;
    }

    public boolean equals(Object that)
    {
        if (that instanceof VerifierType)
            return (equals((VerifierType) that));
        // An argument that is not a VerifierType falls back to identity comparison, which is
        // always false for it.
        return super.equals(that);
    }

    public boolean equals(VerifierType that)
    {
        if (that == this)
            return true;
        if (that == null)
            return false;

        return Utilities.equals(type, that.type);
    }

    public String toString() {
        return type;
    }
}
