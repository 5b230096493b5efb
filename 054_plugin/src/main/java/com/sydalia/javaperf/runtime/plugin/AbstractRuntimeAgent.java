/*
 * Abstract RuntimeAgent base for this package, whose constructor only forwards the client type.
 */
package com.sydalia.javaperf.runtime.plugin;

import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.RuntimeAgent;

public abstract class AbstractRuntimeAgent extends RuntimeAgent {

    protected AbstractRuntimeAgent(
        ClientType clientType
    ){
        super(clientType);
    }

}
