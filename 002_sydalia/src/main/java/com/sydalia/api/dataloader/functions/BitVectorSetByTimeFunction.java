package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.BitVector;

import java.util.Calendar;

/**
 * Updates the bit vector (period and start time are taken from the configuration)
 * in the field of the output record according to the event time field of the input
 * record using the start time information in the outputRecord and period size
 * information. 
 * If the bit vector doesn't exist yet creates it.
 *
 */
public class BitVectorSetByTimeFunction extends AbstractFunction {
	
	/** The in. */
	public String in;
	
	/** The out. */
	public String out;
	
	/** The start time field name. */
	public String startTimeFieldName;
	
	/** The event time field name. */
	public String eventTimeFieldName;
	
	/** The bit vector period str. */
	public String bitVectorPeriodStr;

  /**
   * The divisor used to turn milliseconds into seconds. Every time value below is compared in
   * seconds.
   */
  private static final int MILLISECONDS_IN_A_SECOND = 1000;
  
	/**
	 * {@inheritDoc}
	 */
	public void init(Conf conf) {
		super.init(conf);
	}

	/**
   * {@inheritDoc}
   */
  public void doFunc(Record inputRec, Record outputRec) {
	//assumes that the startTime and the event time are in milliseconds since January 1, 1970 UTC
    long startPointTime = outputRec.getLongValue(startTimeFieldName) / MILLISECONDS_IN_A_SECOND; // seconds
    // Times are reduced to whole seconds, so events within the same second set the same bit.
    long eventTime = inputRec.getLongValue(eventTimeFieldName) / MILLISECONDS_IN_A_SECOND; // seconds
    // The period is configured in milliseconds and converted to seconds. For example, 300000
    // becomes 300, which is one bit per second over five minutes.
    int bitVectorPeriod = Integer.parseInt(bitVectorPeriodStr) / MILLISECONDS_IN_A_SECOND;  // seconds
    
    // The existing vector is read from the "in" field but written back to "out", so both should
    // normally bind the same field.
    BitVector currentBitVector = (BitVector)outputRec.getObjectValue(in);
    if (currentBitVector == null){
      currentBitVector = new BitVector(bitVectorPeriod);
    }
    
    // The slice start is the start point rounded down to a period boundary. With 300 s, 09:16
    // rounds down to 09:15.
    long currentFirstTimeSliceStartTime = getTimeSliceStartTime(startPointTime, bitVectorPeriod);
    BitVector resultBitVector;
    // An event at or after the slice start sets a bit at its offset in seconds from that start.
    // Event 09:54 against 09:15 sets bit 2340. The vector is changed in place.
    if (eventTime >= currentFirstTimeSliceStartTime) {
    	//if the currentFirstTimeSliceStartTime has not changed - the result bitVector is the same as the input one
    	resultBitVector = currentBitVector;
    	//set the proper bit
    	int eventBit = (int) (eventTime - currentFirstTimeSliceStartTime);
    	resultBitVector.setBit(eventBit);
    }
    else { //eventTime < currentFirstTimeSliceStartTime
    	//shift time slice
    	long eventTimeSliceStartTime = getTimeSliceStartTime(eventTime, bitVectorPeriod);	
    	// An earlier event moves the window back. Event 09:01 has slice start 09:00, which is 900
    	// s, or 3 periods, before 09:15.
    	int timeSlicesBeforeTheCurrentStart = (int) ((currentFirstTimeSliceStartTime - eventTimeSliceStartTime) / bitVectorPeriod);
    	
    	//create the bit vector for the event time slice
      int eventBit = (int) (eventTime - eventTimeSliceStartTime);
    	// The new vector begins at the event's slice. The event sets bit 60 (09:01 minus 09:00),
    	// and the old data is appended at offset 900, so its bits keep their absolute times.
    	resultBitVector = new BitVector(bitVectorPeriod);
    	resultBitVector.setBit(eventBit);
    	// append the previous data
    	int bitVectorSizeBeforeTheCurrentStart = timeSlicesBeforeTheCurrentStart * bitVectorPeriod;
    	resultBitVector.appendBitVector(bitVectorSizeBeforeTheCurrentStart, currentBitVector);
    }
    
    // Always written back, because the earlier-event branch creates a new object.
    outputRec.setObjectValue(out , resultBitVector); 
  }
  
  private long getTimeSliceStartTime(long timeInSeconds, int timeSliceSizeInSeconds) {
	  // Integer division rounds down to a whole multiple of the slice size. 1000 with 300 gives
	  // 900. A zero slice size throws ArithmeticException.
	  return (timeInSeconds / timeSliceSizeInSeconds) * timeSliceSizeInSeconds; 
  }
  
