/*
 * List parameter whose values select which metric property kinds are requested: scheduling,
 * thresholds and actions. initParameters computes the three flags together on the first getter
 * call. 'all' turns all three on; otherwise each value is matched ignoring case, and unknown
 * values are ignored. That first call must happen on a thread where validate ran, because
 * getValues and getAllIndication check a per-thread validated flag.
 */
package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Iterator;
import java.util.List;

public class MetricPropertiesParameter extends AbstractListCliParameter {

    public static final  String NAME = "copy-from-instance-metric-properties";


	public MetricPropertiesParameter(String originalValue) throws PssInternalException{
		super(MetricPropertiesParameter.NAME, originalValue);
		
	}
	public String getValidatorName(){
		return MetricPropertiesParameter.NAME;
	}
	/**
	 * The three flags are filled together on first use; each ThreadLocal starts with the computed
	 * value, so every thread reads the same flags.
	 */
	public boolean isScheduling() throws PssInternalException {
		// The unlocked null check skips locking once the flags exist; initParameters re-checks
		// under the same monitor, so concurrent first callers compute them only once.
		if (m_isScheduling == null) {
			synchronized (this) {
				this.initParameters();
			}
		}
		// Every thread reads the value computed by initParameters.
		return m_isScheduling.get().booleanValue();
	}

	
	public boolean isThresholds() throws PssInternalException {
		if (m_isThresholds == null) {
			synchronized (this) {
				this.initParameters();
			}
		}
		return m_isThresholds.get().booleanValue();
	}
	
	public boolean isActions() throws PssInternalException {
		if (m_isActions == null) {
			synchronized (this) {
				this.initParameters();
			}
		}
		return m_isActions.get().booleanValue();
	}
	
	private synchronized void initParameters() throws PssInternalException {
		if ((m_isActions == null) || (m_isThresholds == null) || (m_isScheduling == null)) {
			boolean actions;
			boolean thresholds;
			boolean scheduling;
			if (this.getAllIndication().equals("1")) {
				actions = true;
				thresholds = true;
				scheduling = true;
			} else {
				actions = false;
				thresholds = false;
				scheduling = false;
				 List<String> metricProperties = this.getValues();
				for (Iterator<String> iterator = metricProperties.iterator(); iterator.hasNext();) {
					String metricProperty = iterator.next();
					// For example, values SCHEDULING and actions give scheduling and actions true
					// and thresholds false.
					if (metricProperty.equalsIgnoreCase("scheduling")) {
						scheduling = true;
					}else if (metricProperty.equalsIgnoreCase("thresholds")) {
						thresholds = true;
					}else if (metricProperty.equalsIgnoreCase("actions")) {
						actions = true;
					}

				}
		}
			m_isActions = holderOf(actions);
			m_isThresholds = holderOf(thresholds);
			m_isScheduling = holderOf(scheduling);
	}

	}

	/**
	 * The anonymous subclass captures the value, so each thread's first get returns it; this class
	 * never calls set on these holders.
	 */
	private static ThreadLocal<Boolean> holderOf(final boolean value) {
		return new ThreadLocal<Boolean>() {
			protected Boolean initialValue() {
				return Boolean.valueOf(value);
			}
		};
	}

	private ThreadLocal<Boolean> m_isScheduling = null;
	private ThreadLocal<Boolean> m_isThresholds = null;
	private ThreadLocal<Boolean> m_isActions = null;


}
