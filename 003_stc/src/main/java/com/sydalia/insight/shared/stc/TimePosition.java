package com.sydalia.insight.shared.stc;

/**
 * Orders start and end points of activity records along a time line.
 */
public class TimePosition implements Comparable {
	double												time;
	AbstractSmartlinkCollector.ActivityRecord 			record;
	boolean 											isStartTime;

	public TimePosition(AbstractSmartlinkCollector.ActivityRecord aRecord, double aTime, boolean isStart)
	{
		record = aRecord;
		time = aTime;
		isStartTime = isStart;
	}

	/**
	 * Earlier times sort first. At equal times, a start sorts before an end. Points of the same
	 * kind at the same time compare as equal, so their relative order is left to the sorting
	 * algorithm.
	 */
	public int compareTo(Object o) throws ClassCastException
	{
		final int SMALLER = -1;
		final int GREATER = 1;
		final int EQUAL = 0;

		int retVal = GREATER;

		if (!(o instanceof TimePosition))
		{
			throw new ClassCastException();
		}

        TimePosition otherTimePos = (TimePosition) o;
		if (otherTimePos == null)
		{
			return GREATER;
		}
		else
		{
			if (time > otherTimePos.time)
			{
				return GREATER;
			}

			if (time < otherTimePos.time)
			{
				return SMALLER;
			}

			if (time == otherTimePos.time)
			{
				if (record == otherTimePos.record || isStartTime != otherTimePos.isStartTime)
				{
					if (isStartTime == otherTimePos.isStartTime)
					{
						retVal = EQUAL;
					}
					else	// One is start and other is end
					{
						if (isStartTime)
						{
							// This is Start and other is end
							retVal = SMALLER;
						}
						else
						{
							// This is end and other is start
							retVal = GREATER;
						}
					}
				}
				else
				{
					// Points of the same kind at the same time compare as equal
					retVal = EQUAL;
				}
			}

			return retVal;
		}
	}
}
