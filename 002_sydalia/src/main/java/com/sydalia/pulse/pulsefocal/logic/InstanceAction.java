package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.util.Util;

/**
 * Action that asks the infra server on the instance's machine to run a user program when an alert
 * fires.
 */
public class InstanceAction extends ProgramAction {
  /**
   * the node id that is associated with the instance
   */
  protected String m_nodeId;

  /**
   * the id of the indicator associated with the instance
   */
  protected String m_metricId;

  /**
   * a constructor that sets that instance properties
   * 
   * @param path used to store the path string
   * @param instanceName used to store the instance name string
   * @param MetricName used to store the Metric Name string
   * @param serverMachineName used to store the name of the server on whch the
   *        instance belongs
   * @param metricId used to store the id of the metric on which the alert was
   *        triggered
   * @param nodeId used to store the id of the instance they program should run
   *        on
   */
  public InstanceAction(String path, String instanceName, String MetricName,
      String serverMachineName, String metricId, String nodeId) {
    super(path, instanceName, MetricName, serverMachineName);
    m_metricId = metricId;
    m_nodeId = nodeId;
    // Fixed type for every InstanceAction.
    m_actionType = "PP_PROGRAM";
  }

  public String getNodeId() {
    return m_nodeId;
  }

  public void setNodeId(String nodeId) {
    m_nodeId = nodeId;
  }

  public String getMetricId() {
    return m_metricId;
  }

  public void setMetricId(String metricId) {
    m_metricId = metricId;
  }

  /**
   * activating the alert caused program to run
   */
  public void activate() {
    // a. Send run program request to InfraServer.
    String xmlResponse = "no response";
    // Stays "" if getProgramPath throws; the request is still sent with an empty program.
    String program = "";
    try {
      // skip when running programs is not allowed
      if (false == Util.allowRunPointPrograms) {
        FocalController.rLogger.log(4, "3570010", new Object[] {
            getInstanceName(), getProgramPath() });
        return;
      }
      program = getProgramPath();
    } catch (Exception e) {
      FocalController.rLogger.log(2, "3570011", e);
    }
    try {

      if (FocalController.rLogger.finerActive() ) {
        FocalController.rLogger
            .finer("3570012"+": Sending run program on instance-("
                    + getInstanceName() + ") on server-("
                    + getServerMachineName() + ") node id-(" + getNodeId()
                    + ") indicator id-(" + getMetricId() + "):" + program );
      }
      xmlResponse = Util.sendAndRecieveInfraServer(getServerMachineName(),
          program);
      // An empty response is treated as the program failing to run on the instance; it is logged
      // as a warning, not thrown.
      if (xmlResponse.equals("")) {
        FocalController.rLogger.warning("3580074",
            "Program action running on instance %s on server %s failed. Verify that %s program exists in <i3 home>\\products\\pulse\\userprograms folder and pulseprogram executable file exists in <i3 home>\\products\\pulse\\bin folder",
            new Object[] {getInstanceName(), getServerMachineName(),
            program});
      }
      if (FocalController.rLogger.finerActive()) {
        FocalController.rLogger
            .finer("3570013"+": response from instance-(" + getInstanceName()
                    + ") on server-(" + getServerMachineName() + ") node id-("
                    + getNodeId() + ") indicator id-(" + getMetricId() + "): "
                    + xmlResponse );
      }
    } catch (Exception excp) {
      // Errors are only logged, so a failed program never stops the worker running the rest of the
      // bulk.
      FocalController.rLogger.log(4, "3570015", new Object[] {
          getMetricName(), getInstanceName(), getServerMachineName() }, excp);
      FocalController.rLogger.log(2, "3570014", new Object[] {
          program, getServerMachineName(), program });
    }
  }
}
