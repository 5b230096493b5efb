/*
 * Implements the database context with no effect: the session is always null, and begin, commit,
 * rollback and close do nothing, in any order.
 */
package com.sydalia.autodiscovery.topology.dao;

/**
 * AD DB Context stub.
 */
public class ADDBContextStub implements ADDBContext {

    @Override
    public Object getSession() {
        return null;
    }

    @Override
    public void beginTransaction() {
    }

    @Override
    public void commitTransaction() {
    }

    @Override
    public void rollbackTransaction() {
    }

    @Override
    public void close() {
    }

}
