/*
 * Checks that PWConverter.encrypt turns a password into a fixed, star-separated text that decrypt
 * turns back. It also checks that decrypt returns text it cannot read unchanged.
 */
package com.sydalia.javaperf.metrics.plugin.management.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** The password converter that the PWConverter command and the connectors' settings use. */
class PWConverterTest {

    @Test
    void encryptedPasswordDecryptsBack() {
        String encrypted = PWConverter.encrypt("Pa55w0rd");
        assertNotEquals("Pa55w0rd", encrypted);
        // Pins the exact output, so any change to the encoding fails here.
        assertEquals("-72*-119*-35*-35*-97*-40*-102*-116", encrypted);
        assertEquals("Pa55w0rd", PWConverter.decrypt(encrypted));
    }

    @Test
    void textThatIsNotEncryptedIsReturnedUnchanged() {
        // Uses star separators, but the parts are not numbers, so the text comes back as given.
        assertEquals("not*bytes", PWConverter.decrypt("not*bytes"));
    }
}
