/*
 * Keeps an error's code, text, type and optional details and renders them as an error element with
 * code, description, type and, when set, details children.
 */
package com.sydalia.infra.dialogs.utils;

import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

/**
 * The error element of a dialogs response: its code, text, type and details.
 */
public class DialogsErr
{
	private int m_code;
	private String m_text;
	private String m_type;
	private String m_details;

	/**
	 * The "no error" status.
	 */
	public DialogsErr()
	{
		// Code 0 with empty text and type and no details is what the no-error element is built
		// from.
		this(0, "", "", null);
	}

	public DialogsErr(int code, String text, String type, String details)
	{
		m_code = code;
		m_text = text;
		m_type = type;
		m_details = details;
	}

	public DialogsErr(UiMessage message, String type)
	{
		this(message.getCode(), message.getTextSafe(), type, null);
	}

	public Element getErrorElement()
	{
		Element error = new Element("error");
		error.addContent(new Element("code").setText(String.valueOf(m_code)));
		error.addContent(new Element("description").setText(m_text));
		error.addContent(new Element("type").setText(m_type));
		// When details are null the details child is left out, not written empty.
		if (m_details != null)
		{
			error.addContent(new Element("details").setText(m_details));
		}
		return error;
	}

	/**
	 * This ignores this instance's fields and always returns a new code-0 element.
	 */
	public Element getNoError()
	{
		return new DialogsErr().getErrorElement();
	}
}
