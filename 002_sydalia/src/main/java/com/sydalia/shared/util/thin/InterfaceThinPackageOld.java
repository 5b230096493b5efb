/*
 * Declares the package that InterfaceConsumerWorkerOld handles. It carries the sender's ip, a
 * header as Parameters, and getters for the instance, type, version, slice size and slice time.
 * Its body comes as bytes or as a string, and unlike the new format it has no tables view.
 */
package com.sydalia.shared.util.thin;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A package of thin data in the old format: headers and a raw body.
 */
public interface InterfaceThinPackageOld {
	public String getIp();

	public byte[] getData() throws PssInternalException;

	public String getDataAsString() throws PssInternalException;

	public Parameters getHeader();

	public int getInstanceId() throws PssInternalException;

	public String getType() throws PssInternalException;

	public String getTypeVersion() throws PssInternalException;

	public int getSliceSize() throws PssInternalException;

	public long getSliceTime() throws PssInternalException;

	public String getInstanceName() throws PssInternalException;

	public String getInstanceServerName() throws PssInternalException;
}
