package com.sydalia.api.dataloader.topic;

import java.util.Iterator;
import java.util.Vector;

/**
 * Represents a collection of topic exception - this error is used by the twophase commit
 * protocol to isolate additional errors that can occur after a rollback action.
 */
public class ExcListTopicException extends TopicException
{
    Vector<TopicException> exceptionsCol;

    public ExcListTopicException()
    {
        this.exceptionsCol = new Vector<TopicException>();
    }

    public ExcListTopicException( String msg )
    {
        super( msg );
        this.exceptionsCol = new Vector<TopicException>();
    }

    /**
     * Nothing is filtered, so the same exception can be added more than once.
     */
    public void addException( TopicException te )
    {
        exceptionsCol.add( te );
    }

    /**
     * Joins the message of every collected exception, each followed by a newline; the message
     * passed to the constructor is not included, and with no collected exceptions the result is an
     * empty string.
     */
    public String getMessage()
    {
        String errorMsg = "";

        Iterator<TopicException> exceptionIter = exceptionsCol.iterator();
        while( exceptionIter.hasNext() )
        {
            errorMsg = errorMsg + exceptionIter.next().getMessage() + '\n';
        }

        return errorMsg;
    }
}
