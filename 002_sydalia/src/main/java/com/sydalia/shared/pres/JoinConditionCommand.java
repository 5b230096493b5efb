package com.sydalia.shared.pres;

import com.sydalia.shared.dbms.utils.MultiLevelVersion;

/**
* Constructor for a function that keeps a given join condition only for Oracle versions 8 to 8.9;
* for any other DBMS or version the condition is replaced by "1=1".
* @param inputFirstExp - join condition
*/

public class JoinConditionCommand {
    
    private String m_firstExp;
    
    public JoinConditionCommand(String inputFirstExp)
    {
        this.m_firstExp = inputFirstExp;
    }
    /**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
    public String getDbmsSpecificFunction(String DBMS, String version) throws PresException
    {
        if (DBMS.equalsIgnoreCase("oracle")) {
            try {
                final MultiLevelVersion mlv=new MultiLevelVersion(version);
                // isBetween decides the bounds; Oracle versions in the 8 to 8.9 range keep the
                // join condition itself.
                if (mlv.isBetween(new MultiLevelVersion("8"),new MultiLevelVersion("8.9"))) {
                    return m_firstExp;            
                }                
            } catch (Exception e) {
                // A version string that cannot be parsed fails the whole call instead of falling
                // back to "1=1".
                throw new PresException("Invalid version "+version,e);
            }
        }
        // "1=1" is always true, so it can stand in a WHERE clause without filtering anything.
        return "1=1";
    }
}
