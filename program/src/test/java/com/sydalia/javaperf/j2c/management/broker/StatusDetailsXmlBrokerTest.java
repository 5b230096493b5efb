/*
 * Turns a status detail into XML and back with StatusDetailsXmlBroker and checks that each field
 * survives, including a description with quotes, an ampersand and angle brackets.
 */
package com.sydalia.javaperf.j2c.management.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sydalia.javaperf.j2c.management.StatusDetail;
import com.sydalia.javaperf.j2c.management.impl.StatusDetailImpl;
import com.sydalia.javaperf.j2c.plugin.StatusColor;
import org.junit.jupiter.api.Test;

class StatusDetailsXmlBrokerTest {

    @Test
    void statusDetailSurvivesTheXmlRoundTrip() throws Exception {
        StatusDetailImpl detail = new StatusDetailImpl();
        detail.setId("host:2000");
        detail.setCode("1012");
        detail.setDescription("J2C connected to 2 Archive Agents(s)");
        detail.setTime("1700000000000");
        detail.setSeverity(StatusColor.YELLOW);

        StatusDetail back = StatusDetailsXmlBroker.createObject(StatusDetailsXmlBroker.getXml(detail));

        assertEquals("host:2000", back.getId());
        assertEquals("1012", back.getCode());
        assertEquals("J2C connected to 2 Archive Agents(s)", back.getDescription());
        assertEquals("1700000000000", back.getTime());
        // assertSame requires the severity to come back as the same StatusColor constant, not an
        // equal copy.
        assertSame(StatusColor.YELLOW, back.getSeverity());

        // a description with XML's special characters comes back as it was
        detail.setDescription("Agent \"a&b\" <down>");
        assertEquals("Agent \"a&b\" <down>", StatusDetailsXmlBroker.createObject(StatusDetailsXmlBroker.getXml(detail)).getDescription());
    }
}
