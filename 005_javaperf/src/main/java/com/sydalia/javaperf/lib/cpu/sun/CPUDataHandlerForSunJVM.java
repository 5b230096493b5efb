/*
 * Reports the JVM's CPU utilization percentage by delegating to the inherited
 * calculateCpuUtilizationPercentSun and logging each value at DEBUG, and describes the inherited
 * operating-system and Sun MX beans in toString; main polls one instance in a long loop.
 */
package com.sydalia.javaperf.lib.cpu.sun;

import com.sydalia.javaperf.lib.cpu.AbstractCPUDataHandler;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class CPUDataHandlerForSunJVM extends AbstractCPUDataHandler
{	
	private static final Trace trace = Trace.getInstance(CPUDataHandlerForSunJVM.class);
	
	public double getJVMCpuUtilizationPercent()
	{		
		double cpuUtilizationPercent =  calculateCpuUtilizationPercentSun();
		
		// The level check skips building the message string when DEBUG is off.
		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
		{
			trace.log(TraceLevel.DEBUG, this, "Calculated CPU Utilization percent:" + cpuUtilizationPercent); 
		}
		
		return cpuUtilizationPercent;
	}

	@Override
	public String toString()
	{
		// Starts with the runtime class name, so a subclass reports its own name, followed by each
		// bean's toString on its own line.
		StringBuilder result = new StringBuilder(getClass().getName());

		result.append("\nOperatingSystemMXBean:");
		result.append(this.getOsMxBean());
		
		result.append("\nSunSystemMXBean:");
		result.append(this.getSunMxBean());
		
		return result.toString();
	}

    /**
     * Prints the utilization measured by one handler since its previous sample on each iteration,
     * looping about a billion times.
     */
    public static void main(String[] args){

        int counter = 0;
        CPUDataHandlerForSunJVM handler= new CPUDataHandlerForSunJVM();

        while(counter < 1020033333) {

            System.out.println("Iteration "+counter+" CPU Usage is: " + handler.getJVMCpuUtilizationPercent());
            counter++;
        }
        System.out.println("Finished! :)");
    }
}
