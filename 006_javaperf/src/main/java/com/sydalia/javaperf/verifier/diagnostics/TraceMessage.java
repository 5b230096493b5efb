/*
 * Tags a Message with the TRACE prefix, so the inherited dump() prints "[TRACE] ", the custom
 * message, then one line per non-null parameter; main is a console check of that output and of the
 * typed parameter getters.
 */
package com.sydalia.javaperf.verifier.diagnostics;

/**
 * TraceMessage extends Message, providing specific support for trace or info
 * messages in the second processing phase.
 * 
 * @see Message
 */

public class TraceMessage extends Message
{

    /**
     * TraceMessage is constructed with a customMessage.
     * 
     */

    public TraceMessage(String customMessage)
    {
        super(customMessage);
        // Set after super() so Message.dump() prints "TRACE" rather than its "MESSAGE" fallback.
        messagePrefix = "TRACE";
    }

    /*
     * test
     */
    public static void main(String[] args)
    {
        TraceMessage msg = null;

        try
        {
            msg = new TraceMessage("This is the custom message string");
            msg.put("Key1", "String Value");
            msg.put("Key2", new Integer(1));

            // Parameters print in HashMap key order, so Key1 and Key2 may appear in either order.
            System.out.println(msg.dump());

            System.out.println("Key1 should be a String: " + msg.getStringParameter("Key1"));
            System.out.println("Key2 should be an int: " + msg.getIntParameter("Key2"));

            try
            {
                System.out
                    .println("We should see an Exception generated when trying to " + " getStringParameter() on an int value");
                // Throws because Key2 holds an Integer; the exception text ends with that value,
                // 1.
                msg.getStringParameter("Key2");
            }
            catch (Exception e)
            {
                System.out.println("Exception expected: " + e.getMessage());
                e.printStackTrace();
            }

            try
            {
                System.out
                    .println("We should see an Exception generated when trying " + "to  getIntParameter() on a String value");
                msg.getIntParameter("Key1");
            }
            catch (Exception e)
            {
                System.out.println("Exception expected: " + e.getMessage());
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
}
