package com.sydalia.shared.util.thin;

/**
 * Consumes the packages of one thin data type in the old format.
 */
public interface InterfaceConsumerWorkerOld {
	public void handle(InterfaceThinPackageOld data) throws Exception;
}
