package com.sydalia.javaperf.instrument;

/**
 * Changes made through the setters take effect only when commit is called.
 */
public interface FieldInstrumenterContext {
	int getFieldIndex();

	String getClassName();

	String getFieldName();

	String getSignature();

	void setAccessFlag(int accessFlag);

	int getAccessFlag();

	boolean isStatic();

	// Commit any changes made to the field.
	void commit();
}
