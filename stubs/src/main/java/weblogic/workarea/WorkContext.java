/*
 * Stand-in for the WebLogic application server's work-area API (no registry serves it, and the
 * server is not rebuilt here). Only the members the program calls.
 */
package weblogic.workarea;

/** A value that travels with a call in the WebLogic work context map. */
public interface WorkContext {
}
