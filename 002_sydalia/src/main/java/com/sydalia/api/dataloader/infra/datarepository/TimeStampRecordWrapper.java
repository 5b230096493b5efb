package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecordImp;

/**
 * Wrapper of a ReadOnlyRecord that attaches a time stamp to the record.
 */
public class TimeStampRecordWrapper
	extends ReadOnlyRecordImp
	implements Comparable<TimeStampRecordWrapper> {

	/**
	 * The time stamp field initializer runs after super, so the stamp is the construction time.
	 */
	public TimeStampRecordWrapper(ReadOnlyRecord aRecord) {
		super(aRecord);
	}

	/**
	 * Milliseconds since the epoch; changed only by restamp.
	 */
	protected long timeStamp = System.currentTimeMillis();

	public String toString() {
		return new StringBuffer()
			.append(this.innerRecord.toString())
			.append("[Stamp=")
			.append(this.timeStamp)
			.append("]")
			.toString();
	}
	/**
	 * Create a record that wraps the specified in another time stamp wrapper
	 */
	public ReadOnlyRecord createNew(ReadOnlyRecord aRecord) {
		// Each wrapper gets its own stamp taken at creation.
		return new TimeStampRecordWrapper(aRecord);
	}

	/**
	 * Compare this record to another by compare the time stamp.
	 */
	public int compareTo(TimeStampRecordWrapper other) {
		// Positive when this record was stamped later, so sorting puts older records first.
		int res = Long.compare(this.timeStamp, other.timeStamp);
		return res;
	}

	public void restamp() {
		// Moves the record to the current time, changing its order relative to others.
		this.timeStamp = System.currentTimeMillis();
	}
}
