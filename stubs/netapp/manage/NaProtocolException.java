// Local replacement for the NetApp Manageability SDK (netapp.manage), for development and tests only.
package netapp.manage;

/** Thrown when the filer's answer cannot be understood. */
public class NaProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NaProtocolException(String message)
	{
		super(message);
	}
}
