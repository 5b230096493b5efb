package com.sydalia.shared.loader.productDirectLoad;

/**
 * A row or a table that a product loader could not load into the warehouse.
 */
public class PwLoadException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PwLoadException(String message)
	{
		super(message);
	}

	/**
	 * The cause keeps the SQLException, where LoaderError.getSQLException can find it.
	 */
	public PwLoadException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
