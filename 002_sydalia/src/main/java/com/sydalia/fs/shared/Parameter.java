package com.sydalia.fs.shared;

import com.sydalia.fs.loc.MultiLevelDictionary;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

/**
 * A parameter of a report (PS_FSRA_REPORT_PARAMETERS) with its value for the report: its name,
 * value, prompt, type (T text, N/I/R/F numbers with a range, L/B lists of values, V hour group,
 * C a list given by the value) and the tab and place where the report's properties show it.
 * A convertable parameter holds a comma separated list of values that the dictionary translates.
 */
public class Parameter
{
	/** Separates the values of a list. */
	public static final String LIST_SEPARATOR = ",";
	/** Marks where the value's field stands in the prompt: the text before it and after it. */
	public static final String FIELD_MARK = "~";

	private String m_id = null;
	private String m_name;
	private String m_value;
	private boolean m_isDisplayable;
	private String m_promptText;
	private boolean m_isConvert;
	private String m_type = "T";
	/**
	 * -Double.MAX_VALUE is the lowest double (Double.MIN_VALUE is the smallest positive one), so a
	 * parameter without bounds has an open range.
	 */
	private double m_minValue = -Double.MAX_VALUE;
	private double m_maxValue = Double.MAX_VALUE;
	private boolean m_inclusion = true;
	private String m_tabID = null;
	private int m_index = 0;
	private String m_data = null;
	private ArrayList<String> m_listOfValues = new ArrayList<String>();

	public Parameter(String name, String value, boolean isDisplayable, String promptText, boolean isConvert)
	{
		m_name = name;
		m_value = value;
		m_isDisplayable = isDisplayable;
		m_promptText = promptText;
		m_isConvert = isConvert;
	}

	/**
	 * A row of ParameterList.GET_REPORT_PARAMS_UNIFIED.
	 */
	public Parameter(ResultSet rset) throws SQLException
	{
		// A flag is true only for "T", in either case; null or any other text gives false.
		this(rset.getString("FSRA_NAME"), rset.getString("FSPV_VALUE"), "T".equalsIgnoreCase(rset
				.getString("FSRA_IS_DISPLAYABLE")), rset.getString("FSPV_PROMPT_TEXT"), "T".equalsIgnoreCase(rset
				.getString("FSRA_IS_CONVERTABLE")));
		m_id = rset.getString("FSRA_ID");
		// getString is checked first because getDouble reads SQL NULL as 0; a null column keeps
		// the field's default.
		if (rset.getString("FSPT_TYPE") != null)
			m_type = rset.getString("FSPT_TYPE");
		if (rset.getString("FSPT_MIN") != null)
			m_minValue = rset.getDouble("FSPT_MIN");
		if (rset.getString("FSPT_MAX") != null)
			m_maxValue = rset.getDouble("FSPT_MAX");
		if (rset.getString("FSPT_INCLUSION") != null)
			m_inclusion = "T".equalsIgnoreCase(rset.getString("FSPT_INCLUSION"));
		m_tabID = rset.getString("FSRA_TAB_ID");
		m_index = rset.getInt("FSRA_INDEX");
		m_data = rset.getString("FSPT_DATA");
		// a parameter of type C lists the values that its value holds
		String values = m_type.equals("C") ? m_value : rset.getString("FSPT_LIST_OF_VALUES");
		if (values != null)
			for (String value : values.split(LIST_SEPARATOR))
				addToListOfValues(value);
	}

	/**
	 * @return the parameter's value as it is kept
	 */
	public String getRealValue()
	{
		return m_value;
	}

	public void setValue(String value)
	{
		m_value = value;
	}

	/**
	 * @return the values of a convertable parameter, as the dictionary translates them
	 */
	public ArrayList<String> getListValue()
	{
		ArrayList<String> values = new ArrayList<String>();
		// A null or empty value gives an empty list; the values are trimmed, so "a, b" gives "a"
		// and "b".
		if (m_value != null && m_value.length() > 0)
			for (String value : m_value.split(LIST_SEPARATOR))
				values.add(value.trim());
		return values;
	}

	/**
	 * @return the translated prompt, split at its field mark: the text before the value's field
	 *         and, where it has one, the text after it
	 */
	public ArrayList<String> getSplitShowName(MultiLevelDictionary dict, Map<String, Object> parameters)
	{
		ArrayList<String> parts = new ArrayList<String>();
		// Without a prompt text, the name is shown untranslated.
		String prompt = (m_promptText == null) ? m_name : dict.get(m_promptText, parameters, null);
		// Only the first mark splits the prompt: "Show ~ rows" gives "Show" and "rows".
		int mark = prompt.indexOf(FIELD_MARK);
		if (mark < 0) {
			parts.add(prompt);
		}
		else {
			parts.add(prompt.substring(0, mark).trim());
			parts.add(prompt.substring(mark + FIELD_MARK.length()).trim());
		}
		return parts;
	}

	public void addToListOfValues(String value)
	{
		m_listOfValues.add(value);
	}

	public Object[] getListOfValues()
	{
		// The array is a new one, so changing it leaves the list as it is.
		return m_listOfValues.toArray();
	}

	public String getName()
	{
		return m_name;
	}

	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		m_id = id;
	}

	public boolean isConvert()
	{
		return m_isConvert;
	}

	public boolean getIsDisplayable()
	{
		return m_isDisplayable;
	}

	public String getPromptText()
	{
		return m_promptText;
	}

	public String getType()
	{
		return m_type;
	}

	public void setType(String type)
	{
		m_type = type;
	}

	public double getMinValue()
	{
		return m_minValue;
	}

	public void setMinValue(double minValue)
	{
		m_minValue = minValue;
	}

	public double getMaxValue()
	{
		return m_maxValue;
	}

	public void setMaxValue(double maxValue)
	{
		m_maxValue = maxValue;
	}

	public boolean getInclusion()
	{
		return m_inclusion;
	}

	public void setInclusion(boolean inclusion)
	{
		m_inclusion = inclusion;
	}

	public String getTabID()
	{
		return m_tabID;
	}

	public void setTabID(String tabID)
	{
		m_tabID = tabID;
	}

	public void setIndex(int index)
	{
		m_index = index;
	}

	public String getData()
	{
		return m_data;
	}

	public void setData(String data)
	{
		m_data = data;
	}
}
