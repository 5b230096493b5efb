package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageXml;

import org.jdom.Element;

/**
 * this class represents the process of a process. it deriverd from
 * the concept of the process bar.
 * it consists of a description, a current location indicator and a
 * total progress indicator.
 */
public class Progress
{
    /**
     * The FINE level of this logger controls all progress tracing in logProgress.
     */
    private static Logger m_logger=LogService.loadLogger(
        "com.sydalia.shared.util.requests.progress",
        null,"IN","INBA",null,null,false,null);

    /**
     * name of the progress in the session (attribute)
     */
    public static final String SESSION_NAME	= "__progress";

    /**
     * possible setting of the response. the progress XML.
     */
    public static final String ELEMENT_PROGRESS = 	"progress";

    /**
     * a status message of the progress. - the description
     */
    public static final String ELEMENT_STATUS	= 	"status";

    /**
     * a description of the progress total
     */
    public static final String OUT_OF	= 	"out-of";

    /**
     * a description of the progress current status
     */
    public static final String CURRENT	= 	"current";

    /**
     * describes a single step in the progress
     */
    public static final String STEP	= 		"step";

    /**
     * the total of the progress
     */
    private int m_total;

    /**
     * the current position of the progress
     */
    private int m_current=0;

    /**
     * the message text of the status
     */
    private UiMessage m_uiMessage;

    /**
     * the name of the progress
     */
    private String m_name;

    /**
     * described if the message of the progress was set before
     */
    private boolean m_messageSet;

    /**
     * true if the total of the progress was set
     */
    private boolean m_totalWasSet=false;


	/**
	 * the constructor. can be used in case setStatus will not be called
	 * @param current initial current value of the progress
	 * @param total total size of the progress
	 * @param uiMessage progress description in the GUI.
	 */
	public Progress(int current,
			int total,
			UiMessage uiMessage,
			String name) throws PssInternalException
	{
		m_current=current;
		m_uiMessage=uiMessage;
		m_name=name;

		setTotal(total,"progress creation");
	}

	/**
	 * constructor - creates progress with the default message and the
	 * given total.
	 */
	public Progress(int total,String name) throws PssInternalException
	{
		super();

		// gets the default progress message

		m_name=name;
		// The total set by setTotal must be positive, or checkSane throws an exception.
		m_uiMessage=new UiMessage(11100);
		m_uiMessage.setParameter("details","");

		setTotal(total,"progress creation");
	}

	/**
	 * checks that the sizes are valid
	 */
	private void checkSane() throws PssInternalException
	{
        // Every mutator except setCompleted and setInitialProgressMode ends with this check. After
        // a change, a total of 0 or less, or a current outside the range 0 to total, raises
        // InfraException. The field values are still changed, however.
        if(m_total <= 0)
        	throw new InfraException(null,
        		new StringBuffer()
				.append("invalid progress size (").append(m_total).append(")")
				.toString());

        if(m_current > m_total || m_current < 0)
        	throw new InfraException(null,
        		new StringBuffer()
				.append("invalid progress (")
				.append(m_current)
				.append("/")
				.append(m_total)
				.append(")")
				.toString());
	}

	/**
	 * sets the total of the progress. should be called first.
	 */
	private void setTotal(int total,String description) throws PssInternalException
	{
		m_total=total;
		m_totalWasSet=true;

		logProgress(this,new StringBuffer()
			.append("set total - ")
			.append(description)
			.toString());

		checkSane();
	}
	/**
	 * adds an amount to the total of the progress.
	 * @param amount amount to adds
	 * @param description why this incrementation. used for debug.
	 */
	public void addToTotal(int amount,String description) throws PssInternalException
	{
        // if total was not set - sets it instead

        if(m_totalWasSet)
            m_total+=amount;
        else
        {
		    // The first addToTotal after setInitialProgressMode replaces the total instead of
		    // adding to it.
		    m_total=amount;
		    m_totalWasSet=true;
        }

		logProgress(this,new StringBuffer()
			.append("add to total - ")
			.append(description)
			.toString());

		checkSane();
	}

	/**
	 * adds an amount to the current status of the progress.
	 * @param amount amount to adds
	 * @param description why this incrementation. used for debug.
	 */
	public void addToCurrent(int amount,String description) throws PssInternalException
	{
		// A negative amount is accepted as long as the result stays at 0 or more.
		m_current+=amount;

		logProgress(this,new StringBuffer()
			.append("add to current - ")
			.append(description)
			.toString());

		checkSane();
	}

	/**
	 * sets the process to be completed
	 */
	public void setCompleted()
	{
		// all was done. sets the progress to 100%.
		m_current=m_total;

		logProgress(this,"completed");
	}

	/**
	 * returns if the progress is completed
	 */
	public boolean isCompleted()
	{
		// The check against a total of 0 only matters for a progress whose total was never
		// checked. checkSane rejects a total of 0 elsewhere.
		if(m_total == 0)
			return false;

		if(m_current < m_total)
			return false;

		return true;
	}

