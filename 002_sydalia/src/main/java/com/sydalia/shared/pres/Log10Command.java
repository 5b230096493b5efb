package com.sydalia.shared.pres;

/**
 * Constructor for the common log function (base 10).
 * As in Oracle there is only function for log with dynamic base (the user needs to provide the base himself!),
 * we convert any function of log10 with a constant argument to this type of call, where the first arguments is
 * the constant number 10.
 * 
 */
public class Log10Command {
    
    private String exp;
    
    public Log10Command(String inputExp){
        exp = inputExp;
    }
    
    public String getDbmsSpecificFunction(String DBMS, String version){
        if(DBMS.equalsIgnoreCase("oracle")){
            // Oracle has no LOG10, so the base 10 is passed as the first argument of LOG.
            return "LOG(10, " + exp + ")";
        }else{
            return "LOG10(" + exp + ")";
        }
    }
}
