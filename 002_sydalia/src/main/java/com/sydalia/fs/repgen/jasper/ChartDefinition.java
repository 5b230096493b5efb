package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.loc.MultiLevelDictionary;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;

/**
 * A chart of the profile report as a report parameter defines it ("COUNTER-charts" and
 * "cntGrpChartsN"). The value lists charts separated by ';', each with seven parts separated by
 * ':' -
 * <pre>
 *   id:type:title:units:left fields:right fields:colours
 * </pre>
 * type B (counter with baseline), C (breakdown), S (statistics), L (scalability) or E (events);
 * units, fields and colours are lists separated by ','; a colour is an RGB integer. A field reads
 * F1[/F2 or /number][*F3 or *number]=legend: the value of column F1, divided by the value of
 * F2 (or by the number), multiplied by F3 (or by the number). Title and legends go through the
 * report's dictionary.
 */
public class ChartDefinition
{
	/** a value that a chart draws, from the columns of the report's rows */
	public static class Field
	{
		public String f1;
		public String f2;
		public String f3;
		public Double div;
		public Double mult;
		public String legend;

		/**
		 * The parts are cut in order: '=' first, then '*', then '/'. So "A/B*100=${x}" gives f1 A,
		 * f2 B and f3 "100" with mult 100. In "A*2/B" the divisor ends up inside f3, so the
		 * divisor must come before the multiplier.
		 */
		Field(String spec, MultiLevelDictionary dict, Map<String, Object> params)
		{
			int eq = spec.indexOf('=');
			// A field without '=' has a null legend.
			legend = eq < 0 ? null : dict.get(spec.substring(eq + 1), params, null);
			String value = eq < 0 ? spec : spec.substring(0, eq);
			int star = value.indexOf('*');
			if (star >= 0)
			{
				f3 = value.substring(star + 1);
				// f3 is kept even when it is a number; mult stays null when f3 names a column.
				mult = number(f3);
				value = value.substring(0, star);
			}
			int slash = value.indexOf('/');
			if (slash >= 0)
			{
				f2 = value.substring(slash + 1);
				div = number(f2);
				value = value.substring(0, slash);
			}
			f1 = value;
		}

		private static Double number(String s)
		{
			try
			{
				return Double.valueOf(s);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
	}

	private Integer id;
	private char type;
	private String title;
	private String[] units;
	private ArrayList<Field> leftFields;
	private ArrayList<Field> rightFields;
	private Color[] pallet;

	/**
	 * @return the charts of the parameter value; none for a null or empty value
	 */
	public static ArrayList<ChartDefinition> getCharts(String charts, MultiLevelDictionary dict, Map<String, Object> params)
	{
		ArrayList<ChartDefinition> list = new ArrayList<ChartDefinition>();
		if (charts == null || charts.trim().length() == 0)
			return list;
		// Empty definitions between ';' are skipped.
		String[] defs = charts.split(";");
		for (int i = 0; i < defs.length; i++)
		{
			if (defs[i].trim().length() > 0)
				list.add(new ChartDefinition(defs[i].trim().split(":", -1), dict, params));
		}
		return list;
	}

	private ChartDefinition(String[] parts, MultiLevelDictionary dict, Map<String, Object> params)
	{
		if (parts.length != 7)
			throw new IllegalArgumentException("a chart needs 7 parts: " + String.join(":", parts));
		// id must be an integer and type must not be empty, or parsing throws.
		id = Integer.valueOf(parts[0].trim());
		type = parts[1].trim().charAt(0);
		title = dict.get(parts[2], params, null);
		// Units are not trimmed, and an empty part gives one empty unit.
		units = parts[3].split(",");
		leftFields = fields(parts[4], dict, params);
		rightFields = fields(parts[5], dict, params);
		String[] colors = parts[6].length() == 0 ? new String[0] : parts[6].split(",");
		// The palette has at least two entries. Missing colours stay null, and
		// FChart.setBreakdownPalette leaves null entries alone.
		pallet = new Color[Math.max(colors.length, 2)];
		for (int i = 0; i < colors.length; i++)
			pallet[i] = new Color(Integer.parseInt(colors[i].trim()));
	}

	private static ArrayList<Field> fields(String spec, MultiLevelDictionary dict, Map<String, Object> params)
	{
		ArrayList<Field> fields = new ArrayList<Field>();
		// An empty part gives no fields.
		String[] all = spec.length() == 0 ? new String[0] : spec.split(",");
		for (int i = 0; i < all.length; i++)
			fields.add(new Field(all[i].trim(), dict, params));
		return fields;
	}

	private static String[] legends(ArrayList<Field> fields)
	{
		String[] legends = new String[fields.size()];
		for (int i = 0; i < legends.length; i++)
			legends[i] = fields.get(i).legend;
		return legends;
	}

	public Integer getId()
	{
		return id;
	}

	public char getType()
	{
		return type;
	}

	public String getTitle()
	{
		return title;
	}

	public String[] getUnits()
	{
		return units;
	}

	public ArrayList<Field> getLeftFields()
	{
		return leftFields;
	}

	public ArrayList<Field> getRightFields()
	{
		return rightFields;
	}

	public String[] getLeftLegend()
	{
		return legends(leftFields);
	}

	public String[] getRightLegend()
	{
		return legends(rightFields);
	}

	public Color[] getPallet()
	{
		return pallet;
	}
}
