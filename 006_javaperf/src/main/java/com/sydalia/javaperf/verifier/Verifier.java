package com.sydalia.javaperf.verifier;

import org.w3c.dom.Node;

/**
 * VerifierFactory creates implementations reflectively, so each needs a public no-argument
 * constructor.
 */
public interface Verifier {

    /**
     * This is an optional method so the class may do nothing.
     *
     * @param verifierNode Node
     * @throws VerifierException if the verifier cannot be configured
     */
    public void configure(Node verifierNode, VerifierContext vCntx) throws VerifierException;

    public String getID();
    public void setID(String id);
    public VerifierType getType();
    public void setType(String type);

    /**
     * This method is responsible for running the actual verification.
     *
     * @throws VerifierException if the verification cannot be run
     */
    public boolean verify() throws VerifierException;

}
