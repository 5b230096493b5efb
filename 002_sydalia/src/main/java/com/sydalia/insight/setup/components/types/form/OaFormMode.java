/*
 * Defines two form modes, listener and servlet, as code constants whose resource text keys start
 * with "OA_FORM_MODE_".
 */
package com.sydalia.insight.setup.components.types.form;

import com.sydalia.shared.util.collection.Code;

public class OaFormMode extends Code
{
	public static final OaFormMode LISTENER = new OaFormMode("forms_listener");
	public static final OaFormMode SERVLET  = new OaFormMode("forms_servlet");
	
	protected OaFormMode(String i_code)
	{
		super(i_code);
	}

	@Override
	protected String getResourceTextPrefix()
	{
		return "OA_FORM_MODE_";
	}
}
