/*
 * Declares the package that InterfaceConsumerWorkerNew handles. It carries headers for instance,
 * type, version and slice time. Its body can be read as a data element or as tables, or passed to
 * inject together with an InterfaceRowConvert.
 */
package com.sydalia.shared.util.thin;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A package of thin data in the new format: headers and a data element.
 */
public interface InterfaceThinPackageNew {
	public int getInstanceId() throws PssInternalException;

	public String getType();

	public InterfaceThinDataElement getData() throws PssInternalException;

	public String getInstanceName() throws PssInternalException;

	public String getInstanceServerName() throws PssInternalException;

	public String getTypeVersion() throws PssInternalException;

	public long getSliceTime() throws PssInternalException;

	public InterfaceThinTablesManager getDataAsTables() throws PssInternalException;

	public void inject(InterfaceRowConvert convert) throws PssInternalException;
}
