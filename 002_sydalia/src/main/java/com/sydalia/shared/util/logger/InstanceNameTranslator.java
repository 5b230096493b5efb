package com.sydalia.shared.util.logger;

/**
 * Gives a logger the server and instance names of an instance id, for records that name an
 * instance by id.
 */
public interface InstanceNameTranslator {

	String getServerNameByInstanceID(int instanceId);

	String getInstanceNameByID(int instanceId);
}