	/**
	 * returns the xml element acoording to the progresss
	 * note:
	 * <code>
	 * rc == progress -
	 * 	step
	 * 		CURRENT = normalized current (out of 1000000)
	 * 		OUT_OF = 1000000
	 *
	 * 	status
	 * 		(UI message structure)
	 *
	 * </code>
	 */
	public Element toXml() throws PssInternalException
	{
		Element progress=new Element(ELEMENT_PROGRESS);

		// gets the step to describe the progress.

		addProgressStep(progress);

		// gets the status:

		progress.addContent(UiMessageXml.toXml(m_uiMessage,ELEMENT_STATUS));

		return progress;
	}

	/**
	 * describes the progress of the proceess (number out of number)
	 */
	public String toString()
	{
		return new StringBuffer()
			.append("progress ")
			.append(m_name)
			.append(" ")
			.append(m_current)
			.append("/")
			.append(m_total)
			.toString();

	}

	/**
	 * gets the gui normaized weight (between 0 and 1000000)
	 */
	public int getGuiNormalizedWeight(int weight)
	{
		int cur;

		// Scales a weight to a value out of 1,000,000. For example, a weight of 30 with a total of
		// 120 gives 250000. The float math loses precision once values go past about 2^24.
		if(m_total == 0)
			cur=0;
		else
			cur=(int)((((float)weight/(float)m_total))*1000000F);

		return cur;
	}


	/**
	 * adds a proress to the progress XML.
	 */
	private void addProgressStep(Element progress)
	{
		Element step=new Element(STEP);
		progress.addContent(step);

		Element current=new Element(CURRENT);
		Element total=new Element(OUT_OF);

		step.addContent(current);
		step.addContent(total);

		current.setText(new Integer(getGuiNormalizedWeight(m_current)).toString());
		// The GUI always receives a step out of a fixed 1,000,000, whatever the real total is.
		total.setText("1000000");
	}

	/**
	 * sets the ui message describing the progress
	 */
	public void setUiMessage(UiMessage desc)
    {
		// desc must not be null, because getTextSafe is called on it before it is stored.
		logProgress(this,new StringBuffer()
			.append("set ui ")
			.append(desc.getTextSafe())
			.toString());

		m_uiMessage=desc;

		m_messageSet=true;
    }

	/**
	 * sets the status (current out of total) of the progress.
	 */
	public void setStatus(int current,int total,String description) throws PssInternalException
	{
		m_total=total;
		m_totalWasSet=true;

		m_current=current;

		logProgress(this,new StringBuffer()
			.append("set status - ")
			.append(description)
			.toString());

		checkSane();
	}

	/**
	 * return the current ui description
	 */
	public UiMessage getUiMessage()
	{
		return m_uiMessage;
	}

	/**
	 * returns the current position in the progress
	 */
	public int getCurrent()
	{
		return m_current;
	}

	/**
	 * returns the current percent of the progress (out of 100)
	 */
	public int getCurrentPercent()
	{
		if(m_total == 0)
			return 0;

        // current*100 can overflow int when current is above about 21 million.
        return (m_current*100)/m_total;
	}

	/**
	 * sets the current position in the progress
	 */
	public void setCurrent(int current,String description) throws PssInternalException
	{
		m_current=current;

		logProgress(this,new StringBuffer()
			.append("set current - ")
			.append(description)
			.toString());

		checkSane();
	}

	/**
	 * gets the total of the progress
	 */
	public int getTotal()
	{
		return m_total;
	}

	/**
	 * sets this progress to be at its initial status
	 */
	public void setInitialProgressMode()
	{
		// remote the total status,
		m_totalWasSet=false;
	}

	/**
	 * logs the progress and the action that took place;
	 */
	public static void logProgress(	Progress progress,
									String description)
	{
		if(m_logger.isLoggerLevelEnabled(Level.FINE) == false)
			return;

		// The new Exception is not thrown. It is passed only so the log shows the caller's stack
		// trace.
		m_logger.fine(
			new StringBuffer()
				.append("action (")
				.append(description)
				.append(") on progress (")
				.append(progress.toString())
				.append("\n object id:")
				.append(progress.getObjectId())
				.toString(),
			new Exception("this is for viewing the stacktrace"));
	}

	/**
	 * gets the name of the progress
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * sets the name of the progress
	 */
	public void setName(String name)
	{
		m_name=name;
	}

	/**
	 * clones the object
	 */
	public Object deepClone() throws PssInternalException
	{
		// The constructor runs checkSane, so cloning a progress that is out of range throws an
		// exception. The clone's message-set flag starts as false.
		Progress cloned=new Progress(m_current,
			m_total,
			m_uiMessage.deepClone(),
			m_name);

		// sets the clone to be at the same position as this

		cloned.m_totalWasSet=m_totalWasSet;

		return cloned;
	}

	private String getObjectId()
	{
		// Uses Object.toString so that log lines can tell different instances apart, even when
		// they have the same name and values.
		return super.toString();
	}

	/**
	 * returns if the progress message was set.
	 */
	public boolean isMessageSet()
	{
		return m_messageSet;
	}
}
