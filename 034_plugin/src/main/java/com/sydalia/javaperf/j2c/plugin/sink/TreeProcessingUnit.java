package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.InvalidInvocationException;
import com.sydalia.javaperf.j2c.plugin.loader.InvalidSubtreeException;

/**
 * This class represents one processing step in the data processing path.
 * Processing units are strung together and performance tree is fed into them.
 * <p/>
 * This unit is assured to recieve a full well-formed tree and aggregate it
 * without further validation.
 */
public interface TreeProcessingUnit {

  /**
   * Handles the processing of one node. The stack includes this node and all
   * the relevant parent nodes. The unit can alter the metadata of any of its
   * parents. It can access data of the parents that it placed, and change in
   * the parents anything else. called before handling tree children.
   * 
   * @param stack
   *          representing the stack of processed nodes
   */
  public void preProcessNode(ProcessingStack stack) throws InvalidInvocationException, InvalidSubtreeException;

  /**
   * Handles the processing of one node. The stack includes this node and all
   * the relevant parent nodes. The unit can alter the metadata of any of its
   * parents. It can access data of the parents that it placed, and change in
   * the parents anything else. called after handling tree children.
   * 
   * @param stack
   *          representing the stack of processed nodes
   */
  public void postProcessNode(ProcessingStack stack);

  /**
   * Handles the processing of one SQL node.
   * 
   * @param stack
   *          representing the stack of processed nodes
   */
  public void processSQL(ProcessingStack stack) throws InvalidSubtreeException;

  /**
   * Handles the processing of one exception node.
   * 
   * @param stack
   *          representing the stack of processed nodes
   */
  public void processException(ProcessingStack stack) throws InvalidSubtreeException;

  /**
   * If the node data must be compensated for some reason this method will be
   * called after any aggregation took place. This methos must work in a "scoped
   * fashion", processing unit should remember any action it did previosly and
   * cancel only those actions.
   * 
   * @param stack
   *          representing the stack of processed nodes
   */
  public void compensate(ProcessingStack stack);
}
