/*
 * Supplies the DAO factory with do-nothing implementations: each call builds a new stub context or
 * DAO, so no instance is shared between calls and nothing is read or written.
 */
package com.sydalia.autodiscovery.topology.dao;

/**
 * AD DAO Factory Stub.
 */
public class ADDAOFactoryStub extends AbstractADDAOFactory {

    @Override
    public ADDBContext createContext() {
        return new ADDBContextStub();
    }

    @Override
    public ConnectionDAO getConnectionDAO() {
        return new ConnectionDAOStub();
    }

    @Override
    public SharedDAO getSharedDAO() {
        return new SharedDAOStub();
    }

    @Override
    public ADSocketDAO getADSocketDAO() {
        return new ADSocketDAOStub();
    }
}
