// Local stand-in for a Hitachi Content Archive Platform (HCAP) node, for development and tests only: the HTTP calls
// of the hitachi engine (com.dorroren.engine.hcap), answered from the folder ${stubs.root} (default java.io.tmpdir)
// + the server name. It speaks plain HTTP/1.1 on a ServerSocket, one request per connection, so that its response
// headers keep the exact names the engine looks up ("Content-Length").
//   HEAD, GET /                                  200: the node is up (the engine's testConnection)
//   PUT /fcfs_data/<path>[?retention=<utc s>]    stores an object: 201; 409 if it exists
//   HEAD, GET, DELETE /fcfs_data/<path>          the object (HEAD gives its Content-Length), 404 if there is none;
//                                                DELETE answers 403 while its retention holds, and drops its metadata
//   PUT, GET /fcfs_metadata/<path>/<file>        the object's custom-metadata.xml and retention.txt (utc seconds);
//                                                404 if the object is missing; a GET gives the Content-Type it was
//                                                sent with (kept beside it in <file>.type)
// Usage: java com.hds.hcap.HcapStandIn [port [server name]]   (defaults 8081 and hcap)
package com.hds.hcap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** An HCAP node answering the engine's REST calls from a local folder. */
public class HcapStandIn implements Runnable
{
	private static final String DATA = "/fcfs_data/";
	private static final String METADATA = "/fcfs_metadata/";

	private final ServerSocket server;
	private final File root;

	/** Starts serving on 127.0.0.1:port (0: any free port). */
	public HcapStandIn(int port, String name) throws IOException
	{
		root = new File(System.getProperty("stubs.root", System.getProperty("java.io.tmpdir")), name);
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "HcapStandIn");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		HcapStandIn s = new HcapStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8081, args.length > 1 ? args[1] : "hcap");
		System.out.println("HCAP stand-in on http://127.0.0.1:" + s.getPort() + "/, objects in " + s.root);
		Thread.sleep(Long.MAX_VALUE);
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void stop() throws IOException
	{
		server.close();
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket s = server.accept();
				new Thread(() -> serve(s), "HcapStandIn-request").start();
			} catch (IOException e)
			{
				// closed by stop()
			}
		}
	}

	private void serve(Socket s)
	{
		try (Socket socket = s)
		{
			InputStream in = socket.getInputStream();
			String[] request = line(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = line(in); h.length() > 0; h = line(in))
				headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			byte[] body = body(in, headers);
			String[] target = request[1].replaceFirst("^https?://[^/]*", "").split("\\?", 2);
			String path = URLDecoder.decode(target[0], "UTF-8");
			String query = target.length > 1 ? target[1] : "";
			answer(socket.getOutputStream(), request[0], path, query, body, headers.get("content-type"));
		} catch (RuntimeException | IOException e)
		{
			// a broken request: the connection is dropped
		}
	}

	private void answer(OutputStream out, String method, String path, String query, byte[] body, String type) throws IOException
	{
		if (path.contains("..") || path.contains("\\"))
		{
			respond(out, 400, method, null, 0);
		} else if (path.equals("/") || path.length() == 0)
		{
			respond(out, 200, method, null, 0);
		} else if (path.startsWith(DATA))
		{
			File data = new File(root, path);
			File meta = new File(root, METADATA + path.substring(DATA.length()));
			if (method.equals("PUT"))
			{
				if (data.exists())
				{
					respond(out, 409, method, null, 0);
					return;
				}
				data.getParentFile().mkdirs();
				Files.write(data.toPath(), body);
				if (query.startsWith("retention="))
					write(new File(meta, "retention.txt"), query.substring("retention=".length()) + "\n");
				respond(out, 201, method, null, 0);
			} else if (!data.isFile())
			{
				respond(out, 404, method, null, 0);
			} else if (method.equals("DELETE"))
			{
				if (retained(meta))
				{
					respond(out, 403, method, null, 0);
					return;
				}
				for (File f : meta.isDirectory() ? meta.listFiles() : new File[0])
					f.delete();
				meta.delete();
				data.delete();
				respond(out, 200, method, null, 0);
			} else
			{
				respond(out, 200, method, data, data.length());
			}
		} else if (path.startsWith(METADATA) && path.lastIndexOf('/') > METADATA.length())
		{
			File file = new File(root, path);
			File data = new File(root, DATA + path.substring(METADATA.length(), path.lastIndexOf('/')));
			if (!data.isFile())
			{
				respond(out, 404, method, null, 0);
			} else if (method.equals("PUT"))
			{
				file.getParentFile().mkdirs();
				if (type != null)
					write(new File(file.getPath() + ".type"), type);
				Files.write(file.toPath(), body);
				respond(out, 200, method, null, 0);
			} else
			{
				respond(out, file.isFile() ? 200 : 404, method, file.isFile() ? file : null, file.length());
			}
		} else
		{
			respond(out, 404, method, null, 0);
		}
	}

	/** True while retention.txt names a time (utc seconds) still to come. */
	private static boolean retained(File meta) throws IOException
	{
		File f = new File(meta, "retention.txt");
		if (!f.isFile())
			return false;
		String value = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim();
		return value.matches("\\d+") && Long.parseLong(value) > System.currentTimeMillis() / 1000;
	}

	private static void write(File f, String text) throws IOException
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	private static void respond(OutputStream out, int status, String method, File content, long length) throws IOException
	{
		File type = new File(content + ".type");
		String head = "HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Error") + "\r\n"
				+ (content != null && type.isFile() ? "Content-Type: " + new String(Files.readAllBytes(type.toPath()), StandardCharsets.US_ASCII) + "\r\n" : "")
				+ "Content-Length: " + (content == null ? 0 : length) + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		if (content != null && !method.equals("HEAD"))
			Files.copy(content.toPath(), out);
		out.flush();
	}

	private static String line(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read())
		{
			if (c < 0)
				throw new IOException("connection closed");
			if (c != '\r')
				b.write(c);
		}
		return b.toString("ISO-8859-1");
	}

	/** The request body: Content-Length bytes, or the chunks of a chunked body. */
	private static byte[] body(InputStream in, Map<String, String> headers) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding")))
		{
			for (int n = Integer.parseInt(line(in).split(";")[0].trim(), 16); n > 0; n = Integer.parseInt(line(in).split(";")[0].trim(), 16))
			{
				b.write(in.readNBytes(n));
				line(in);
			}
			while (line(in).length() > 0)
				; // trailers
		} else if (headers.containsKey("content-length"))
		{
			b.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
		}
		return b.toByteArray();
	}
}
