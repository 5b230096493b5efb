package com.sydalia.javaperf.util.math;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MathUtils {

  private static final Trace trace =
    Trace.getInstance(loadClass("com.sydalia.javaperf.util.math.MathUtils"));

  /**
   * Shorthand for two places. See the two-argument overload for how it cuts digits.
   */
  public static double round(double number) {
    return round(number, 2);
  }

  /**
   * Truncates toward negative infinity rather than rounding to nearest. With places 2, 2.349 gives
   * 2.34 and -1.231 gives -1.24.
   */
  public static double round(double number, int places) {
    double trunc = Math.pow(10, places);
    return Math.floor(number*trunc)/trunc;
  }

  /**
   * Linear interpolation or extrapolation through (t0,s0) and (t1,s1), evaluated at ti.
   */
  public static double getYInterceptSize(
    double t0, double s0, double t1, double s1, double ti) {
    double retVal = 0;
    double slope = 0;
    double intercept = 0;
    
    // If t0 == t1 the slope is infinite or NaN, and the method returns 0 instead of a point.
    slope = (s1-s0)/(t1-t0);
    if (!Double.isInfinite(slope) && !Double.isNaN(slope)) {
      intercept = s1-(slope*t1);
      retVal = (slope*ti)+intercept;
    }
    
    return retVal;
  }
  
  /**
   * This method takes two lists of data points, one for time (x axis) and one
   * for total size (y axis) and returns a set of data points (y axis) 
   * representing the rate between consecutive points, multiplied by 60.
   * @param times The points on the x axis.
   * @param sizes The points on the y axis.
   * @param first_time The initial time value.
   * @param first_size The initial size value.
   * @return The points on the y axis of an averaged rate line.
   */
  public static List getRateLineData(
    List times, List sizes, double first_time, double first_size) {
    int list_idx = 0;
    int size_n = times.size();
    Double rateToAdd = null;
    double tempSize = 0;
    double tempLastSize = first_size;
    double tempTime = 0;
    double tempLastTime = first_time;
    double tempRate = 0;
    List resultList = new ArrayList();
    
    // The first point has no predecessor, so its rate is a placeholder 0. The second point's rate
    // then overwrites that slot, so the first two entries are always equal. For example, times
    // 0,60,120 and sizes 0,10,30 give 10*60/60=10 per slot, producing 10, 10, 20.
    for (Iterator size_iter = sizes.iterator();
         size_iter.hasNext(); ) {
      tempSize = ((Double) size_iter.next()).doubleValue();
      tempTime = ((Double) times.get(list_idx)).doubleValue();
      
      if (list_idx != 0) {
        tempRate = ( (tempSize-tempLastSize) / (tempTime-tempLastTime) ) * 60;
        // A repeated time value gives a zero denominator. In that case the whole result becomes
        // zeros sized to times rather than a partial list.
        if (Double.isInfinite(tempRate) || Double.isNaN(tempRate)) {
          resultList = getZeroList(size_n);
          return resultList;
        }
        rateToAdd = new Double(tempRate);
        if (list_idx == 1) {
          resultList.set(0, rateToAdd);
        }
      }
      else {
        rateToAdd = new Double(0);
      }
      resultList.add(rateToAdd);
      
      tempLastSize = tempSize;
      tempLastTime = tempTime;
      list_idx++;
    }
    
    return resultList;
  }
  
  /**
   * Returns -1 when no element is strictly positive, including for an empty list. Negative values
   * are skipped like zeros.
   */
  public static int getFirstPositiveIndex(List l) {
    int retIdx = -1;
    Double temp = null;
    
    for (int i = 0; i < l.size(); i++) {
      temp = (Double) l.get(i);
      if (temp.doubleValue() > 0) {
        retIdx = i;
        break;
      }
    }
    return retIdx;
  }
  
  /**
   * Calculates the slope of the line through the first and last of the
   * given (x,y) data pairs.
   * @param x The x axis data series
   * @param y The y axis data series
   * @param trimZeros If true then the pairs with zero y values at the
   *        beginning of the data series are dropped before the slope is
   *        computed.
   * @param computeSlopeUsingNumAggIntervals If true (and trimZeros is true)
   *        the x values of the kept pairs are replaced by their interval
   *        numbers 1, 2, 3 ...
   * @return The line slope of the data given.
   */
  public static double getLineSlope(
    List x, List y, boolean trimZeros, boolean computeSlopeUsingNumAggIntervals) {
    
    if (x == null || y == null) {
      trace.log(TraceLevel.DEBUG, "getLineSlope unexpected null lists");
      return 0;
    }
    // Both list checks are repeated in the two-argument overload. This pre-check only makes the
    // trimming path return 0 early.
    if (x.size() != y.size() || x.size() <= 0) {
      trace.log(TraceLevel.DEBUG, "getLineSlope unexpected mismatched list " +
                                  "sizes");
      return 0;
    }
    
    if (!trimZeros) {
      return MathUtils.getLineSlope(x,y);
    }
    else {
      Iterator yIt = y.iterator();
      Iterator xIt = x.iterator();
      List newX = new ArrayList();
      List newY = new ArrayList();
      Double dy, dx;
      int zeroCount = 0;
      int intervalCount = 1;
      boolean done = false;

      while (yIt.hasNext()) {
        dy = (Double) yIt.next();
        dx = (Double) xIt.next();
        // Once done is set, a later zero y is kept as a real data point.
        if (!done && dy.doubleValue() == 0) {
          zeroCount++;
        }
        else { // based on intervals or time (default)?
          done = true;
          // Renumbering starts at 1 with the first kept pair. For example, kept pairs at times 300
          // and 900 become x = 1 and 2, so the slope is per interval rather than per time unit.
          if (computeSlopeUsingNumAggIntervals) {
            dx = new Double(intervalCount++);
          }
          newX.add(dx);
          newY.add(dy);
        }
      }
      
      trace.log(TraceLevel.DEBUG, "getLineSlope trimmed " + zeroCount +
        " zeros from the beginning of the Y values line");
      // If every y was zero, the new lists are empty and the overload returns 0.
      return MathUtils.getLineSlope(newX, newY);
    }
    
  }
  
  /**
   * Uses only the first and last pairs, not a least-squares fit. Equal end x values give 0.
   */
  public static double getLineSlope(List x, List y) {
    
    double slope = 0.0d;
    
    if (x == null || y == null) {
      trace.log(TraceLevel.DEBUG, "getLineSlope unexpected null lists");
      return slope;
    }
    if (x.size() != y.size() || x.size() <= 0) {
      trace.log(TraceLevel.DEBUG, "getLineSlope unexpected mismatched list sizes");
      return slope;
    }

    double y1 = ((Double) y.get(0)).doubleValue();
    double y2 = ((Double) y.get(y.size()-1)).doubleValue();
    double x1 = ((Double) x.get(0)).doubleValue();
    double x2 = ((Double) x.get(x.size()-1)).doubleValue();
    
    if ((x1-x2) != 0) {
      slope = (y1-y2)/(x1-x2);
    }

    return slope;
  }
  
  /**
   * Method that fits a Y=b'X+a linear regression to a set 
   * of raw (x, y) data points.
   *
   * Formulas for Linear Regression:
   * <pre>
   * &nbsp;
   * The equation Y = a' + b'X is found, where a' is the Y intercept
   * and b' is the slope.  These values should be calculated as follows:
   * 
   *        n * SIGMA(x*y) - SIGMA(x) * SIGMA(y)
   *  b' = -------------------------------------
   *         n * SIGMA(x^2) - (SIGMA(x))^2
   * 
   *                   SIGMA(y)       b' (SIGMA(x))
   *         a' =   ------------   -   -------------
   *                      n               n
   * </pre>
   */
  public static List getTrendLineData(List x, List y) {
    
    List resultList = null;
    double sx = 0;
    double sxx = 0;
    double sy = 0;
    double sxy = 0;
    double a, b;
    a = b = 0;
    int size_n = 0;
    int start_idx = 0;
    
    if (x == null || y == null || x.size() != y.size() || x.size() <= 0) {
      trace.log(TraceLevel.DEBUG, "Mismatched list sizes, or no data for " +
        "regression line");
    }
    else {
      // Points before the first positive y are left out of the fit. They are refilled with zeros
      // at the end.
      start_idx = getFirstPositiveIndex(y);
      if (start_idx < 0) { // no data for calculation (all zeros)
        return null;
      }
      
      size_n = x.size() - start_idx;
      sx = getSum(x, start_idx);
      sxx = getSumSquares(x, start_idx);
      sy = getSum(y, start_idx);
      sxy = getProduct(x, y, start_idx);
      
      // Attempt to fit the data to a line equation.
      // Using the formulas defined above.
      b = ((size_n * sxy) - (sx * sy) ) / ((size_n * sxx) - (sx * sx));
      
      // A zero denominator occurs when all fitted x values are equal, or when only one point is
      // fitted. That case yields a list of zeros.
      if (Double.isInfinite(b) || Double.isNaN(b)) {
        resultList = MathUtils.getZeroList(size_n);
      }
      else {
        a = (sy - (b * sx)) / (new Integer(size_n).doubleValue());
        
        if (Double.isInfinite(a) || Double.isNaN(a)) {
          resultList = MathUtils.getZeroList(size_n);
        }
        else {
          // the line fits the data, so add data to the result list
          resultList = new ArrayList();
          double tempVal = 0;
          for (int n = 0; n < size_n; n++) {
            tempVal = (b * ((Double) x.get(start_idx + n)).doubleValue()) + a;
            // Negative fitted values are clamped to 0, so the line never drops below the axis.
            if (tempVal < 0) {
              resultList.add(new Double(0));
            }
            else {
              resultList.add(new Double(tempVal));
            }
          }
        }
      }
    }

    // pad zeros to data list to make as many data points as in original data
    // list (to correctly display graph).
    if (start_idx > 0) {
      resultList.addAll(0, getZeroList(x.size() - size_n));
    }

    return resultList;
  }
  
  public static double getSum(List data) {
    return getSum(data, 0);
  }
  
  /**
   * A negative start returns 0. A start at or beyond the size also sums nothing.
   */
  public static double getSum(List data, int start_idx) {
    double retVal = 0;
    
    if (start_idx < 0) {
      return retVal;
    }
    for (int i = start_idx; i < data.size(); i++) {
      retVal += ((Double) data.get(i)).doubleValue();
    }
    
    return retVal;
  }
  
  public static double getSumSquares(List data) {
    return getSumSquares(data, 0);
  }
  
  public static double getSumSquares(List data, int start_idx) {
    double retVal = 0;
    double tempVal = 0;
    
    for (int i = start_idx; i < data.size(); i++) {
      tempVal = ((Double) data.get(i)).doubleValue();
      retVal += (tempVal * tempVal);
    }
    
    return retVal;
  }
  
  public static double getProduct(List data1, List data2) {
    return getProduct(data1, data2, 0);
  }
  
  /**
   * data2 must have at least as many elements as data1.
   */
  public static double getProduct(List data1, List data2, int start_idx) {
    double retVal = 0;
    
    for (int i = start_idx; i < data1.size(); i++) {
      retVal += (((Double) data1.get(i)).doubleValue() * 
                 ((Double) data2.get(i)).doubleValue());
    }
    
    return retVal;
  }
  
  /**
   * With ignore_zeros, averaging starts at the first positive value and stops at the first zero
   * after it. Negative values inside that run are included. For example, 0,4,2,0,9 averages 4 and
   * 2 to give 3.
   */
  public static double getAverage(List list, boolean ignore_zeros) {
    int count = 0;
    int idx = 0;
    double sum = 0;
    double tempVal = 0;
    double retVal = 0;
    
    if (ignore_zeros) {
      idx = getFirstPositiveIndex(list);
    }
    
    if (idx >= 0) {
      for (int i = idx; i < list.size(); i++) {
        tempVal = ((Double) list.get(i)).doubleValue();
        if (ignore_zeros && tempVal == 0) {
          break;
        }
        sum += tempVal;
        count++;
      }
    }
    
    // An empty list, or one with no positive value under ignore_zeros, averages to 0.
    retVal = (count == 0) ? 0 : (sum/count);
    return retVal;
  }
  
  public static List getZeroList(int size) {
    List retList = new ArrayList();
    for (int i = 0; i < size; i++) {
      retList.add(new Double(0));
    }
    return retList;
  }

  /**
   * Any failure, including a missing class, is rethrown unchecked via rethrow without wrapping.
   */
  static Class loadClass(String className) {
    try {
      try { return Class.forName(className); }
      catch (ClassNotFoundException e) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
    } catch (Throwable t) { throw rethrow(t);
    }
  }

  /**
   * The unchecked cast lets a checked Throwable escape a method that declares none. The return
   * type only lets callers write "throw rethrow(t)".
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

}
