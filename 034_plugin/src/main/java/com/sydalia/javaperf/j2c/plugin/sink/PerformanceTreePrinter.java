/*
 * Writes an indented trace of each invocation node, SQL statement and exception as the traversal
 * reaches it, and changes no aggregated data. Each callback reads the element on top of the stack
 * and casts its wrapped node to the type that callback receives. Indentation is the stack size
 * minus one, so the root is flush left and each deeper level gains one pad step. All work sits
 * behind a VERBOSE check, so no strings are built when that level is off.
 */
package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.InvalidSubtreeException;
import com.sydalia.javaperf.lib.aggregator.ExceptionObject;
import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;
import com.sydalia.javaperf.lib.aggregator.SQLContributor;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringUtilities;

/**
 * Prints the invocation tree to trace (only if verbose tracing is enabled).
 * <p/>
 * This processor does not aggregate or calculate any data, it is used for
 * diagnostics only.
 */
public class PerformanceTreePrinter extends AbstractTreeProcessor {
  private static final Trace trace = Trace.getInstance(PerformanceTreePrinter.class);

  /**
   * {@inheritDoc}
   */
  public void preProcessNode(ProcessingStack stack) {
    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
      // A stack of size one means the top element is the first one pushed, the root, so the
      // opening banner appears once per tree.
      if (stack.size() == 1) {
        trace.log(TraceLevel.VERBOSE, "===============================================================");
        trace.log(TraceLevel.VERBOSE, "Start invocation tree                            ");
        trace.log(TraceLevel.VERBOSE, "===============================================================");
      }
      // One pushed element gives zero padding; three give two.
      int pad = stack.size() - 1;
      trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("----------------- Node -----------------").toString());
      // The header marks entry; postProcessNode prints the name again at the same indent without a
      // header, bracketing the node's children in the trace.
      trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append(((PerformanceTreeNode) ((PerformanceTreeStackElement) stack.peek()).getPerformanceTreeNode()).getName()).toString());
    }
  }

  /**
   * {@inheritDoc}
   */
  public void processSQL(ProcessingStack stack) throws InvalidSubtreeException {
    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
      int pad = stack.size() - 1;
      trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("----------------- SQL -----------------").toString());
      // SQL elements wrap an SQLContributor, so the statement text is printed in place of a name.
      trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append(((SQLContributor) ((PerformanceTreeStackElement) stack.peek()).getPerformanceTreeNode()).getStatement()).toString());
    }
  }

  /**
   * {@inheritDoc}
   */
  public void postProcessNode(ProcessingStack stack) {
    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
      trace.log(TraceLevel.VERBOSE, (StringUtilities.pad(stack.size() - 1).append((((PerformanceTreeNode) ((PerformanceTreeStackElement) stack.peek()).getPerformanceTreeNode()).getName())).toString()));
      // Checked after the name is printed, so the root's closing line comes before the end banner.
      if (stack.size() == 1) {
        trace.log(TraceLevel.VERBOSE, "===============================================================");
        trace.log(TraceLevel.VERBOSE, "End invocation tree                              ");
        trace.log(TraceLevel.VERBOSE, "===============================================================");
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void processException(ProcessingStack stack) throws InvalidSubtreeException {
    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
      // Exception elements wrap an ExceptionObject, and only its class is printed.
      ExceptionObject exceptionObject = (ExceptionObject) ((PerformanceTreeStackElement) stack.peek()).getPerformanceTreeNode();
      int pad = stack.size() - 1;
      trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append("----------------- Exception -----------------").toString());
      trace.log(TraceLevel.VERBOSE, StringUtilities.pad(pad).append(exceptionObject.getExceptionClass()).toString());
    }
  }
}
