/*
 * Contract for an input source that is configured through init, then driven either whole by run or
 * one batch at a time by doBatchStep, and linked to a topic manager to take part in
 * two-phase-commit and shutdown notifications.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.topic.ShutdownTopicInterface;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * <p>Description: Interface to read data from input source. Input type is defined by implementor</p>
 *
  */

public interface InputManager extends Configurable,
                                      TwoPhaseCommitTopicInterface,
                                      ShutdownTopicInterface

{
  public void init(Conf conf);
  public boolean isToRun();
  public void run() throws Exception;
  public boolean doBatchStep() throws Exception;
  public void subscribe(TopicMgr tm);
  public void setTopicManager(TopicMgr tm);
  public boolean hasMore();
}
