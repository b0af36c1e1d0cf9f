/*
 * Parses a distribution-info XML stream and builds an HTML page from it as a StringBuffer, with
 * German labels and with every inserted value passed through escapeHtml. The parser is first told
 * not to load external entities or DTDs, where it supports those features. The page has one
 * fieldset for the first DistributionInfo/SendOptions element, if there is one, and then one
 * fieldset for each element child of RecipientList. Timestamps go through
 * UTCTimeStringToGermanTimeString, which turns a UTC SOAP-format time into the local dd.MM.yyyy
 * pattern. A main method converts a bundled test resource and prints the result.
 */
package com.dorroren.engine.livelink;

import com.dorroren.utils.DateUtils;
import com.dorroren.utils.Service;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Converts distribution info XML into an html string representation.
 * 
 */
public class DistributionInfoConverter
{
	public static final FastDateFormat localGermanDateFormat = FastDateFormat
			.getInstance("dd.MM.yyyy HH:mm:ss");

	/**
	 * Parses the text with DateUtils.getUtcSoapDateFormat and reformats it with the German pattern
	 * above; if parsing fails it returns the input unchanged, so a malformed time still appears in
	 * the HTML as its raw text instead of stopping the conversion.
	 */
	private static String UTCTimeStringToGermanTimeString(String utc)
	{
		Date date;
		
		try
		{
			date = DateUtils.getUtcSoapDateFormat().parse(utc);
		}
		catch (ParseException e)
		{
			return utc;
		}

		return localGermanDateFormat.format(date);
	}

