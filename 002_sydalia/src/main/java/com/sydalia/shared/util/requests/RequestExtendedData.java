package com.sydalia.shared.util.requests;

/**
 * The handler, request type (code) and request id that a request was called with.
 */
public class RequestExtendedData {
	/**
	 * Set only by the constructor; there are no setters.
	 */
	private Handler m_handler;
	private String m_code;
	private String m_id;

	public RequestExtendedData(Handler handler, String code, String id) {
		m_handler = handler;
		m_code = code;
		m_id = id;
	}

	public Handler getHandler() {
		return m_handler;
	}

	public String getCode() {
		return m_code;
	}

	/**
	 * @return the request id, or null when the request had none
	 */
	public String getId() {
		return m_id;
	}
}
