/*
 * Builds an in-memory HSQLDB pool, frees a connection and then adds it back to the used list by
 * hand, so that it is both free and marked used. The next request must pass over it and hand out a
 * different connection.
 */
package com.sydalia.shared.connectionpool;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

class ConnectionPoolTest {

	@Test
	void aFreeConnectionStillInTheUsedListIsPassedOver() throws Exception {
		ConnectionPool pool = new ConnectionPool("cpt", "jdbc:hsqldb:mem:cpt", null, null, 0, 0, 0, 0, -1, -1, 0, null, null);
		Connection first = pool.getConnection(false, false, 0, 0, false);
		pool.freeConnection(first);
		pool.getUsedConnections().add((ConnectionTimestamp) first);
		Connection next = pool.getConnection(false, false, 0, 0, false);
		assertNotNull(next);
		assertNotSame(first, next);
		pool.release(false);
	}
}