  /**
   * The same steps as doFunc, but taking plain values instead of records, so the shifting logic
   * can be run without records.
   */
  private BitVector doFuncForTests(BitVector inputBitVector, long startPointTime, long eventTime, int bitVectorPeriod) {
	    BitVector outputBitVector;
	    if (inputBitVector == null) {
	    	inputBitVector = new BitVector(bitVectorPeriod);
	    }
	    
	    long currentFirstTimeSliceStartTime = getTimeSliceStartTime(startPointTime, bitVectorPeriod);
	    if (eventTime >= currentFirstTimeSliceStartTime) {
	    	//if the currentFirstTimeSliceStartTime has not changed - the result bitVector is the same as the input one
	    	outputBitVector = inputBitVector;
	    	//set the proper bit
	    	int eventBit = (int) (eventTime - currentFirstTimeSliceStartTime);
	    	outputBitVector.setBit(eventBit);
	    }
	    else { //eventTime < currentFirstTimeSliceStartTime
	    	//shift time slice
	    	long eventTimeSliceStartTime = getTimeSliceStartTime(eventTime, bitVectorPeriod);	
	    	int timeSlicesBeforeTheCurrentStart = (int) ((currentFirstTimeSliceStartTime - eventTimeSliceStartTime) / bitVectorPeriod);
	    	
	    	//create the bit vector for the event time slice
      int eventBit = (int) (eventTime - eventTimeSliceStartTime);
	    	outputBitVector = new BitVector(bitVectorPeriod);
	    	outputBitVector.setBit(eventBit);
	    	// append the previous data
	    	int bitVectorSizeBeforeTheCurrentStart = timeSlicesBeforeTheCurrentStart * bitVectorPeriod;
	    	outputBitVector.appendBitVector(bitVectorSizeBeforeTheCurrentStart, inputBitVector);
	    }
	    return outputBitVector;
  }
  
  private static void test() {
	  Calendar computeDatesCal = Calendar.getInstance();	
	  computeDatesCal.setTimeInMillis(System.currentTimeMillis());
	  // Calendar.MONTH is zero-based, so 1 is February. Calendar.HOUR is the 12-hour field and
	  // keeps the current AM/PM.
	  computeDatesCal.set(Calendar.DAY_OF_MONTH, 3);
	  computeDatesCal.set(Calendar.MONTH, 1);
	  computeDatesCal.set(Calendar.YEAR, 2006);
	  computeDatesCal.set(Calendar.HOUR, 9);
	  computeDatesCal.set(Calendar.MINUTE, 16);
	  // The times are already in seconds here, because doFuncForTests skips the millisecond
	  // conversion that doFunc performs.
	  long startTime = computeDatesCal.getTimeInMillis() / MILLISECONDS_IN_A_SECOND;
	  computeDatesCal.set(Calendar.MINUTE, 54);
	  long eventTime = computeDatesCal.getTimeInMillis() / MILLISECONDS_IN_A_SECOND;
	  
	  int bitVectorPeriod = 5 * 60; //5 minutes
	  BitVectorSetByTimeFunction func = new BitVectorSetByTimeFunction();
	  BitVector resultBitVector = func.doFuncForTests(null, startTime, eventTime, bitVectorPeriod);
	  // The first call starts from null, so a new vector is made and the event after the start
	  // sets its offset bit.
	  resultBitVector.printBitVectorData("Start: 09:16 Event 09:54");
	  
	  computeDatesCal.set(Calendar.HOUR, 10);
	  computeDatesCal.set(Calendar.MINUTE, 12);
	  eventTime = computeDatesCal.getTimeInMillis() / MILLISECONDS_IN_A_SECOND;
	  resultBitVector = func.doFuncForTests(resultBitVector, startTime, eventTime, bitVectorPeriod);
	  resultBitVector.printBitVectorData("Start: 09:16 Event 10:12");
	  
	  computeDatesCal.set(Calendar.HOUR, 9);
	  computeDatesCal.set(Calendar.MINUTE, 1);
	  eventTime = computeDatesCal.getTimeInMillis() / MILLISECONDS_IN_A_SECOND;
	  // An event before the start slice covers the shifting branch, where the old bits are moved
	  // to later positions.
	  resultBitVector = func.doFuncForTests(resultBitVector, startTime, eventTime, bitVectorPeriod);
	  resultBitVector.printBitVectorData("Start: 09:16 Event 09:01");
  }
  
  /**
   * Entry point that only runs the manual test above and prints the resulting vectors.
   */
  public static void main (String[] args) {
	  test();
  }
}
