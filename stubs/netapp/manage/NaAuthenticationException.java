// Local replacement for the NetApp Manageability SDK (netapp.manage), for development and tests only.
package netapp.manage;

/** Thrown when the filer refuses the administrative user or password. */
public class NaAuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NaAuthenticationException(String message)
	{
		super(message);
	}
}
