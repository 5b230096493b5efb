/*
 * Fallback handler whose CPU utilization always reads 0%.
 */
package com.sydalia.javaperf.lib.cpu;

public class DefaultCPUDataHandler extends AbstractCPUDataHandler {

	public DefaultCPUDataHandler() {
		super();
	}

	@Override
	public double getJVMCpuUtilizationPercent() {
		return 0;
	}

}
