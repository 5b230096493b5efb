/*
 * Contract for a CPU handler: MBean setup and JVM-wide CPU percentage.
 */
package com.sydalia.javaperf.lib.cpu;

public interface CPUDataHandlerInterface
{
	public double getJVMCpuUtilizationPercent();
	
	public void initializeMBeans();
}
