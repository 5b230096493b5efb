/*
 * Stand-in for the WebLogic application server's work-area API (no registry serves it, and the
 * server is not rebuilt here). Only the members the program calls.
 */
package weblogic.workarea;

/** The server's map of values that travel with calls, found in JNDI as java:comp/WorkContextMap. */
public interface WorkContextMap {

    WorkContext put(String key, WorkContext context, int propagationMode);

    WorkContext get(String key);
}
