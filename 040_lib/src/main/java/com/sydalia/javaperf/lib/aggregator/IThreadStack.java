package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.log.LoggerPassedData;

import java.util.Stack;

/**
 * This is the interface of the objects representing the stack of methods
 */
public interface IThreadStack {

  /**
   * When we get the "enter" invocation of caught item, there is a push to stack in order to remember what are we
   * measuring when we get its "exit" invocation
   * @param data The data passed by the logger
   * @param globalData The enclosing global data
   */
  public void  processPush(LoggerPassedData data, GlobalData globalData);

  /**
   * We get the stack clean back when we encounter "exit" of a node
   * @param data The data passed by the logger
   */
  public long  processPop(LoggerPassedData data);

  /**
   * A val that indicates if we should invalidate the current branch of activity because of dirty data.
   */
  public boolean  isDirty ();

  /**
   * A val that indicates if there was at least one method with bad CPU calculations in it's execution life cycle.
   * Occurs when exiting marker get more cpu than entering marker for a node at the stack.
   */
  public boolean  isBadCPU ();


  /**
   * Sets the flag reported by isBadCPU.
   */
  public void  setBadCPU (boolean badCPU);
  /**
   * This method should be called when the object is no longer needed
   */
  public void  clear ();

  /**
   * Clears the stack contents. clear() is the one to call when the whole object is discarded.
   */
  public void  clearThreadStack ();

  /**
   * Once you have disregarded the performance tree node - it is best to give it for collection
   */
  public void  keepFreePerformanceTreeNode (PerformanceTreeNode node);

  /**
   * The thread that created this {@link IThreadStack}
   */
  public Thread  getThread ();

  /**
   * The {@link Thread#getName()}
   */
  public String  getName ();

  /**
   * The current size of the {@link IThreadStack}
   */
  public int  size ();

  /**
   * Pop the top element from the stack
   */
  public void  pop ();

  /**
   * The internal {@link Stack}
   */
  public Stack  getStack ();

  /**
   * The {@link ThreadStackElement} that started the smartlink
   */
  public ThreadStackElement  getSmartlinkExitPoint ();

  /**
   * Sets the element returned by getSmartlinkExitPoint.
   */
  public void  setSmartlinkExitPoint (ThreadStackElement smartlinkExitPoint);

  /**
   * The maximum stack depth for this thread
   */
  public int  getMaxDepth ();

  /**
   * Getting the top element of the stack
   */
  public ThreadStackElement  peek ();

  /**
   * Registers an exception that has occurred during processing in a transaction that is at the level of
   * this current frame stack
   */
  public long  registerException (LoggerPassedData data, GlobalData globalData);

  /**
   * This val is the color of the transaction this thread stack handles
   */
  public String  getOutgoingColor ();

  /**
   * The color of the current transaction
   */
  public String  getTransactionColor ();

  /**
   * Is this stack currently in an exit point of a smartlink logical transaction
   */
  public boolean  isInsideExitPoint ();

  /**
   * The type of the transaction
   */
  public String  getEntryPointType ();

  /**
   * The name of the transaction
   */
  public String  getEntryPointName ();

  /**
   * Returns the element at the given offset in the internal stack.
   */
  public ThreadStackElement  get (int offset);

  public ThreadStackElement  topLevelElement ();

  /**
   * Check whether this {@link IThreadStack} has a client request to external backend
   */
  public boolean  isEncounteredServiceRequest ();

  /**
   * Sets the flag reported by isEncounteredServiceRequest.
   */
  public void  setEncounteredServiceRequest (boolean encounteredServiceRequest);

  public ThreadStackElement  getThreadStackElement ();

  public PerformanceTreeNode  getPerformanceTreeNode (Event event, InvocationIdentifier name, int level, Object userData);

}
