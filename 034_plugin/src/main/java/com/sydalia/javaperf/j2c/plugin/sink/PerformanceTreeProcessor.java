package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.InvalidInvocationException;
import com.sydalia.javaperf.j2c.plugin.loader.InvalidSubtreeException;
import com.sydalia.javaperf.j2c.plugin.status.ApplicationStatusManager;
import com.sydalia.javaperf.lib.aggregator.ExceptionObject;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;
import com.sydalia.javaperf.lib.aggregator.SQLContributor;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Traverses the performance tree and invokes various processing units for each
 * node.
 * <p/>
 * This processor handles 2 levels tree traversal, GlobalDataProcessingUnits
 * will handle the aggregation of GlobalData level counters, while
 * TreeProcessingUnits would handle the aggregation of InvocationData level tree.
 * <p/>
 * Processing units in this phase work in one of these fashions: - preProcessNode
 *  phase is pushing new values or altering the stack (dynamic types for
 * example) and postProcessNode pops/restores the values at the top of stack. -
 * preProcessNode phase is not used, any data modification in stack is performed
 * with postProcessNode.
 * <p/>
 * Fatal error in processing results in error message and immediate stop of the
 * processing.
 */
public class PerformanceTreeProcessor {
  private static final Trace trace = Trace.getInstance(PerformanceTreeProcessor.class);
  /**
   * Units processing one node on the tree.
   */
  private List treeProcessors = new ArrayList();
  /**
   * Units processing the global data.
   */
  private List globalDataProcessors = new ArrayList();

  /**
   * Unit order matters: pre-processing runs in this order and post-processing in reverse, so a
   * unit's post step sees the state left by the units added after it.
   */
  public PerformanceTreeProcessor() {
    // add global data processing units to the chain
    addGlobalDataProcessor(new JVMStartTimeProcessor());
    addGlobalDataProcessor(new PerformanceCountersProcessor());
    addGlobalDataProcessor(new MetricsProcessor());
    addGlobalDataProcessor(new JVMCountersAdapter());
    addGlobalDataProcessor(new LeaksProcessor());
    addGlobalDataProcessor(new DynamicTypesProcessor());

    // add tree processing units to the chain
    addTreeProcessor(new PerformanceTreePrinter());
    addTreeProcessor(new HashingTreeProcessor());
    addTreeProcessor(new ExceptionsSummingProcessor());
    addTreeProcessor(new BasicTreeProcessor());
    addTreeProcessor(new TypesSummingProcessor());
  }

  /**
   * Processes a Global Data Object.
   * 
   * @param gd
   *          The Global Data Object.
   */
  public void process(GlobalData gd) {
    process(gd, null);
  }

