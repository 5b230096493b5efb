package com.sydalia.javaperf.j2c.rmi;

/**
 * Wraps the xml output of a collector command in a result element, and reads such a result back.
 */
public interface XMLResultWrapper {
    /**
     * The content, type and description read back from a result element.
     */
    public interface Result {
        public String getXml();
        public String getResultType();
        public String getResultDescription();
    }

    /**
     * Puts result inside a result element, with desc as its description.
     */
    public String wrap(String result, String desc) throws Exception;

    public Result unwrap() throws Exception;
}
