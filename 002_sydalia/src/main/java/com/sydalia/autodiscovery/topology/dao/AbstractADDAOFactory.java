package com.sydalia.autodiscovery.topology.dao;

/**
 * Hands out the topology DAOs. The product ships no topology store, so the instance is the stub
 * factory, whose DAOs keep nothing.
 */
public abstract class AbstractADDAOFactory
{
	/**
	 * Built when the class loads, so getInstance needs no lock. Every caller shares this one stub
	 * factory.
	 */
	private static final AbstractADDAOFactory m_instance = new ADDAOFactoryStub();

	public static AbstractADDAOFactory getInstance()
	{
		return m_instance;
	}

	public abstract ADDBContext createContext();

	public abstract ConnectionDAO getConnectionDAO();

	public abstract SharedDAO getSharedDAO();

	public abstract ADSocketDAO getADSocketDAO();
}
