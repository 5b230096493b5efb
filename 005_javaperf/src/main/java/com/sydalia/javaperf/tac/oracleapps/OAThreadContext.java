package com.sydalia.javaperf.tac.oracleapps;

/**
 * Per-thread record of an OA event and its nesting depth of HTTP calls.
 */
public class OAThreadContext
{
    private int httpStack = 0;
    private OAEvent event;

   /**
    * Creates a context for the given event.
    */
    public OAThreadContext(OAEvent t)
    {
        event = t;
    }

   /**
    * Pushes the httpStack stack up by one.
    */
    public void pushHttpStack()
    {
        // Called on entry to each nested HTTP call; the matching pop brings the count back to 0 at
        // the outermost exit.
        httpStack++;
    }

   /**
    * Pops the httpStack stack down by one.
    */
    public void popHttpStack()
    {
        httpStack--;
    }

   /**
    * Returns the size of the httpStack stack.
    */
    public int getHttpStackSize()
    {
        return httpStack;
    }

   /**
    * Returns true when the httpStack stack has 0 size.
    */
    public boolean httpStackIsEmpty()
    {
        // True only at exactly 0.
        boolean isEmpty = false;
        if (httpStack == 0)
        {
            isEmpty = true;
        }
        return isEmpty;
    }

   /**
    * Returns the current OA Event associated with this context.
    */
    public OAEvent getEvent()
    {
        return event;
    }
}
