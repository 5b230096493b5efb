/*
 * Stand-in for the WebLogic application server's work-area API (no registry serves it, and the
 * server is not rebuilt here). Only the members the program calls.
 */
package weblogic.workarea;

/** Wraps plain values as work contexts; a context's toString gives its value back. */
public class PrimitiveContextFactory {

    public static WorkContext create(final String value) {
        return new WorkContext() {
            public String toString() {
                return value;
            }
        };
    }
}
