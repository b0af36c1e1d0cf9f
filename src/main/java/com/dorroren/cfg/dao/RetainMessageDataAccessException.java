package com.dorroren.cfg.dao;

/**
 * Checked, unlike RetainConfigDataAccessException, so callers must catch or declare it. It carries
 * the same serialVersionUID value, which causes no conflict because the classes differ.
 */
public class RetainMessageDataAccessException extends Exception {
	/**
	 * The generated servialVersionUID for this serializable class.
	 */
	static final long serialVersionUID = -338751699312576437L;

	/**
	 * Default constructor
	 */
	public RetainMessageDataAccessException()
	{		
	}
	
	/**
	 * Constructor with message parameter.
	 * @param message the detail message.
	 */
	public RetainMessageDataAccessException(String message)
	{
		super(message);
	}

	/**
	 * Constructor with message and existing throwable (nested exceptions) parameters.
	 * @param message the detail message.
	 * @param ex the nested exception.
	 */
	public RetainMessageDataAccessException(String message, Throwable ex)
	{
		super(message, ex);
	}
	
	/**
	 * Constructor with existing throwable (nested exception) parameter.
	 * @param ex the nested exception.
	 */
	public RetainMessageDataAccessException(Throwable ex)
	{
		super(ex);
	}
}
