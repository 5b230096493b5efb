/*
 * Maps the tag at the start of stored text to the handler class that can decrypt it. The first
 * constructor call fills a static ClassesTable, shared by all instances, with the four handler
 * classes. Each is keyed by ENCRYPTION_PREFIX plus its two-character prefix, with the internal
 * handler as default. produceHandler then looks up the leading characters of the data.
 */
package com.sydalia.infra.encryption.handlers;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

public class FactoryEncryptionHandler
{
    public static final String ENCRYPTION_PREFIX = "_EncryptI3_";

    /**
     * Static and built once, so later constructors reuse the same table.
     */
    private static ClassesTable<EncryptionHandler> m_handlers = null;
    private static Class i3InternalHandlerClass, aesBuiltinHandlerClass;
    private static Class aesKeyHandlerClass, aesDefaultKeyHandlerClass;

    public FactoryEncryptionHandler()
    {
	if (m_handlers == null)
	    m_handlers = createHandlersTable();
    }

    private ClassesTable<EncryptionHandler> createHandlersTable()
    {
	ClassesTable<EncryptionHandler> table = new ClassesTable<EncryptionHandler>();

	Class defaultHandlerClass = i3InternalHandlerClass;
	if (defaultHandlerClass == null)
	{
	    // The component type of an empty array is the class object itself, the same as
	    // EncryptionHandlerI3Internal.class. The result is cached in the static field.
	    defaultHandlerClass = new EncryptionHandlerI3Internal[0].getClass().
		getComponentType();
	    i3InternalHandlerClass = defaultHandlerClass;
	}

	// make I3 built in method as default
	table.addDefaultHandler(defaultHandlerClass);

	// The field was set just above, so this branch finds it already filled and reuses the same
	// class.
	Class i3InternalPrefixClass = i3InternalHandlerClass;
	if (i3InternalPrefixClass == null)
	{
	    i3InternalPrefixClass = new EncryptionHandlerI3Internal[0].getClass().
		getComponentType();
	    i3InternalHandlerClass = i3InternalPrefixClass;
	}
	table.addClassHandler(FactoryEncryptionHandler.ENCRYPTION_PREFIX +
			      EncryptionHandlerI3Internal.PREFIX,
			      i3InternalPrefixClass);

	Class aesBuiltinClass = aesBuiltinHandlerClass;
	if (aesBuiltinClass == null)
	{
	    aesBuiltinClass = new EncryptionHandlerAesBuiltin[0].getClass().
		getComponentType();
	    aesBuiltinHandlerClass = aesBuiltinClass;
	}
	table.addClassHandler(FactoryEncryptionHandler.ENCRYPTION_PREFIX +
			      EncryptionHandlerAesBuiltin.PREFIX,
			      aesBuiltinClass);

	Class aesKeyClass = aesKeyHandlerClass;
	if (aesKeyClass == null)
	{
	    aesKeyClass = new EncryptionHandlerAesKey[0].getClass().
		getComponentType();
	    aesKeyHandlerClass = aesKeyClass;
	}
	table.addClassHandler(FactoryEncryptionHandler.ENCRYPTION_PREFIX +
			      EncryptionHandlerAesKey.PREFIX,
			      aesKeyClass);

	Class aesDefaultKeyClass = aesDefaultKeyHandlerClass;
	if (aesDefaultKeyClass == null)
	{
	    aesDefaultKeyClass = new EncryptionHandlerAesDefaultKey[0].getClass().
		getComponentType();
	    aesDefaultKeyHandlerClass = aesDefaultKeyClass;
	}
	table.addClassHandler(FactoryEncryptionHandler.ENCRYPTION_PREFIX +
			      EncryptionHandlerAesDefaultKey.PREFIX_DEFAULT,
			      aesDefaultKeyClass);

	return table;
    }

    public EncryptionHandler produceHandler(String data) throws PssInternalException
    {
	String prefix = "";
	// prefix is the encryption prefix followed by a two-character handler prefix
	int prefixLength = FactoryEncryptionHandler.ENCRYPTION_PREFIX.length() + 2;
	if (data.length() >= prefixLength)
	{
	    prefix = data.substring(0, prefixLength);
	}

	return m_handlers.getClassInstance(prefix, true);
    }
}
