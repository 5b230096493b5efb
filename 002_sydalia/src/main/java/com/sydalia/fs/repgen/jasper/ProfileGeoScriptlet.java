/*
 * Extends the chart scriptlet with geographic maps while a report fills. At report start it
 * attaches to per-reportId chart and map lists kept in JasperPdfExporter's static maps, and
 * continues numbering from their current sizes. For each group, rows whose IS_MAP field is true
 * build a map, and all other rows build summary charts as the parent class does. A map splits the
 * entity values into three equal value bands. It rewrites the ranking rows with formatted values,
 * spacer rows and band label rows, then picks a map creator from the "entity" parameter. mapIds
 * then holds each new map's index in the shared list.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.repgen.gis.CountriesMapCreator;
import com.sydalia.fs.repgen.gis.MapCreator;
import com.sydalia.fs.repgen.gis.StatesMapCreator;
import com.sydalia.fs.repgen.gis.USCitiesMapCreator;
import com.sydalia.fs.reports.formats.BigNumberFormat;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRScriptletException;

public class ProfileGeoScriptlet extends ProfileScriptlet 
{
    /**
     * Rebuilt by every createMaps call; it holds the map's index in reportMaps, or null when there
     * is no map data.
     */
    public ArrayList<Integer> mapIds;
    private ArrayList<MapCreator> reportMaps;
    /**
     * Starts at the shared list's size, so every id equals the position of its map even when
     * several fills share one reportId.
     */
    private int currentMapId = 0;
    
	public void beforeReportInit() throws JRScriptletException 
	{
        // Fills that pass the same reportId append to the same shared lists.
        Object reportId = getParameterValue("reportId");
        if (!JasperPdfExporter.reportChartsMap.containsKey(reportId))
        {
        	reportCharts = new ArrayList<FChart>();
            JasperPdfExporter.reportChartsMap.put(reportId, reportCharts);
        }
        else
        {
        	reportCharts = JasperPdfExporter.reportChartsMap.get(reportId);
        }
        currentChartId = reportCharts.size();
        
        if (!JasperPdfExporter.reportMapsMap.containsKey(reportId))
        {
            reportMaps = new ArrayList<MapCreator>();
            JasperPdfExporter.reportMapsMap.put(reportId, reportMaps);
        }
        else
        {
        	reportMaps = JasperPdfExporter.reportMapsMap.get(reportId);
        }
        currentMapId = reportMaps.size();
        
        Object summaryLevel = getParameterValue("summaryLevel");
        // reportDictionary must be a non-null MultiLevelDictionary, and summaryLevel must be a
        // String.
        cb = new ChartBuilder(((MultiLevelDictionary) getParameterValue("reportDictionary")).getLanguage(),(String)summaryLevel);
    }

	public void beforeGroupInit(String group) throws JRScriptletException 
	{
		 //Ranking Map
		ReportDataSource rankingDataSource = null;
		ReportDataSource rankingMapDataSource = null;
		boolean isMap = false;
		
		// A missing IS_MAP field is treated as false.
		if(getFieldValue("IS_MAP")!=null)
			 isMap = (Boolean)getFieldValue("IS_MAP");
		
		if(!isMap)
		{
			// With no ranking source map or no counter type, nothing is built for this group.
			if ((getParameterValue("rankingDataSourceMap") == null)||(getFieldValue("COUNTER_TYPE")==null))
		        return;
			rankingDataSource = (ReportDataSource)((Map)getParameterValue("rankingDataSourceMap")).get(getFieldValue("COUNTER_TYPE"));
			if (rankingDataSource != null)
				rankingDataSource.reset();
		}
		else
		{
			if ((getParameterValue("rankingMapDataSourceMap") == null)||(getFieldValue("COUNTER_TYPE")==null))
		        return;
			rankingMapDataSource = (ReportDataSource)((Map)getParameterValue("rankingMapDataSourceMap")).get(getFieldValue("COUNTER_TYPE"));
			if (rankingMapDataSource != null)
				rankingMapDataSource.reset();
		}
		
		Map chartDataMap = (Map) getParameterValue("chartDataMap");		

		// chartDataMap is keyed by current instance, then by "instance:" plus counter type; each
		// entry of the array is a chart definition followed by its data, or null.
		Map instanceDataMap = (Map) chartDataMap.get(getParameterValue("currentInstance"));
               
		Object[] summaryData = (Object[]) instanceDataMap
		        .get("instance:" + getFieldValue("COUNTER_TYPE"));
		
		if(!isMap)
		{
			// SUMMARY_PAGE must be a non-null Integer; charts are built only when it is 1.
			if (((Integer) getFieldValue("SUMMARY_PAGE")).intValue() == 1)
		       createCharts(summaryData, true);
		}
		else
		{
			// Maps are built whatever SUMMARY_PAGE holds, and the ranking source may be null here.
			createMaps(summaryData, rankingMapDataSource);
		}
	}
	
	/**
	 * Only mapsData[0] is read; any further entries are ignored.
	 */
	private void createMaps(Object[] mapsData, ReportDataSource rankingMapDataSource) throws JRScriptletException{
		mapIds = new ArrayList<Integer>();
		MapCreator mapCreator = null;
		// generate color Palette
		Color[] colors = new Color[3]; 
		// Three colours, one per value band, handed to the map creator together with the band
		// bounds.
		colors[0] = new Color(168,254,129);
		colors[1] = new Color(52,122,254); 
		colors[2] = new Color(188,2,3);
		double[] ranges = new double[3];
		
		HashMap<String, Double> geoEntities = new HashMap<String, Double>();
		ArrayList<String> geoList = new ArrayList<String>();
		
		if (mapsData[0] != null)
		{
			try {
				double maxValue = 0;
				// Max starts at 0 and min at 10^12, so the bounds found never go below 0 or above
				// 10^12.
				double minValue = 1000000000000.0;
				ChartDefinition chartDef;
				String units;

				// mapsData[0] is {ChartDefinition, list of {rank key, Double value}}; only the
				// first unit is used for formatting.
				chartDef = (ChartDefinition) ((Object[]) mapsData[0])[0];
				units = chartDef.getUnits()[0];

				ArrayList<?> entities = (ArrayList<?>) ((Object[]) mapsData[0])[1];

				//Collect the entity values and find the min and max
				for (int i=0; i<entities.size(); i++) {
					Object[] entitiesData = (Object[]) entities.get(i);
					String rank = (String)entitiesData[0];
					Double value = (Double)entitiesData[1];

					geoEntities.put(rank, value);

					double val = value.doubleValue(); 
					if(val > maxValue)
						maxValue = val;
					if(val < minValue)
						minValue = val;	
				}

				//----------------------get ranges------------------------//
				ranges[0] = minValue;
				// Lower bounds of three equal bands, for example min 10 and max 40 give 10, 20 and
				// 30, which make the bands 10-20, 20-30 and 30-40.
				ranges[1] = minValue+((maxValue-minValue)/3);
				ranges[2] = minValue+(((maxValue-minValue)/3)*2);

				int f = 3;
				double counter = maxValue;

				if (rankingMapDataSource != null)
					rankingMapDataSource.next();


				ArrayList<Object> source = rankingMapDataSource != null ? rankingMapDataSource.data : new ArrayList<Object>();
				// The loop walks a copy because rows are inserted into source as it goes;
				// positions in the live list are found again with indexOf.
				ArrayList<Object> tempSource = (ArrayList<Object>)source.clone();

				// Re-key entities by geo name; insert a blank row before each matched entity
				// and a range label row whenever the value falls into a lower range
				for(int j=0;j<tempSource.size();j++){
					Object[] sourceData = (Object[])tempSource.get(j);
					String key;
					String entityName;
					String geoName;
					Double value;
					int place;
					double val;


					if(sourceData != null){
						// Row layout: [0] rank key, [1] entity name, [2] formatted value, [3] geo
						// name and later the band label, [4] band number.
						key = (String)sourceData[0];

						entityName = (String)sourceData[1];
						geoName = (String)sourceData[3];
						if(geoName==null)
							geoName = entityName.toUpperCase();
						else 
							geoName = geoName.toUpperCase();

						value = geoEntities.get(key);

						if(value!=null){
							// indexOf on an Object[] compares by identity, so it finds this exact
							// row.
							place = source.indexOf(sourceData);
							Object[] blank = new Object[5];
							source.add(place, blank);

							val = value.doubleValue();

							sourceData[2] = formatValue(units, val);
							sourceData[3] = null;

							// The value is re-keyed from the rank key to the upper-case geo name
							// that the map creator receives.
							geoEntities.put(geoName, value);
							geoEntities.remove(key);
							geoList.add(geoName);

							// Rows are expected from highest to lowest value; when a value falls
							// below the current upper bound, a range label for each band down to
							// its own is inserted above it, the bound dropping one band per label.
							while((val<=counter)&&(counter>minValue)){
								// Trace with bands 10/20/30 and max 40: a row of 40 gets label "30
								// - 40" with band 1, and counter drops to 30. A row of 25 gets "20
								// - 30" with band 2, and counter drops to 20. A row of 10 gets "10
								// - 20" with band 3, and then counter 10 is no longer above min.
								place = source.indexOf(sourceData);
								Object[] rangeLabelSource = new Object[5];
								rangeLabelSource[3] = ""+formatValue(units, ranges[f-1])+" - "+formatValue(units, f<3?ranges[f]:maxValue);
								if(f==1)
									rangeLabelSource[4] = ""+3;
								else if(f==2)
									rangeLabelSource[4] = ""+2;
								else
									rangeLabelSource[4] = ""+1;
								// Each insertion leaves the order as blank, label, blank, row.
								source.add(place, rangeLabelSource);
								source.add(place+1, blank);
								f--;
								counter = ranges[f];
							}
						}
					}
				}
				if (rankingMapDataSource != null)
					rankingMapDataSource.reset();
				//create corresponding map according to Entity
				String entity = (String)getParameterValue("entity"); 
				// An unknown entity returns null, and that null is still stored and given an id; a
				// null entity parameter throws.
				mapCreator = getMapClass(entity, geoEntities, geoList, ranges, colors);
				
				reportMaps.add(mapCreator);
				// The id equals the map's index in the shared reportMaps list.
				mapIds.add(new Integer(currentMapId++));
			} catch (Exception e) {
				e.printStackTrace();
				throw new JRScriptletException(e);
			}
		}
		else
			mapIds.add(null);
	}
	
	private MapCreator getMapClass(String entity, HashMap<String, Double> geoEntities, ArrayList<String> geoList, double[] ranges, Color[] colors){
				
		if(entity.equals("Country"))
			return new CountriesMapCreator(geoEntities, geoList, ranges, colors);
		if(entity.equals("US State"))
			 return new StatesMapCreator(geoEntities, geoList, ranges, colors);
		if(entity.equals("US City"))
			 return new USCitiesMapCreator(geoEntities, geoList, ranges, colors);		 
		return null;
	}
	
	/**
	 * The units are checked in order: "hh:mm:ss" uses the duration format before the ends-with-"s"
	 * test could match. Units starting with "bytes" use the byte format, other units ending in "s"
	 * use the number format built with pattern "0", and everything else uses the value format.
	 * Values below 0.01, negatives included, use the small-value format, and "%" units get a
	 * percent sign appended.
	 */
	public String formatValue(String units, double value) throws  JRScriptletException{
		String valueS;		
		BigNumberFormat realNumberFormat = new BigNumberFormat("0", false);
		try{
			valueS = null;
			if (units != null && units.equals("hh:mm:ss")) {
				valueS = JasperReport.durationFormat.format(value);
			} else if (units != null && units.startsWith("bytes")) {
				valueS = JasperReport.bytesFormat.format(value);
			} else if (units != null && units.endsWith("s")) {
				valueS = realNumberFormat.format(value);
			} else {
				valueS = value < 0.01 ? JasperReport.smallValueFormat.format(value) : JasperReport.valueFormat.format(value);
				if (units != null && units.equals("%")) {
					valueS = valueS+"%";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new JRScriptletException(e);
		}
		return valueS;
	}
}
