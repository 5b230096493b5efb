package com.sydalia.javaperf.install;

/* Look at the base class 'I3OutputEvent' for this class's properties:
 * protected int code = 0;
 * protected String message = null;
 * protected String params = null;
 * protected I3InputParams inputParams = null;
 * 
 * These are set as follows:
 * ErrorEvent error = new ErrorEvent({@link I3InputParams}); // ctor that take I3InputParams
 * error.setMessage(String message); // i.e. with %MyParam% somewhere in the message
 * error.setCode(int code); // your app code
 */
public class ErrorEvent extends I3OutputEvent
{
	private static final long serialVersionUID = 1L;

	public ErrorEvent(I3InputParams input)
	{
		super(input);
	}

	//input must not be null when a Throwable is passed, its message is stored in it.
	public ErrorEvent(I3InputParams input, Throwable t)
	{
		// The base constructor stores the same map, so the ERROR_MESSAGE put below also reaches
		// this event's parameters.
		super(input);
		if(t != null)
		{
			input.put("ERROR_MESSAGE", t.getMessage()); //referenced in messages as %ERROR_MESSAGE%
		}
	}

	public ErrorEvent()
	{
		super();
	}

	public String getEvent()
	{
		StringBuffer event = new StringBuffer();
		// Output starts with a "+FAIL" line, then the coded message block built by
		// getCodedMessage.
		event.append(PLUS).append(FAILURE).append(NEWLINE);
		event.append(this.getCodedMessage());
		return event.toString();
	}
}
