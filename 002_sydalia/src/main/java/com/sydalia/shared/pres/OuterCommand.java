package com.sydalia.shared.pres;

import com.sydalia.shared.dbms.utils.MultiLevelVersion;

import java.util.Vector;

/**
 * Constructor for a function that converts a given list of from tables and join conditions to OUTER JOIN syntax.
 * It takes one variable sized argument, whose size has to be divisible by 3.
 * The first expression has to be the from table, the second expression has to be an additional
 * table and the third expression has to be the join condition.
 * In case the DBMS is Oracle and the version is 8 to 8.9, only the distinct tables are returned, separated by commas.
 * 
 */
public class OuterCommand
{
	private Vector<String> args = null;
	public OuterCommand(Vector<String> inputArgs)
	{
		this.args = inputArgs;
	}
	/**
	 * return the string representation of the expression as required by the requested DBMS.
	 * @param DBMS - the requested DBMS.
	 * @param version - the DBMS version.
	 * @return SQL handle for the requested DBMS.
	 */
	public String getDbmsSpecificFunction(String DBMS, String version) throws PresException
	{
		// Rejects null, empty and incomplete lists; the argument count must be a positive multiple
		// of 3.
		if (args != null && args.size()%3 != 0 || args == null || args.size() == 0)
			throw new PresException("Wrong usage in outer expression.");

		if (DBMS.equalsIgnoreCase("oracle")) {
			try {
				final MultiLevelVersion mlv = new MultiLevelVersion(version);
				if (mlv.isBetween(new MultiLevelVersion("8"),new MultiLevelVersion("8.9"))) {
					Vector<Object> temp = new Vector<Object>();
					//add distinct elements in order
					for (int i = 0; i < args.size(); i++)
						if ((i+1)%3 != 0 && (temp.indexOf(args.get(i)) == -1))
							temp.add(args.get(i));

					String res = (String)temp.elementAt(0);
					for (int i = 1; i < temp.size(); i++)
					{
						res = res + "," + temp.elementAt(i);
					}

					return res;
				}
			} catch (Exception e) {
				throw new PresException("Invalid version "+version,e); 
			}
		}
		String res = "";
		// Each triple becomes one LEFT OUTER JOIN clause followed by ", ".
		for (int i = 0; i < args.size(); i = i + 3)
		{
			String firstExp = args.get(i);
			String secondExp = args.get(i+1);
			String thirdExp = args.get(i+2);

			res = res + firstExp + " LEFT OUTER JOIN " + secondExp + " ON (" + thirdExp + "), ";
		}

		// Drops the trailing ", " left after the last triple.
		return res.substring(0, res.length()-2);
	}
}
