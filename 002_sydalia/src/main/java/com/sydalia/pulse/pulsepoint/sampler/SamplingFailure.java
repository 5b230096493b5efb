package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Represents a sampling failure for a certain indicator. Each failure is
 * classified by one of the failure categories below.
 * 
 */

public class SamplingFailure {

	/* Failure categories */
	public static final String CATEGORY_NO_CATEGORY = "NO_CATEGORY";
	/**
	 * These strings are the keys of categoryMap; getCategoryString falls back to the raw category
	 * when no key matches.
	 */
	public static final String CATEGORY_XML_RESPOND = "XML_RESPOND";
	public static final String CATEGORY_COMMUNICATION_ERROR = "COMMUNICATION_ERROR";
	public static final String CATEGORY_COMMUNICATION_TIMEOUT_ERROR = "TIMEOUT_ERROR";
	public static final String CATEGORY_XML_DOCUMENT_ERROR = "XML_DOCUMENT_ERROR";
	public static final String CATEGORY_ALL_SONS_DISABLED_ERROR = "ALL_SONS_DISABLED_ERROR";

	/* Failure categories to human readable descriptors */
	private static Map<String, String> categoryMap = new HashMap<String, String>();
	static {
		categoryMap
				.put(
						CATEGORY_NO_CATEGORY,
						"Sampling error. Refer to the Inform/Alerts log files.");
		categoryMap.put(CATEGORY_XML_RESPOND,
				"Sampled product returned sampling error response.");
		categoryMap
				.put(
						CATEGORY_COMMUNICATION_ERROR,
						"Unable to communicate with the sampled product. Make sure i3 FocalPoint and the sampled product are running.");
		categoryMap.put(CATEGORY_COMMUNICATION_TIMEOUT_ERROR,
				"The metric sampling was interrupted due to a communication timeout.");
		categoryMap
				.put(
						CATEGORY_XML_DOCUMENT_ERROR,
						"Unable to build the XML document from the returned response of the sampled product. Make sure the sampled product is running correctly.");
		categoryMap
				.put(
						CATEGORY_ALL_SONS_DISABLED_ERROR,
						"Parent metric has not sampled since all its son metrics are disabled. Make sure that at least one son metric is enabled or disable the parent metric as well.");
	}

	private boolean m_disposed = false;
	// The indicator that was not sampled correctly
	private Indicator m_ind;
	private String m_category;

	private String m_description;

	// counting mechanism
	private boolean m_countable;
	/**
	 * Counts only objects built with a non-null description. Reads and writes go through the
	 * synchronized static methods below.
	 */
	private static int objectsCounter = 0;
	private static int maxNumOfSamplingFailureObjects = -1;
	private static int samplingFailureSizeLimit = -1;

	/**
	 * The constructor is private so that creation goes through createSamplingFailure, which
	 * applies the object limit; main calls it directly and so bypasses that limit.
	 */
	private SamplingFailure(Indicator ind, String category, String desc) {
		if (desc != null) {
			m_countable = true;
			this.increaseObjectCounter();
		} else
			m_countable = false;

		m_ind = ind;
		m_category = category;

		// if there is a size limit for the description field - cut it and add
		// "ellipsis" sign
		if ((desc != null) && (samplingFailureSizeLimit > -1)
				&& (desc.length() > samplingFailureSizeLimit)) {
			// The marker is appended after cutting, so the stored text can be up to three
			// characters longer than the limit. With a limit of 5, "abcdefgh" becomes "abcde|||".
			// A limit of 0 keeps only the marker.
			m_description = desc.substring(0, samplingFailureSizeLimit) + "|||";
		} else
			m_description = desc;

	}

	/**
	* controls the object creatin economy.
	* you can define limits on this type of object
	 * default is no limit (-1)
	 * if yu set the object count limit then when the upper limit is reached,
	 * an object with empty description will be created
	 * you can also set the size limit for the description field 
	* (default is no size limit)
	 * 
	 */

