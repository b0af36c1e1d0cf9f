// Local replacement for the Caringo CAStor SDK (com.caringo.client), for development and tests only.
// Each stream is stored as <cluster folder>/<UUID> with its headers in <UUID>.headers ("Name: value" lines).
package com.caringo.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.httpclient.Header;

/** SCSP client: write, read, info and delete of streams addressed by UUID, answering with HTTP status codes. */
public class ScspClient
{
	private final ScspClientFactory factory;
	private final File dir;

	ScspClient(ScspClientFactory factory, File dir)
	{
		this.factory = factory;
		this.dir = dir;
	}

	public void write(InputStream is, int length, String contentType, Header[] headers, Policy policy,
			BasicScspResponseOutputStream handler) throws ScspExecutionException, InvalidPolicyException
	{
		checkStarted();
		List<String> lifepoints = policy == null ? new ArrayList<String>() : policy.toHeaderValues();
		String uuid = UUID.randomUUID().toString().replace("-", "");
		File data = new File(dir, uuid);
		try
		{
			long copied = copy(is, data, length);
			if (copied != length)
			{
				data.delete();
				handler.setResponse(400, new Header[0]); // body shorter than Content-Length
				return;
			}
			List<Header> stored = new ArrayList<Header>();
			stored.add(new Header("Content-UUID", uuid));
			stored.add(new Header("Content-Type", contentType == null ? "application/octet-stream" : contentType));
			stored.add(new Header("Content-Length", String.valueOf(length)));
			if (headers != null)
			{
				for (Header h : headers)
					stored.add(new Header(h.getName(), h.getValue() == null ? "" : h.getValue()));
			}
			for (String lp : lifepoints)
				stored.add(new Header("Lifepoint", lp));
			writeHeaders(new File(dir, uuid + ".headers"), stored);
		} catch (IOException e)
		{
			data.delete();
			throw new ScspExecutionException("write failed", e);
		}
		handler.setResponse(201, new Header[] { new Header("Content-UUID", uuid) });
	}

	public void info(String uuid, BasicScspResponseOutputStream handler) throws ScspExecutionException
	{
		checkStarted();
		int status = check(uuid);
		try
		{
			handler.setResponse(status, status == 200 ? readHeaders(uuid) : new Header[0]);
		} catch (IOException e)
		{
			throw new ScspExecutionException("info failed", e);
		}
	}

	public ScspResponseInputStream read(String uuid) throws ScspExecutionException
	{
		checkStarted();
		int status = check(uuid);
		try
		{
			return new ScspResponseInputStream(status, status == 200 ? new FileInputStream(new File(dir, uuid)) : null);
		} catch (IOException e)
		{
			throw new ScspExecutionException("read failed", e);
		}
	}

	public void delete(String uuid, BasicScspResponseOutputStream handler) throws ScspExecutionException
	{
		checkStarted();
		int status = check(uuid);
		try
		{
			if (status == 200 && !isDeletable(readHeaders(uuid)))
				status = 403; // an active lifepoint says deletable=no
			if (status == 200)
			{
				new File(dir, uuid + ".headers").delete();
				if (!new File(dir, uuid).delete())
					throw new IOException("cannot delete " + uuid);
			}
		} catch (IOException e)
		{
			throw new ScspExecutionException("delete failed", e);
		}
		handler.setResponse(status, new Header[0]);
	}

	private void checkStarted() throws ScspExecutionException
	{
		if (!factory.isStarted())
			throw new ScspExecutionException("client factory is not started", null);
	}

	/** 200 if the stream exists, 404 if not, 400 for a malformed UUID. */
	private int check(String uuid)
	{
		if (uuid == null || !uuid.matches("[A-Za-z0-9]+"))
			return 400;
		return new File(dir, uuid).isFile() ? 200 : 404;
	}

	/** The lifepoint in force now is the first one whose end date has not passed. */
	private static boolean isDeletable(Header[] headers) throws IOException
	{
		long now = System.currentTimeMillis();
		for (Header h : headers)
		{
			if (!h.getName().equals("Lifepoint"))
				continue;
			String v = h.getValue();
			String date = v.substring(v.indexOf('[') + 1, v.indexOf(']')).trim();
			try
			{
				if (date.length() == 0 || PolicyDate.httpFormat().parse(date).getTime() > now)
					return !v.contains("deletable=no");
			} catch (ParseException e)
			{
				throw new IOException("bad lifepoint: " + v);
			}
		}
		return true;
	}

	private static long copy(InputStream is, File file, int length) throws IOException
	{
		OutputStream os = new FileOutputStream(file);
		long total = 0;
		try
		{
			byte[] buf = new byte[8192];
			int n;
			while (total < length && (n = is.read(buf, 0, (int) Math.min(buf.length, length - total))) > 0)
			{
				os.write(buf, 0, n);
				total += n;
			}
		} finally
		{
			os.close();
		}
		return total;
	}

	private static void writeHeaders(File file, List<Header> headers) throws IOException
	{
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try
		{
			for (Header h : headers)
				w.write(h.getName() + ": " + h.getValue().replaceAll("[\r\n]", " ") + "\n");
		} finally
		{
			w.close();
		}
	}

	private Header[] readHeaders(String uuid) throws IOException
	{
		List<Header> headers = new ArrayList<Header>();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, uuid + ".headers")), "UTF-8"));
		try
		{
			String line;
			while ((line = r.readLine()) != null)
			{
				int colon = line.indexOf(": ");
				if (colon > 0)
					headers.add(new Header(line.substring(0, colon), line.substring(colon + 2)));
			}
		} finally
		{
			r.close();
		}
		return headers.toArray(new Header[headers.size()]);
	}
}
