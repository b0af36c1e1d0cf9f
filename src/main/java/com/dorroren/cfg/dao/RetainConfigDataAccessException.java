package com.dorroren.cfg.dao;

/**
 * This exception is thrown when a Configuration Object Layer exception occurs.
 */
public class RetainConfigDataAccessException extends RuntimeException
{
	/**
	 * The generated servialVersionUID for this serializable class.
	 */
	static final long serialVersionUID = -338751699312576437L;

	/**
	 * Default constructor
	 */
	public RetainConfigDataAccessException()
	{		
	}
	
	/**
	 * Constructor with message parameter.
	 * @param message the detail message.
	 */
	public RetainConfigDataAccessException(String message)
	{
		// Unchecked, so DAO methods can throw it without declaring it. NAConfig catches it to fall
		// back to defaults.
		super(message);
	}

	/**
	 * Constructor with message and existing throwable (nested exceptions) parameters.
	 * @param message the detail message.
	 * @param ex the nested exception.
	 */
	public RetainConfigDataAccessException(String message, Throwable ex)
	{
		super(message, ex);
	}
	
	/**
	 * Constructor with existing throwable (nested exception) parameter.
	 * @param ex the nested exception.
	 */
	public RetainConfigDataAccessException(Throwable ex)
	{
		super(ex);
	}		
} // end class RetainConfigDataAccessException
