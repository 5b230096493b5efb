package com.sydalia.shared.util.logger;

/**
 * The log context of a thread group: the product, installation, instance and technology that
 * its threads log for, and the name of their log file.
 */
public interface LogInterface {

	String getProductCode();

	String getInstallationCode();

	String getInstanceName();

	String getTechnologyCode();

	String getHandlerFileName();
}