	/**
	 * Reads the distribution info from the input stream and transforms it into
	 * an html string.
	 * 
	 * @param is the distribution info XML
	 * @return the html representation
	 * @throws DocumentException
	 */
	public static StringBuffer convert(InputStream is) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		// Turning off external entities and external DTD loading stops the parser from fetching
		// outside resources named in the input; a parser that rejects a feature throws
		// SAXException, which is ignored so parsing goes on with its defaults.
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e)
		{
			// parser does not support these features; keep its defaults
		}
		Document document;
		
		// A parse failure reaches the caller as DocumentException, so no partial HTML is ever
		// returned.
		document = reader.read(is);
		
		StringBuffer sb = new StringBuffer();
		sb
				.append("<html>\n<head>\n<title>Zustellinformationen</title>\n<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\n</head>\n<body>\n");
		// The absolute path picks the first SendOptions under any DistributionInfo element; when
		// there is none, the whole send-options fieldset is left out.
		Node sendOptions = document.selectSingleNode("//DistributionInfo/SendOptions");

		if( sendOptions != null )
		{
			sb.append("<fieldset><legend>Sendeoptionen</legend>");
			sb.append("\n<table border=0>");
			
			Node mimeEncoding = sendOptions.selectSingleNode("MimeEncoding");
			if( mimeEncoding != null  )
				sb.append("\n<tr><td>Mime-Kodierung<td>"
					+ StringEscapeUtils.escapeHtml(mimeEncoding.getStringValue()));
			
			Node updateFrequentContacts = sendOptions
					.selectSingleNode("UpdateFrequentContacts");
			if( updateFrequentContacts != null  )
				sb.append("\n<tr><td>Primärbuch aktualisieren<td>"
					+ StringEscapeUtils.escapeHtml(updateFrequentContacts.getStringValue()));
			
			Node replyRequested = sendOptions.selectSingleNode("ReplyRequested");
			// Both reply rows depend on a ReplyRequested element: its Time child is reformatted as
			// a German date, while WhenConvenient is printed as it is.
			if( replyRequested != null )
			{
				Node time = replyRequested.selectSingleNode("Time");
				if( time != null )
					sb.append("\n<tr><td>Antwort erbeten - Datum<td>"
						+ StringEscapeUtils.escapeHtml(UTCTimeStringToGermanTimeString(time.getStringValue())));
				
				Node whenConvenient = replyRequested
						.selectSingleNode("WhenConvenient");
				if( whenConvenient != null )
					sb.append("\n<tr><td>Antwort erbeten - bei Gelegenheit<td>"
						+ StringEscapeUtils.escapeHtml(whenConvenient.getStringValue()));
			}
			
			Element returnOptions = (Element) sendOptions
					.selectSingleNode("ReturnOptions");
			if( returnOptions != null )
			{
				// nodeCount also counts text and comment nodes, so the instanceof check keeps only
				// child elements; each one gives a row built from its name, mail and notify
				// attributes.
				for (int i = 0; i < returnOptions.nodeCount(); i++)
				{
					Node n = returnOptions.node(i);
					
					if( n instanceof Element )
					{
						Element e = (Element) n;
						
						sb.append("\n<tr><td>" + StringEscapeUtils.escapeHtml(e.attributeValue("name")) + "<td>"
								+ "Mail: " + StringEscapeUtils.escapeHtml(e.attributeValue("mail"))
								+ " Benachrichtigung: "
								+ StringEscapeUtils.escapeHtml(e.attributeValue("notify")));
					}
				}
			}
			
			sb.append("\n</table>");
			sb.append("\n</fieldset>\n");
		}
		
		Element recipientList = (Element) document
				.selectSingleNode("//DistributionInfo/RecipientList");
		// Every element child of RecipientList, whatever its tag, becomes its own fieldset; the
		// legend is the DisplayName text, or empty when that child is missing.
		if( recipientList != null )
			for (int i = 0; i < recipientList.nodeCount(); i++)
			{
				Node n = recipientList.node(i);
				
				if( n instanceof Element )
				{
					Element recipient = (Element) n;

					if( recipient != null )
					{
						Node displayName = recipient.selectSingleNode("DisplayName");
						sb.append("<fieldset><legend>" + StringEscapeUtils.escapeHtml(displayName != null ? displayName.getStringValue() : "")
								+ "</legend>");
						sb.append("\n<table border=0>");

						Node acceptLevel = recipient.selectSingleNode("AcceptLevel");
						if( acceptLevel != null )
							sb.append("\n<tr><td>Belegungsart<td>"
								+ StringEscapeUtils.escapeHtml(acceptLevel.getStringValue()));
						
						Node distributionType = recipient
								.selectSingleNode("DistributionType");
						if( distributionType != null )
							sb.append("\n<tr><td>Verteilerart<td>"
								+ StringEscapeUtils.escapeHtml(distributionType.getStringValue()));
						
						Node email = recipient.selectSingleNode("Email");
						if( email != null )
							sb.append("\n<tr><td>Email<td>"
								+ StringEscapeUtils.escapeHtml(email.getStringValue()));
						
						Node uuid = recipient.selectSingleNode("Uuid");
						if( uuid != null )
							sb
								.append("\n<tr><td>User GUID<td>" + StringEscapeUtils.escapeHtml(uuid.getStringValue()));
						
						Node recipientType = recipient.selectSingleNode("RecipientType");
						if( recipientType != null )
							sb.append("\n<tr><td>Empfangsart<td>"
								+ StringEscapeUtils.escapeHtml(recipientType.getStringValue()));
									
						// Only events that have both a Name and a Time child produce a row; a name
						// found in the chain below is replaced by its German label, and any other
						// name is shown as written, so both "Delivered" and "Transferred" appear
						// as "Zugestellt".
						List<?> events = recipient.selectNodes("Event"); 
						for (int j = 0; j < events.size(); j++)
						{
							Object eo = events.get(j);
							
							if( eo instanceof Element )
							{
								Element event = (Element) eo;
								Node eventName = event.selectSingleNode("Name");
								Node eventTime = event.selectSingleNode("Time");
								if( (eventName != null) && (eventTime != null) )
								{
									// The checks run one after another on the current value; no
									// German label equals any English key, so at most one
									// replacement applies.
									String eventStr = eventName.getStringValue();
									if( eventStr.equals("Delivered") )
										eventStr = "Zugestellt";
									if( eventStr.equals("Opened") )
										eventStr = "Geöffnet";
									if( eventStr.equals("Downloaded") )
										eventStr = "Heruntergeladen";
									if( eventStr.equals("Completed") )
										eventStr = "Abgeschlossen";
									if( eventStr.equals("Declined") )
										eventStr = "Abgelehnt";
									if( eventStr.equals("Delegated") )
										eventStr = "Abgegeben";
									if( eventStr.equals("Forwarded") )
										eventStr = "Weitergeleitet";
									if( eventStr.equals("Incomplete") )
										eventStr = "Unvollständig";
									if( eventStr.equals("Retracted") )
										eventStr = "Zurückgezogen";
									if( eventStr.equals("Retract Requestes") )
										eventStr = "Rückziehung angefordert";
									if( eventStr.equals("Purged") )
										eventStr = "Getilgt";
									if( eventStr.equals("Replied") )
										eventStr = "Beantwortet";
									if( eventStr.equals("Shared") )
										eventStr = "Geteilt";
									if( eventStr.equals("Started") )
										eventStr = "Gestartet";
									if( eventStr.equals("Transfer Delayed") )
										eventStr = "Zustellung verzögert";
									if( eventStr.equals("Transfer Failed") )
										eventStr = "Zustellung fehlgeschlagen";
									if( eventStr.equals("Transferred") )
										eventStr = "Zugestellt";
									if( eventStr.equals("Undeleted") )
										eventStr = "Wiederhergestellt";
									if( eventStr.equals("Undeliverable") )
										eventStr = "Unzustellbar";
									if( eventStr.equals("Downloaded by Third Party") )
										eventStr = "Von Fremdhersteller heruntergeladen";
									
									sb.append("\n<tr><td>"+StringEscapeUtils.escapeHtml(eventStr)+"<td>" + StringEscapeUtils.escapeHtml(UTCTimeStringToGermanTimeString(eventTime.getStringValue())));
								}
							}
						}
						
						// Each CommentStatus element gives a row with its Name attribute as the
						// label and its reformatted Time as the value; a non-empty Comment text is
						// added in parentheses, and the row is written only when both Comment and
						// Time children exist.
						List<?> commentStatuses = recipient.selectNodes("CommentStatus"); 
						for (int j = 0; j < commentStatuses.size(); j++)
						{
							Object eo = commentStatuses.get(j);
							
							if( eo instanceof Element )
							{
								Element commentStatus = (Element) eo;
								String name = commentStatus.attributeValue("Name");
								Node comment = commentStatus.selectSingleNode("Comment");
								String commentStr = "";
								if( (comment != null) && Service.hasLength(comment.getStringValue()) )
									commentStr = " ("+StringEscapeUtils.escapeHtml(comment.getStringValue())+")";
								Node time = commentStatus.selectSingleNode("Time");
								if( (comment != null) && (time != null) )
									sb.append("\n<tr><td>"+StringEscapeUtils.escapeHtml(name)+"<td>" + StringEscapeUtils.escapeHtml(UTCTimeStringToGermanTimeString(time.getStringValue()))+commentStr);
							}
						}
						
						sb.append("\n</table>");
						sb.append("\n</fieldset>\n");
					}
				}
			}

		// The closing tags are always added, so input with neither section still produces a
		// complete but empty page.
		sb.append("\n</body>\n</html>\n");

		return sb;
	}

	/**
	 * Entry point for manual runs: it reads test.xml from the same package as this class and
	 * prints the generated HTML to standard output.
	 */
	public static void main(String[] args) throws DocumentException, IOException
	{
		InputStream is = DistributionInfoConverter.class
				.getResourceAsStream("test.xml");
		StringBuffer sb = convert(is);
		System.out.println(sb);
	}
}
