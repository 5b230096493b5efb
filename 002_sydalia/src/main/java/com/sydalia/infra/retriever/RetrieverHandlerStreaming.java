/*
 * Registers one request type, "retrieve", handled by RequestRetrieve, for a Handler that reports
 * itself as streaming; it is published under the service id "in-infra-retriever-streaming".
 */
package com.sydalia.infra.retriever;

import com.sydalia.infra.retriever.requests.RequestRetrieve;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class RetrieverHandlerStreaming extends Handler
{
    public static final String SERVICE_ID = "in-infra-retriever-streaming";
    
    public RetrieverHandlerStreaming() throws PssInternalException
    {
    }

    public boolean isStreamingMode()
    {
        return true;
    }

    protected void fillRequestsTable() throws PssInternalException
    {
        addRequestType("retrieve", RequestRetrieve.class);
    }

}
