/*
 * Checks that assign keeps the captured argument text, a URL path with its query string passed as
 * both the third and fourth argument, and returns it unchanged from getCapturedArgumentString.
 */
package com.sydalia.javaperf.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LoggerPassedDataTest {

	@Test
	void anEventsAssignKeepsItsCapturedArgumentText() {
		LoggerPassedData data = new LoggerPassedData();
		data.assign(1, "HTTP", "/shop/cart.jsp?id=7", "/shop/cart.jsp?id=7", "Cart", "doGet", 0, null, null, 5L);
		assertEquals("/shop/cart.jsp?id=7", data.getCapturedArgumentString());
	}
}
