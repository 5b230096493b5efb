package mic.detector.servlet;

import java.util.Vector;

/**
 * This interface defines methods required by servlet detector
 */

public interface IServletServiceProvider {
  /**
   * Entries must be ObjServlet; null is reported by the engine as no servlets found.
   */
  public Vector getAllServlets();
}
