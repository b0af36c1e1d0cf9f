// Local replacement for the NetApp Manageability SDK (netapp.manage), for development and tests only.
// The filer is the local folder ${stubs.root} (default java.io.tmpdir) + the server name. SnapLock retention
// set for a file path P is recorded in <filer folder>/snaplock/P (content: retention time, seconds since
// 1970). If <filer folder>/users.properties exists (user=password), invokeElem checks the admin user against it.
package netapp.manage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Properties;

/** Connection to a filer, running the ONTAPI calls the archive makes. */
public class NaServer
{
	/** errno the filer answers when a retention time would go back (below the current one or the compliance clock) */
	private static final int EPERM_RETENTION = 30;
	private static final int EAPINOTFOUND = 13005;
	private static final int EINVALIDINPUT = 13115;
	private static final Charset ASCII = Charset.forName("US-ASCII");

	private final File dir;
	private final int majorVersion;
	private final int minorVersion;
	private String user;
	private String password;
	private volatile boolean closed;

	public NaServer(String server, int majorVersion, int minorVersion) throws UnknownHostException
	{
		if (server == null || server.trim().length() == 0)
			throw new UnknownHostException("no filer name");
		dir = new File(System.getProperty("stubs.root", System.getProperty("java.io.tmpdir")),
				server.trim().replaceAll("[^A-Za-z0-9._-]", "_"));
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	/** Login style, transport and port only matter on the wire. */
	public void setStyle(int style)
	{
	}

	public void setTransportType(int transportType)
	{
	}

	public void setPort(int port)
	{
	}

	public void setAdminUser(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	public void close()
	{
		closed = true;
	}

	public NaElement invokeElem(NaElement request) throws NaAuthenticationException, NaAPIFailedException,
			NaProtocolException, IOException
	{
		if (closed)
			throw new IOException("connection to the filer is closed");
		authenticate();
		NaElement results = new NaElement("results");
		if (request.getName().equals("system-get-version"))
		{
			results.addNewChild("version", "ONTAPI " + majorVersion + "." + minorVersion + " (local stub)");
		} else if (request.getName().equals("file-set-snaplock-retention-time"))
		{
			setRetention(request.getChildContent("path"), request.getChildContent("retention-time"));
		} else
		{
			throw new NaAPIFailedException("Unable to find API: " + request.getName(), EAPINOTFOUND);
		}
		return results;
	}

	private void authenticate() throws NaAuthenticationException, IOException
	{
		File users = new File(dir, "users.properties");
		if (!users.isFile())
			return;
		Properties p = new Properties();
		InputStream in = new FileInputStream(users);
		try
		{
			p.load(in);
		} finally
		{
			in.close();
		}
		if (user == null || password == null || !password.equals(p.getProperty(user)))
			throw new NaAuthenticationException("Authorization failed for user " + user);
	}

	private synchronized void setRetention(String path, String time) throws NaAPIFailedException, IOException
	{
		long seconds;
		try
		{
			seconds = Long.parseLong(time);
		} catch (NumberFormatException e)
		{
			throw new NaAPIFailedException("Invalid retention-time: " + time, EINVALIDINPUT);
		}
		if (path == null || path.trim().length() == 0)
			throw new NaAPIFailedException("Invalid path: " + path, EINVALIDINPUT);
		File record = new File(new File(dir, "snaplock"), path);
		if (record.isFile())
		{
			long current = Long.parseLong(new String(Files.readAllBytes(record.toPath()), ASCII).trim());
			if (seconds < current)
				throw new NaAPIFailedException("Cannot decrease the retention time of " + path, EPERM_RETENTION);
		}
		if (seconds < System.currentTimeMillis() / 1000L)
			throw new NaAPIFailedException("Retention time of " + path + " is before the compliance clock", EPERM_RETENTION);
		record.getParentFile().mkdirs();
		Files.write(record.toPath(), String.valueOf(seconds).getBytes(ASCII));
	}
}
