package com.sydalia.insight.shared.stc.dispatcherSummary;

import com.sydalia.insight.shared.stc.SmartlinkCollectors;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Utility for updating Smartlink Collector parameters.
 * {@link #update()} method reads from focal point registry and calls on {@link RegistryValue#setValue(String)}.<br/>
 * Register a {@link RegistryValue} by calling {@link #add(RegistryValue)}.
 * Values in registry are updated from time to time.<br/>
 * 
 *
 */
public class Updater {
	private static final long SLEEP_TIME = 15 * 60 * 1000; // 15 min
	
	/**
	 * Iterating a synchronized list requires holding its lock, which update() does.
	 */
	private static final List VALUES = Collections.synchronizedList(new ArrayList());

	static {
		// update periodically
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						// Sleeps before the first pass, so registering classes call update()
						// themselves to get values at load. An interrupt is only printed and the
						// loop goes on.
						Thread.sleep(SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					SmartlinkCollectors.getLogger().logFine("Updating all Smartlink Collector data from registry.");
					
					Updater.update();
				}
			}
		}, "IS-SL-collector-registry-update-thread");
		
		// Daemon so this endless loop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}
	
	private Updater() {
		throw new AssertionError();
	}
	
	/**
	 * Register a value in the {@link Updater}.
	 * @param aRegistryValue a value. 
	 */
	public static void add(RegistryValue aRegistryValue) {
		VALUES.add(aRegistryValue);
	}
	
	/**
	 * Update the registered values.
	 */
	public static void update() {
		try {
			Element registry = QuickRegistry.getTree("registry/products/insight/focalpoint/stc");
			
			synchronized (VALUES) {
				// Re-sorted on each pass so values added since the last pass are ordered by
				// priority.
				Collections.sort(VALUES);
				
				for (Iterator iterator = VALUES.iterator(); iterator.hasNext();) {
					RegistryValue value = (RegistryValue) iterator.next();
					
					String name = value.getName();
					String registryText = registry.getChildText(name);

					// A missing key leaves the current value in place.
					if (registryText != null) {
						// Runs on the calling thread while the VALUES lock is held; for periodic
						// passes that is the update thread.
						value.setValue(registryText);
					} else {
						SmartlinkCollectors.getLogger().logWarning(
								"3010038", "Cannot find parameter in i3 registry", new String[] { name });
					}
				}
			}
		} catch (PssInternalException e) {
			// A failed registry read leaves every value unchanged.
			SmartlinkCollectors.getLogger().logWarning(
				"3010506", "Failed after reading from registry. Set default value.", null, e);
		}
	}
}