  /**
   * Processes a Global Data Object.
   * 
   * @param gd
   *          The Global Data Object.
   * @param remoteJvmOrCrlId
   *          In case the metrics are received from remote (RemoteVM manager)
   *          this parameter will contain the JVM or CRL ID to use; when not
   *          null it takes precedence over the Instance ID of the Global Data
   *          object.
   */
  public void process(GlobalData gd, String remoteJvmOrCrlId) {
    try {
      trace.log(TraceLevel.DEBUG, "Processing Global Data " + gd.jvmName);
      long startTime = System.currentTimeMillis();

      // Precedence: remote ID, then the Global Data instance ID, then a lookup by JVM name.
      String jvmOrCrlId = null;
      if (remoteJvmOrCrlId != null) {
        jvmOrCrlId = remoteJvmOrCrlId;
      } else if (gd.getInstanceID() != null) {
        // instance ID available in GD, handled directly
        jvmOrCrlId = gd.getInstanceID();
      } else{
    	jvmOrCrlId = ApplicationStatusManager.getInstance().getI3InstanceID(gd.getJVMName());
      }
        

      // Data with no resolvable ID is dropped without running any processor or flushing the
      // loader.
      if (jvmOrCrlId == null) {
        // if instance ID is still null at this point, we have no idea where this
        // data is coming from
        trace.log(TraceLevel.WARNING, "Discarding data from JVM or CRL " + gd.getJVMName() + ", no instance ID is available.");
        return;
      }

      DataLoader loader = new DataLoader(jvmOrCrlId, gd.getStartTime(), gd.getStartTimeFormattedString(), gd.getConfiguredAggInterval());
      // Process global-level data
      ListIterator gdProcItr = globalDataProcessors.listIterator();
      while (gdProcItr.hasNext()) {
        GlobalDataProcessingUnit curProc = (GlobalDataProcessingUnit) gdProcItr.next();
        curProc.preProcess(gd, loader);
      }

      // Process invocation-level data
      if (gd.performanceTree != null) {
        // A tree whose root has no children is not traversed at all; global units still run.
        if (gd.performanceTree.hasChildren()) {
          ProcessingStack stack = new ProcessingStack(loader);
          // Only the root call receives the vendor as jvmName; every recursive call below the root
          // passes null.
          processNode(gd.getVendor(), gd.performanceTree, stack, loader);
        }
      }
      while (gdProcItr.hasPrevious()) {
        GlobalDataProcessingUnit curProc = (GlobalDataProcessingUnit) gdProcItr.previous();
        curProc.postProcess(gd, loader);
      }
      // Flush runs only after all global post-processing, so nothing is written when an exception
      // escapes earlier.
      loader.flush();
      trace.log(TraceLevel.DEBUG, "Global Data : " + gd.jvmName + " processed in " + (System.currentTimeMillis() - startTime)
          + " ms");
    } catch (Throwable t) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < t.getStackTrace().length; i++) {
        StackTraceElement el = t.getStackTrace()[i];
        sb.append("\t").append(el.toString()).append("\n");
      }
      trace.log(TraceLevel.ERROR, sb.toString(), t);
      trace.log(TraceLevel.ERROR, "Error during GlobalData processing from JVM " + gd.getJVMName() + ":" + t.toString(), t);
    }
  }

  private void processNode(PerformanceTreeNode node, ProcessingStack stack, DataLoader loader) throws InvalidSubtreeException {
    processNode(null, node, stack, loader);
  }

  private void processNode(String jvmName, PerformanceTreeNode node, ProcessingStack stack, DataLoader loader)
      throws InvalidSubtreeException {
    PerformanceTreeStackElement stackElement = new PerformanceTreeStackElement(node);
    stack.push(stackElement);

    // The iterator records how many units ran preProcessNode, so the reverse loops below undo or
    // post-process only those units.
    ListIterator procItr = treeProcessors.listIterator();

    try {
      while (procItr.hasNext()) {
        TreeProcessingUnit curProc = (TreeProcessingUnit) procItr.next();
        // HashingTreeProcessor gets the jvmName through its own overload; every other unit gets
        // only the stack.
        if (curProc instanceof HashingTreeProcessor) {
          ((HashingTreeProcessor) curProc).preProcessNode(jvmName, stack);
        } else {
          curProc.preProcessNode(stack);
        }
      }
      // handle SQL children
      Iterator sqlIterator = node.getSQLContributors().iterator();
      while (sqlIterator.hasNext()) {
        processNode(jvmName, (SQLContributor) sqlIterator.next(), stack, loader);
      }
      // handle exceptions
      Iterator exceptionIterator = node.getMethodExceptions().exceptionsMap.values().iterator();
      while (exceptionIterator.hasNext()) {
        processNode((ExceptionObject) exceptionIterator.next(), stack, loader);
      }
      // handle all other children
      try {
        Iterator childrenItr = node.getChildren().values().iterator();
        while (childrenItr.hasNext()) {
          processNode((PerformanceTreeNode) childrenItr.next(), stack, loader);
        }
      } catch (InvalidSubtreeException ise) {
        // ignore the exception, will proceed with summary only
        trace.log(TraceLevel.WARNING, "Error during processing. Sub tree processing canceled", ise);
      }
      while (procItr.hasPrevious()) {
        TreeProcessingUnit curProc = (TreeProcessingUnit) procItr.previous();
        curProc.postProcessNode(stack);
      }
    } catch (InvalidInvocationException iie) {
      trace.log(TraceLevel.WARNING, "Error during processing. Invocation processing canceled", iie);
      // compensate and continue processing
      while (procItr.hasPrevious()) {
        TreeProcessingUnit curProc = (TreeProcessingUnit) procItr.previous();
        curProc.compensate(stack);
      }
    } catch (InvalidSubtreeException ise) {
      trace.log(TraceLevel.WARNING, "Error during processing. Invocation processing canceled", ise);
      // compensate and return to caller
      while (procItr.hasPrevious()) {
        TreeProcessingUnit curProc = (TreeProcessingUnit) procItr.previous();
        curProc.compensate(stack);
      }
      throw ise; // announce to parent that subtree is invalid
    } finally {
      stack.pop();
    }
  }

  private void processNode(SQLContributor node, ProcessingStack stack, DataLoader loader) throws InvalidSubtreeException {
    processNode(null, node, stack, loader);
  }

  /**
   * SQL and exception leaves have no pre/post split or compensation; their pop is in finally,
   * so the element is removed even when an exception escapes.
   */
  private void processNode(String jvmName, SQLContributor node, ProcessingStack stack, DataLoader loader)
      throws InvalidSubtreeException {
    PerformanceTreeStackElement stackElement = new PerformanceTreeStackElement(node);
    stack.push(stackElement);
    try {
      ListIterator procItr = treeProcessors.listIterator();
      while (procItr.hasNext()) {
        TreeProcessingUnit curProc = (TreeProcessingUnit) procItr.next();
        if (curProc instanceof HashingTreeProcessor) {
          ((HashingTreeProcessor) curProc).processSQL(jvmName, stack);
        } else {
          curProc.processSQL(stack);
        }
      }
    } finally {
      stack.pop();
    }
  }

  private void processNode(ExceptionObject node, ProcessingStack stack, DataLoader loader) throws InvalidSubtreeException {
    PerformanceTreeStackElement stackElement = new PerformanceTreeStackElement(node);
    stack.push(stackElement);
    try {
      ListIterator procItr = treeProcessors.listIterator();
      while (procItr.hasNext()) {
        TreeProcessingUnit curProc = (TreeProcessingUnit) procItr.next();
        curProc.processException(stack);
      }
    } finally {
      stack.pop();
    }
  }

  /**
   * Extends the processing chain with a tree processing unit.
   * 
   * @param proc
   */
  public void addTreeProcessor(TreeProcessingUnit proc) {
    treeProcessors.add(proc);
  }

  /**
   * Adds a global data processor to the chain of global data processing
   * units.
   * 
   * @param proc
   */
  public void addGlobalDataProcessor(GlobalDataProcessingUnit proc) {
    globalDataProcessors.add(proc);
  }
}
