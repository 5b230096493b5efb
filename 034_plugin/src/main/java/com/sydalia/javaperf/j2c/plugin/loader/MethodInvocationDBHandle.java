/*
 * Extends the invocation handle inherited from AbstractInvocationDBHandle with one extra
 * method-context row in the DataLoader, created under the same hash. Each overridden setter first
 * passes the value to the parent, then copies it into a fixed column of the context row.
 * clearFromDB removes the parent's rows before the context row.
 */
package com.sydalia.javaperf.j2c.plugin.loader;

import com.sydalia.javaperf.j2c.plugin.loader.model.DBRow;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.MethodContextTable;

public class MethodInvocationDBHandle extends AbstractInvocationDBHandle
{
	private DBRow methodContextRow;

	static {
		MethodContextTable.defineTable();
	}

	public MethodInvocationDBHandle(final DataLoader dataLoader) {
		this(dataLoader, null);
	}

	public MethodInvocationDBHandle(final DataLoader dataLoader, final String hash) {
		super(dataLoader, hash);
		// Created after the parent constructor has run, using the same hash key.
		this.methodContextRow = this.loader.createTableRow("PW_JEMC_METHOD_CONTEXT", hash);
	}

	@Override
	public void clearFromDB() {
		super.clearFromDB();
		this.loader.removeTableRow("PW_JEMC_METHOD_CONTEXT", this.methodContextRow);
	}

	@Override
	public void setType(final String value) {
		super.setType(value);
		// Context row columns: 0 context hash, 1 name hash, 2 caller context hash, 3 caller name
		// hash, 4 root context hash, 5 root name hash, 6 invocation path, 7 type.
		this.methodContextRow.setValue(7, value);
	}

	@Override
	public void setNameHash(final String value) {
		super.setNameHash(value);
		this.methodContextRow.setValue(1, value);
	}

	@Override
	public void setContextHash(final String value) {
		super.setContextHash(value);
		this.methodContextRow.setValue(0, value);
	}

	@Override
	public void setInvocationPath(final String value) throws InvalidSubtreeException {
		// If the parent throws InvalidSubtreeException, column 6 is left unwritten.
		super.setInvocationPath(value);
		this.methodContextRow.setValue(6, value);
	}

	@Override
	public void setCallerNameHash(final String value) {
		super.setCallerNameHash(value);
		this.methodContextRow.setValue(3, value);
	}

	@Override
	public void setCallerContextHash(final String value) {
		super.setCallerContextHash(value);
		this.methodContextRow.setValue(2, value);
	}

	@Override
	public void setRootNameHash(final String value) {
		super.setRootNameHash(value);
		this.methodContextRow.setValue(5, value);
	}

	@Override
	public void setRootContextHash(final String value) {
		super.setRootContextHash(value);
		this.methodContextRow.setValue(4, value);
	}
}
