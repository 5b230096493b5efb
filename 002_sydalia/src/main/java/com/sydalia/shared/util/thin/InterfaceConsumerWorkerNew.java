package com.sydalia.shared.util.thin;

/**
 * Consumes the packages of one thin data type in the new format.
 */
public interface InterfaceConsumerWorkerNew {
	public void handle(InterfaceThinPackageNew data) throws Exception;
}
