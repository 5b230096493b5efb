package com.sydalia.fs.reports.db.forecast;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Forecaster that fits a Holt-Winters model for each instance and joins the forecast into that
 * instance's summary data.
 */
public class HoltWintersForecaster extends Forecaster {
	/* размер периода: для суточного прогнозирования - 7, для недельного - 1
	 */
	private int m_periodSize;
	//коэффициент, отражающий «силу» исторических данных
	private float m_historicalInfluence = (float)0.01;
	
	
	public HoltWintersForecaster(Timestamp lastDate) throws SQLException, ForecastException {
		super(lastDate);		
	}

	public HoltWintersForecaster(ResultSet data, Timestamp lastDate ,
			Timestamp endDate,
			String counterType) throws SQLException, ForecastException {
		super(data, lastDate, endDate,  counterType);
	}

	public HoltWintersForecaster(ResultSet data, 
			Timestamp lastDate, //дата последнего прогноза 
			String counterType) throws SQLException, ForecastException {
		super(data, lastDate, counterType);
	}

	public HoltWintersForecaster(ResultSet data, Timestamp lastDate ,
			int day_interval, // Интервал дней 
			String counterType) throws SQLException, ForecastException {
		super(data, lastDate, day_interval, counterType);
	}

	/**
	 * A new model is built on every call, so no state carries over between instances.
	 */
	public DataSet calculation(DataSet learnSet, DataSet test) {

		DataSet result;
		//Создаем модель Хольта-Винтерса и производим инициализацию ее 
		ForecastingModel holtWintersModel = new HoltWintersModel(m_periodSize, m_historicalInfluence);
      	holtWintersModel.init(learnSet);
    	result = holtWintersModel.forecast(test);
		return result;
	}
	
	@Override
	public void doForecasting() throws ForecastException {
    
    // The last forecast date must not be earlier than the end date, or the forecast is rejected.
    if (m_lastDate.before(m_end_date)){
      throw new ForecastException("Wrong last prediction time" + m_lastDate);
    }        
    
	   m_resDS = new HashMap<String,DataSet>();
	   
	   Iterator it = m_inst_names.iterator();
	   if(!it.hasNext()) {
		    throw new ForecastException("Not enough history data for capacity planning");    	    		    	
	   }
       while (it.hasNext()) {
        
    	  String inst_name = (String)it.next();
        DataSet learnset = prepareDataSet(m_instances.get(inst_name));
 
        DataSet test = prepareFutureDataSet(inst_name,0,m_end_date,m_lastDate);
        
        // This is set before the history length check and before calculation, because both rely on
        // it.
        m_periodSize = getPeriodSize();
        
        DataSet resDS = prepareSummaryDataSet(test);        
        
        // At least one full season plus one point is needed, e.g. 8 points for daily data with a
        // period of 7.
        if (learnset.size()<m_periodSize+1){
        	throw new ForecastException("Not enough history data for capacity planning");        	
        }
         
        DataSet res = calculation(learnset,test); 
        resDS.join(res,this.m_counterType);
 
        m_resDS.put(inst_name, resDS);
          
       }
        
       saveData();
	}

	/**
	 * Any interval other than 1 or 7 gives a period of 0.
	 */
	private int getPeriodSize(){
		int result = 0;
		
		if(m_day_interval == 1){
			//если прогнозирование посуточное, периодизация - 7 дней
			result = 7;
		} else if (m_day_interval == 7){//при недельном прогнозировании период 1
			result = 1;
		}        
		return result;
	}
	
	public static void main(String[] args) {
	}

	/**
	 * Maps each entry to a bucket number counted from m_start_day in steps of m_day_interval,
	 * starting at 1. Entries with the same bucket are merged according to the counter type, and
	 * gaps are then filled.
	 */
	public DataSet prepareDataSet(ArrayList<Forecaster.DataEntry> data) {
		DataSet tempResult = new DataSet();
		DataPoint dp =  null;
		for (int i = 0; i < data.size();i++){
			DataEntry de = data.get(i);
			// date.getTime() дает смещение по UNIX эпохе
			// от 1970-01-01 00:00:00 UTC в милисекундах
			// getTimezoneOffset - возвращает смещение относительно UTC
			// - предполагается, что время запускаемого сервера и время базы 
			// одинаковое, но отличаться может, поэтому требуется проконтролировать
			double independentValue = (((de.m_d.getTime() - de.m_d.getTimezoneOffset()*60*1000)/ 86400000) - this.m_start_day)/this.m_day_interval +1;
			
			// Merging only looks at the previous point, so equal buckets are combined only when
			// their entries arrive next to each other.
			if(dp != null && dp.getIndependentValue() == independentValue){ //если уже есть точка с такой датой в диапазоне
				if(this.m_counterType.equals("m")){//если макимальное значение
					if (de.m_value > dp.getDependentValue()){
						dp.setDependentValue(de.m_value);//это точка должна заменится точкой с макимальным значением
	  					dp.setCountSum(de.m_countSum);//обновление числа эл-в
					}
				} else
				if(this.m_counterType.equals("a") && de.m_countSum != 0.0){//если среднее значение
					dp.setDependentValue((dp.getDependentValue()*dp.getCountSum() + de.m_value*de.m_countSum)/(dp.getCountSum() + de.m_countSum));//обновление значения
					dp.setCountSum(dp.getCountSum() + de.m_countSum);//обновление числа эл-в
				} else {//если сумма , или это итоговые данные по полному полю 
					dp.setCountSum(dp.getCountSum() + de.m_countSum);//обновление числа эл-в
					dp.setDependentValue(dp.getDependentValue() + de.m_value);//это точка должна заменится точкой с суммарным значением
				} 
			} else {//если это первая точка или с другой датой
			  if (dp != null ){					
				  tempResult.add(dp);
				  dp = null;
				}
				dp = new DataPoint(de.m_value);
				dp.setIndependentValue(independentValue);
				dp.setCountSum(de.m_countSum);				
			}
		}

		if(dp != null )
			tempResult.add(dp);
		
		//заполняем пропущенные промежутки средним значением последних точек
		
		DataSet result = new DataSet();
		// d = -1 marks that no point has been seen yet; the first point is never preceded by
		// filled gaps.
		double d = -1;
		for (int i = 0; i < tempResult.size(); i++) {
			dp = tempResult.get(i);
			if (d != -1) {
				d++;
				while (d < dp.getIndependentValue()) {
					DataPoint newDP = new DataPoint(0);
					newDP.setIndependentValue(d);
					
					double sumOfPrev = 0;
					
					int count = 0;

					// This always averages the last 9 points of tempResult, whatever the gap
					// position, so every filled point in one run gets the same value.
					for ( int j = tempResult.size() - 1; j >= 0; j-- ) {
						if ( j > (tempResult.size() - 10)) {
							sumOfPrev += tempResult.get(j).getDependentValue();
							count += 1;
						}
					}
					
					newDP.setDependentValue(sumOfPrev/(double)count);
					result.add(newDP);
					d++;
				}
			}
			result.add(dp);
			d = dp.getIndependentValue();			
		}

		return result;
		
	}
  public void setHistoricalInfluence(float influence){
    this.m_historicalInfluence = influence;
  }
}
