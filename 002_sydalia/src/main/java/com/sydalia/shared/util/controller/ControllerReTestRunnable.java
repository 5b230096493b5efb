package com.sydalia.shared.util.controller;

import com.sydalia.shared.util.controller.verify.TaskParameters;

/**
 * ControllerReTestRunnable used to asynchronously call the re-test call.
 */
public class ControllerReTestRunnable implements Runnable
{
    private String m_taskName;
    private TaskParameters m_taskParameters;


    /**
     * the instances's constructor.
     * @param taskName
     */
    public ControllerReTestRunnable(String taskName, TaskParameters taskParameters)
    {
        m_taskName = taskName;
        m_taskParameters = taskParameters;
    }


    /**
     * runs a re-test on the contoller.
     */
    public void run()
    {
        // This goes through the singleton rather than the Controller that started the thread, so a
        // non-default instance's rule sets are not used.
        Controller.getInstance().reTest(m_taskName, m_taskParameters);
    }
}
