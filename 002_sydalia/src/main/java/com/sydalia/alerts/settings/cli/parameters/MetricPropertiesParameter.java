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
	 * The three flags are filled together on first use; each value is stored in a ThreadLocal, so
	 * only the thread that filled them can read it.
	 */
	public boolean isScheduling() throws PssInternalException {
		if (m_isScheduling == null) {
			synchronized (this) {
				this.initParameters();
			}
		}
		// On a thread other than the one that ran initParameters, get returns null and unboxing
		// throws.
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
		// Runs again only if any holder is null, so the holders are created at most once in normal
		// use.
		if ((m_isActions == null) || (m_isThresholds == null) || (m_isScheduling == null)) {
			m_isActions = new ThreadLocal<Boolean>();
			m_isThresholds = new ThreadLocal<Boolean>();
			m_isScheduling = new ThreadLocal<Boolean>();
			// 'all' turns on scheduling, thresholds and actions together.
			if (this.getAllIndication().equals("1")) {
				m_isActions.set( Boolean.valueOf(true));
				m_isThresholds.set( Boolean.valueOf(true));
				m_isScheduling.set( Boolean.valueOf(true));
			} else {
				m_isActions.set( Boolean.valueOf(false));
				m_isThresholds.set( Boolean.valueOf(false));
				m_isScheduling.set( Boolean.valueOf(false));
				 // getValues throws unless validate already ran on this thread.
				 List<String> metricProperties = this.getValues();
				for (Iterator<String> iterator = metricProperties.iterator(); iterator.hasNext();) {
					String metricProperty = iterator.next();
					// Matches ignore case; unknown entries are skipped, and duplicates have no
					// extra effect.
					if (metricProperty.equalsIgnoreCase("scheduling")) {
						m_isScheduling.set( Boolean.valueOf(true));
					}else if (metricProperty.equalsIgnoreCase("thresholds")) {
						m_isThresholds.set( Boolean.valueOf(true));
					}else if (metricProperty.equalsIgnoreCase("actions")) {
						m_isActions.set( Boolean.valueOf(true));
					}

				}
		}
	}

	}

	private ThreadLocal<Boolean> m_isScheduling = null;
	private ThreadLocal<Boolean> m_isThresholds = null;
	private ThreadLocal<Boolean> m_isActions = null;


}
