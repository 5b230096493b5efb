/*
 * Fixed set of four web application types, each registered in the enum base class under its
 * display name.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.shared.util.enums.base.I3Enum;

public class WebApplicationTypeEnum extends I3Enum {

	/**
	 * Protected, so the only values are the four constants below plus any a subclass creates.
	 */
	protected WebApplicationTypeEnum(String i_typeName) {
		super(WebApplicationTypeEnum.class, i_typeName);
	}

	public static final WebApplicationTypeEnum SIEBEL = new WebApplicationTypeEnum("Siebel");
	public static final WebApplicationTypeEnum PEOPLESOFT = new WebApplicationTypeEnum("PeopleSoft");
	public static final WebApplicationTypeEnum WEB = new WebApplicationTypeEnum("Web");
	public static final WebApplicationTypeEnum OA = new WebApplicationTypeEnum("Oracle Applications");

}
