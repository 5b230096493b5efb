/*
 * Contract for objects that write hook and monitor data to a PrintStream and report their type.
 */
package mic.detector.utils;

import java.io.PrintStream;

public interface IMonitoredObject {
  public abstract void WriteHookData(PrintStream out, String type, String action);
  public abstract void WriteCJHook(PrintStream out);
  public abstract void WriteMonitorData(PrintStream out);
  public abstract String getObjectType();
}
