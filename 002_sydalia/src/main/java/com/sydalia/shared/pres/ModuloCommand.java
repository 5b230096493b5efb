package com.sydalia.shared.pres;

import com.sydalia.shared.util.string.EnhancedString;

/**
* Constructor for a function that calculates the remainder of a division operation.
* @param inputFirstExp - dividend
* @param inputSecondExp - divisor
*/

public class ModuloCommand {
    private String firstExp;
    private String secondExp = null;

    public ModuloCommand(String inputFirstExp, String inputSecondExp)
    {
        // Both operands are upper-cased, which also changes any string literals inside them.
        this.firstExp = EnhancedString.upper(inputFirstExp);
        this.secondExp = EnhancedString.upper(inputSecondExp);
    }
    /**
     * return the string representation of the expression as required by the requested DBMS.
     * @param DBMS - the requested DBMS.
     * @param version - the DBMS version.
     * @return SQL handle for the requested DBMS, or null if the DBMS is not supported.
     */
    
    public String getDbmsSpecificFunction(String DBMS, String version) {
        if(DBMS.equalsIgnoreCase("mssql") || DBMS.equalsIgnoreCase("asa")) {
            return firstExp+"%"+secondExp;
        }
        else if(DBMS.equalsIgnoreCase("oracle"))
        {
            return "MOD(" + firstExp + "," + secondExp +")";
        }
        else if(DBMS.equalsIgnoreCase("udb")) {
            return firstExp+"%"+secondExp;
        }
        else return null;
    }
}
