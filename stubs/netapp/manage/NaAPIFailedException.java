// Local replacement for the NetApp Manageability SDK (netapp.manage), for development and tests only.
package netapp.manage;

/** Thrown when the filer runs an API call and it fails; errno is the ONTAPI error number. */
public class NaAPIFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int errno;

	public NaAPIFailedException(String reason, int errno)
	{
		super(reason);
		this.errno = errno;
	}

	public int getErrno()
	{
		return errno;
	}
}
