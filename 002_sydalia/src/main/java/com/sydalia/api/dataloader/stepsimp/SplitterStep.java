package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.Step;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;
import java.util.List;

/**
 * Calls a set of steps that fall into a branch.<br>
 * <div align="center"><b>STEP FIELDS</b></div><br>
 * <table border="1" width="100%" cellspacing="0" cellpadding="3">
 * <tr><td colspan="3"><center><b>INPUT FIELDS</b></center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td colspan="3"><center><b>CONFIGURABLE PARAMETERS</b></center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td>steps</td><td>Vector of steps</td><td>A set of steps that fing in a
 * branch.</td></tr>
 * </table><br>
 */
public class SplitterStep extends AbstractStep
{
  /**
   * The steps that should be performed.
   */
  protected Step[] steps = null;


  /**
   * Initialization of the step. Configuration is done here.<br>
   * For more information, refer to the description of the class.
   *
   * @param conf The configuration of the step.
   */
  public void init(Conf conf)
  {
    super.init(conf);
    // Sub-steps are created in configuration order and run in that same order.
    List<Conf> stepList  = conf.getConf("steps").getConfsList("step");
    int        size      = stepList.size();

    steps = new Step[size];

    for (int i = 0; i < size; i++)
    {
      steps[i] = (Step) InstanceFactory.newInstance(stepList.get(i));
    }
  }


  /**
   * Performs the step.<br>
   * For more information, refer to the description of the class.
   *
   * @param record The input record.
   *
   * @param recordList The list of records that were initially empty and this
   * method will add records to this list.
   *
   * @return The step's status.
   */
  public StepStatus doStep(Record record, Collection<Record> recordList)
    throws StepException
  {
    // One lock is added per branch step, so a JoinStep downstream forwards the record only after
    // every branch has released its lock.
    record.addLocks(steps.length);

    StepStatus status = StepStatus.OK;

    // The loop stops at the first status that is not OK and returns that status. Later branches
    // are then not run.
    for (int i = 0; (i < steps.length && status.isOK()); i++)
    {
      status = steps[i].doStep(record, recordList);
    }

    return status;
  }
    
    public void subscribe(TopicMgr topicManager)
    {
        super.subscribe(topicManager);
        // Each sub-step subscribes as well, since they are built here rather than by the pipeline.
        for(int i=0;i<steps.length;i++)
        {
            steps[i].subscribe(topicManager);
        }
    }
}