	public static SamplingFailure createSamplingFailure(Indicator ind,
			String category, String desc) {
		SamplingFailure rc = null;

		// we are ready to create an object,
		// but maybe you set an upper limit on the maximal number of such objects.
		int limit = getMaxNumOfSamplingFailureObjects();
		// At or over the limit the description is dropped. The object is still returned but is not
		// counted, so the counter stops growing once it reaches the limit. The check and the later
		// increment are separate steps, so concurrent callers can push the count past the limit.
		if ( (limit != -1) && (getObjectCounter() >= limit) ) {	
			// create a SamplingFailure object with no description
			rc = new SamplingFailure(ind, category, null);
		} else {
			// create aregular SamplingFailure object
			rc = new SamplingFailure(ind, category, desc);
		}
		return rc;
	}

	/**
	* creates a SamplingFailure object with no description and with specified category*/
	public static SamplingFailure createSamplingFailureWithNoData(Indicator ind, String category) {
		// A null description means the result is never counted, whatever the limit.
		return createSamplingFailure(ind, category, null);
	}

	/**
	* creates a SamplingFailure object with no description and with the NO_CATEGORY category. */
	public static SamplingFailure createSamplingFailureWithNoData(Indicator ind) {
		return createSamplingFailure(ind, CATEGORY_NO_CATEGORY, null);
	}

	/**
	 * Disposes this object, so that the object counter is decreased when
	 * needed.
	 */

	public void finalizer() {
		dispose();
	}

	/**
	 * dispose needs to decrease the objectCounter only in non dispose state, we need
	 * a mechanism that will ensure that we *always* call dispose only once.
	 */
	private synchronized void dispose() {
		if (!m_disposed) {
			if (m_countable)
				decreaseObjectCounter();
			m_disposed = true;
		}
	}

	/**
	* More correct mechanism for disposing an SamplingFailure object */
	public static void release(SamplingFailure samplingFailure) {
		// A null argument is ignored.
		if (samplingFailure != null) {
			samplingFailure.dispose();
		}
	}

	/**
	 * methods to handle the object counter
	 */

	public static synchronized int getObjectCounter() {
		return objectsCounter;
	}

	public static synchronized void increaseObjectCounter() {
		objectsCounter += 1;
	}

	public static synchronized void decreaseObjectCounter() {
		objectsCounter -= 1;
	}

	/**
	 * methods to handle the maxNumOfSamplingFailureObjects
	 */

	/**
	* @return Returns the maximum allowed number of SamplingFailure object
	 */
	public static int getMaxNumOfSamplingFailureObjects() {
		return maxNumOfSamplingFailureObjects;
	}

	/**
	* @param Set the maximal number of such objects.  Set to -1 for unlimited number of objects */
	public static void setMaxNumOfSamplingFailureObjects(int max) {
		// Only -1 disables the limit; any other negative value counts as reached at once, so every
		// later failure loses its description.
		maxNumOfSamplingFailureObjects = max;
	}

	/**
	 * methods to handle the samplingFailureSizeLimit
	 */

	/**
	 * @return Returns the maximum allowed size of the SamplingFailure m_description field
	 */
	public static int getSamplingFailureSizeLimit() {
		return samplingFailureSizeLimit;
	}

	/**
	 * @param Set the allowed size of the SamplingFailure m_description field
	 *                Set to -1 for unlimited size limit
	 */
	public static void setSamplingFailureSizeLimit(int max) {
		// Only values above -1 take effect, so every negative value means no size limit.
		samplingFailureSizeLimit = max;
	}

