// Local replacement for the EMC Centera SDK (com.filepool.fplibrary), for development and tests only.
package com.filepool.fplibrary;

/** Error with a Centera SDK error code (negative numbers, e.g. -10021 = clip not found). */
public class FPLibraryException extends Exception
{
	private static final long serialVersionUID = 1L;

	static final int FP_PARAM_ERR = -10006;
	static final int FP_ATTR_NOT_FOUND_ERR = -10018;
	static final int FP_WRONG_REFERENCE_ERR = -10019;
	static final int FP_CLIP_NOT_FOUND_ERR = -10021;
	static final int FP_FILESYS_ERR = -10027;
	static final int FP_OPERATION_NOT_ALLOWED = -10204;

	private final int errorCode;

	FPLibraryException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	FPLibraryException(int errorCode, Throwable cause)
	{
		super(cause.toString(), cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorString()
	{
		return getMessage();
	}
}
