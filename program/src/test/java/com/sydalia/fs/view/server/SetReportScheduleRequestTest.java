package com.sydalia.fs.view.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SetReportScheduleRequestTest
{
    /** The main parses its sample start time, moves it by the local zone's offset and prints its parts, the end year 30 years on. */
    @Test
    void mainPrintsTheSampleStartTimeInParts() throws Exception
    {
        // The standard output is swapped for a buffer so that what main prints can be matched, and
        // it is put back in finally so a failing main leaves later tests printing normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SetReportScheduleRequest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = new String(printed.toByteArray(), StandardCharsets.UTF_8);
        // (?s) lets .* cross the line breaks; the month may read 5 or 6 because the local zone's
        // offset can move the start time into the next month.
        assertTrue(text.matches("(?s)ts: 2004-0[56]-\\d+ .*year: 2004\\Rmonth: [56]\\Rday: \\d+\\Rhour: \\d+\\Rminutes: \\d+\\Rseconds: 0\\RendYear: 2034\\R"), text);
    }
}