	/**
	 * Get the status of the SamplingFailure objects so it can be displayed in the ivp.
	 * @return
	 */
	public static IVPInfoMessage ivpGetSamplingFailureIVPStatus() {

		// create the properties list for the IVP info message
		Properties properties = new Properties();

		// get the statistics to the properties members
		properties.setProperty("maxNumOfSamplingFailureObjects",
				getMaxNumOfSamplingFailureObjects() + "");
		properties.setProperty("SamplingFailureSizeLimit",
				getSamplingFailureSizeLimit() + "");
		// The properties are read one after another without a lock, so under concurrent creation
		// they are not a consistent snapshot.
		properties.setProperty("objectCounter", getObjectCounter() + "");

		// create the IVPInfoMesage object
		IVPInfoMessage infoMessage = new IVPInfoMessage(
				"com.sydalia.pulse.pulsepoint.sampler.samplingFailure.pool",
				"_none_",
				"SampilngFailure objects statistics (how many created, what are the limits)",
				"DEFAULT_OBJECT_TYPE", properties);

		// return the IVPInfoMesage object
		return infoMessage;

	}

	/**
	 * Get sampling failure ivp infrastructure string 
	 * for display on the screen when running the IVP
	 */
	public String toIvpInfraString() {
	
		String rc = "";
	
		rc += (m_ind != null ? m_ind.samplerName : "");
		rc += (m_ind != null ? 
			" - Sample Time:   "
				+ new Date(m_ind.getActualSampleTime()).toString() + "\n"
			: "");
		rc += " - Failure:       " + getCategoryString(m_category) + "\n\n";
	
		return rc;
	
	}

	/**
	 * Return the human readable string associated with a failure category
	 */
	public static String getCategoryString(String category) {
		String str = categoryMap.get(category);
		// An unknown or null category is shown as it is, so null prints as "null".
		return (str != null ? str : category);
	}

	/**
	 * get a string description of the failure associated with this indicator.
	 * you should override this function if you want to include
	 * samplingFailure data that you have described in the sublass's 
	 * fields.
	 * 
	 */
	public String toString() {
		String rc = "";

		rc += (m_ind != null ? m_ind.samplerName : "");
		rc += (m_ind != null ? 
			" - IndicatorType: " + m_ind.getIndicatorType() + "\n"
			: "");
		rc += (m_ind != null ? 
			" - IndDataSource: " + m_ind.getDataSource() + "\n"
			: "");
	
		rc += (m_ind != null ? 
				" - Sample Time:   "
					+ new Date(m_ind.getActualSampleTime()).toString() + "\n"
				: "");
		rc += " - Failure:       " + m_category + " - "
				+ getCategoryString(m_category) + "\n";
		// An uncounted object prints "null" here because its description was dropped.
		rc += " - Description:   " + m_description + "\n\n";

		return rc;
	}

	/*
	 * manual test of the object counting mechanism
	*/

	public static void main(String[] args)  {

		System.out.println("before A counter=" + getObjectCounter());
		
		// Direct construction still increments the counter because the description is non-null.
		SamplingFailure sf = new SamplingFailure(null, "my category", "my desc");
		System.out.println("sf=" + sf.toString());
		System.out.println("after A counter=" + getObjectCounter());
		
		SamplingFailure sf2 = SamplingFailure.createSamplingFailure(null, CATEGORY_NO_CATEGORY, "xxxxxx");
		System.out.println("after B  counter=" + getObjectCounter());
		
		sf2.dispose();
		System.out.println("after B dispose counter=" + getObjectCounter());
		
		// The second dispose is a no-op, so the printed counter is unchanged.
		sf2.dispose();
		System.out.println("after B redispose counter=" + getObjectCounter());

		sf.dispose();
		sf = null;
		System.out.println("after A null counter=" + getObjectCounter());

		// The large allocation and the explicit gc only show that collection leaves the counter
		// untouched, because nothing run by the collector decrements it.
		int [] vec = new int[10000000];
		Runtime.getRuntime().gc();
		try  { Thread.sleep(1000); } catch (InterruptedException ex) { }
		System.out.println("after A GC counter=" + getObjectCounter());
		
		// keep the array reachable until after the GC
		vec[0] = 5;
		
	
	}

}
