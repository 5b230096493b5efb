/*
 * Performs one pass, when the registry enables it, that looks for scheduler tasks running well
 * past their timeout and runs the product's restart script. doWork reads the switch and a default
 * timeout, walks the scheduler's task list comparing each task's running duration with its
 * timeout, and then sleeps 30 minutes.
 */
package com.sydalia.pw.manager;

import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.pw.scheduler.Scheduler;
import com.sydalia.pw.scheduler.SchedulerTask;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.HashMap;
import java.util.Iterator;

public class CheckThreads implements java.lang.Runnable
{
	private static Logger m_logger = LogService.loadLogger("com.sydalia.pw.manager", null, "PW", "FP", null, null, false, null);

	public CheckThreads()
	{
	}

	public void run()
	{
		try
		{
			doWork();
		}
		catch (Exception e)
		{
			// Any exception from the pass, including a registry read failure, is logged as a
			// warning and not rethrown.
			m_logger.log(Level.WARNING, "Failed to check threads", e);
		}
	}

	private void doWork() throws PssInternalException
	{
		String registryPath = "/registry/products/pw/manager/parameters/";
		String backupPath = "infra/backup/pw_check_threads_";

		boolean restartEnabled = QuickRegistry.getValueBooleanWithDefault(backupPath + "enabled", registryPath + "restart-enabled", false);
		if(!restartEnabled)
			return;

		// The default is 43,200,000 ms, or 12 hours, and replaces the timeout of any task whose
		// own timeout is -1.
		int defaultTimeout = QuickRegistry.getValueIntWithDefault(backupPath + "timeout", registryPath + "timeout", 1000 * 60 * 60 * 12);


		Scheduler sc = Scheduler.getInstance();
		HashMap<Integer, SchedulerTask> processes = sc.getTaskList();
		Iterator<SchedulerTask> it = processes.values().iterator();
		while(it.hasNext())
		{
			ReusableTask rt = (ReusableTask)it.next();
			long timeRunning = rt.getRunningDuration();
			//in case the task timeout = -1, we will want to override this with the defaultt timeout
			long timeout = rt.getTimeout();
			if(timeout == -1)
				timeout = defaultTimeout;
			// With the 12-hour default a task is acted on once it has run 13 hours; the restart
			// script is run for each task past this limit.
			if(timeRunning >= timeout + 1000 * 60 * 60 ) //the extra hour is to make sure that we always get the in process timeout msg before we restart.
			{
				m_logger.log(Level.SEVERE, "2000343", null, new Object[] {rt.getAlarmId()});
				restartPW();
			}
		}
		EnhancedTime.sleep(1000 * 60 * 30);
	}

	private void restartPW() throws PssInternalException
	{
		LocalOsDetails os = new LocalOsDetails();
		// The command is ./products/pw/bin/pspw_restart_pw plus the platform's script extension,
		// resolved against the process's working directory.
		String commandLine =
			"." + os.getPathSeparator()
				+ "products" + os.getPathSeparator()
				+ "pw" + os.getPathSeparator()
				+ "bin" + os.getPathSeparator()
				+ "pspw_restart_pw" + os.getScriptExtension();

		Command command = new CommandDynamicBufferStdHandles(commandLine);
		command.run();
		command.getAllResult();
	}



}
