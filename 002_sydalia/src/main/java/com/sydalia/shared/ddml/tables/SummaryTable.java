package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.indexes.StatisticsTableIndex;

import org.jdom.Element;

/**
 * A summary level table of a statistics table.
 */

public class SummaryTable extends StatisticsTable{
	
    
    protected String m_tableType;
	protected Table m_parentTable;
    
    public SummaryTable(Element inputTable, String statsTableName)
    {
        super(inputTable);
        
        setLoadLevelTab(false);
        /* Replace the suffix in all the index names by the table's level.	*/
        
        for(int currentIndexNum = 0; currentIndexNum<m_indices.size(); currentIndexNum++)
        {
        	StatisticsTableIndex currentIndex = (StatisticsTableIndex)m_indices.get(currentIndexNum);
            currentIndex.replaceSuffix(getLevelString(getSummaryLevel()));
        }
    }
    
    /**
     * Gets the summary table at a higher level than this table.
     * Returns the name if such exists and null otherwise.
     */
    public String getNextLevelTableName()
    {
    	StatisticsTable statTable = null;
		statTable = (StatisticsTable)m_parentTable;
		
		if(statTable.getSummaryLevelTables()!=null)
		{
			// The loop stops one short of the end because a match at the last slot has no next
			// level; a null return then means this table is the highest level.
			for(int i = 0; i<statTable.getSummaryLevelTables().length-1; i++)
			{
				if(statTable.getSummaryLevelTables()[i]!=null)
				{
					if(statTable.getSummaryLevelTables()[i].getName().equals(this.getName()))
					{
						// Empty slots after a match are skipped; if only empty slots remain up to
						// the end, there is no next level.
						while(statTable.getSummaryLevelTables()[i+1] == null)
						{
							i++;
							if(i == statTable.getSummaryLevelTables().length-1)
							{
								return null;
							}
						}
						return statTable.getSummaryLevelTables()[i+1].getName();
					}
				}
			}
		
		}
		return null;
    }
    
    /**
     * This function returns the name of the table that is at a lower level than the inputed table.
     * If no such table is found it returns null.
     */
       public String getPreviousLevelTableName(String currentLevelTableName)
       {
       	StatisticsTable statTable = null;
       	boolean isFirstFound = false;
       	
   		if(currentLevelTableName == null)
   		{
   			return null;
   		}
   		statTable = (StatisticsTable)m_parentTable;
   		// A name ending in "_M" maps straight to the same prefix with "_D", without looking at the
   		// level array.
   		if(currentLevelTableName.endsWith("_M"))
   		{
   			return currentLevelTableName.substring(0, currentLevelTableName.lastIndexOf("_"))+"_D";
   		}
   		if(statTable.getSummaryLevelTables()!=null)
   		{
   			// Walks from the highest level down to index 0. A match with no filled slot below it
   			// returns the parent statistics table's name.
   			for(int i = statTable.getSummaryLevelTables().length-1; i >= 0; i--)
   			{
   				if(statTable.getSummaryLevelTables()[i]!=null)
   				{
   				
   					if(statTable.getSummaryLevelTables()[i].getName().equals(currentLevelTableName))
   					{
   						if (i > 0)
   						{
   	   						// Empty slots below a match are skipped; reaching slot 0 returns the
   	   						// parent statistics table's name.
   	   						while(statTable.getSummaryLevelTables()[i-1]==null)
   							{
   								i--;
   								if(i == 0)
   								{
   									return statTable.getName();
   								}
   							}
   	   						return statTable.getSummaryLevelTables()[i-1].getName();
   						}
   						else
   						{
   							return statTable.getName();
   						}
   					}
   					else
   					{
   						isFirstFound = true;
   					}
   				}
   			}
   		}
   		return null;
       }
  /**
   * Gets the table at a higher level then the input table.
   * 
   * Returns the name if such exists and null otherwise.
   */
      public String getNextLevelTableName(String currentTableName)
      {
      	StatisticsTable statTable = null;
          		
    		if(currentTableName == null)
    		{
    			return null;
    		}
    		statTable = (StatisticsTable)m_parentTable;
    		
    		if(statTable.getSummaryLevelTables()!=null)
    		{
    			for(int i = 0; i<statTable.getSummaryLevelTables().length-1; i++)
    			{
    				if(statTable.getSummaryLevelTables()[i]!=null)
    				{
	    				// The parent's own name maps to the first filled level slot.
	    				if(statTable.getName().equals(currentTableName))
	    				{
	    					return statTable.getSummaryLevelTables()[i].getName();
	    				}
	    				if(statTable.getSummaryLevelTables()[i].getName().equals(currentTableName))
	    				{
	    					while(statTable.getSummaryLevelTables()[i+1] == null)
	    					{
	    						i++;
	    						if(i == statTable.getSummaryLevelTables().length-1)
	    						{
	    							return null;
	    						}
	    					}
	    					return statTable.getSummaryLevelTables()[i+1].getName();
	    				}
    				}
    			}
    		
    		}
    		return null;
      }
      protected void setIgnoreOnLoad(String inputIgnoreOnLoad)
      {
      	// The input is ignored; summary tables are always ignored on load.
      	m_ignoreOnLoad = true;
      }
      /**
       * Left empty so summary tables skip the column checks of the parent class.
       */
      protected void checkColumnsValidity(String[][] columnsData)
      {
      }
   
  public String getTableType()
  {
	  return m_tableType;
  }
  
  public void setTableType(String type)
  {
	  m_tableType = type;
  }
  
  public Table getParentTable()
  {
	  return m_parentTable;
  }
  
  public void setParentTable(Table parentTable)
  {
	  m_parentTable = parentTable;
  }
}
