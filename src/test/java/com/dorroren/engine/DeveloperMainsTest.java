package com.dorroren.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.engine.centera.Centera;
import com.dorroren.engine.livelink.DistributionInfoConverter;

/** Developer mains that work on files: each run on files made for it. */
public class DeveloperMainsTest {

	/**
	 * Lets out take lambdas that throw checked exceptions, which Runnable would not allow.
	 */
	private interface Main {
		void run() throws Exception;
	}

	private static String out(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			main.run();
		} finally {
			// Restored even when the main throws, so later output is not captured into this
			// buffer.
			System.setOut(old);
		}
		return bytes.toString("UTF-8");
	}

	@Test
	public void xmlParserGivesDistributionInfoItsNamespace() throws Exception {
		final File f = new File(TestEnv.newFolder("mains"), "properties.xml");
		// The expected text has the attribute a gone and the ns prefix given its namespace
		// declaration in its place.
		Files.write(f.toPath(), "<p><ns:DistributionInfo a=\"1\"><ns:to>Bob</ns:to></ns:DistributionInfo></p>".getBytes("UTF-8"));
		String printed = out(() -> XMLParser.main(new String[] { f.getPath() }));
		assertTrue(printed, printed.startsWith("<p><ns:DistributionInfo xmlns:ns=\"http://schemas.groupwise.com\"><ns:to>Bob</ns:to></ns:DistributionInfo></p>"));
	}

	@Test
	public void centeraStoresReadsBackAndDeletesAClip() throws Exception {
		File dir = TestEnv.newFolder("mains");
		System.setProperty("stubs.root", dir.getPath());
		final File in = new File(dir, "in.html"), back = new File(dir, "back.html"), gone = new File(dir, "gone.html");
		// Non-ASCII text makes the byte comparison below fail if any charset step changes the
		// content.
		Files.write(in.toPath(), "<html>Grüße</html>".getBytes("UTF-8"));
		String printed = out(() -> Centera.main(new String[] { in.getPath(), back.getPath(), gone.getPath() }));
		assertTrue(printed, printed.contains("ClipID exists on centera: true") && printed.contains("Delete successful"));
		assertTrue(printed, printed.endsWith("Retrieve failed - CLIP_NOT_FOUND, as expected\n"));
		assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(back.toPath()));
	}

	@Test
	public void distributionInfoBecomesHtml() throws Exception {
		String xml = "<DistributionInfo><SendOptions><MimeEncoding>UTF-8</MimeEncoding></SendOptions><RecipientList>"
				+ "<Recipient><DisplayName>Bob &amp; Co</DisplayName><Email>bob@example.com</Email>"
				+ "<Event><Name>Opened</Name><Time>2024-03-01T13:05:09</Time></Event></Recipient></RecipientList></DistributionInfo>";
		String html = DistributionInfoConverter.convert(new ByteArrayInputStream(xml.getBytes("UTF-8"))).toString();
		assertTrue(html, html.contains("<tr><td>Mime-Kodierung<td>UTF-8"));
		assertTrue(html, html.contains("<legend>Bob &amp; Co</legend>") && html.contains("<tr><td>Email<td>bob@example.com"));
		// The hour is left open and the day may be either of two, so only the minutes and seconds
		// are pinned.
		assertTrue(html, html.matches("(?s).*<tr><td>Ge&ouml;ffnet<td>0[12]\\.03\\.2024 \\d\\d:05:09.*"));
	}
}
