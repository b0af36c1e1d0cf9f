package com.dorroren.utils;

import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail through the SMTP server an SMTPParams names.
 */
public class MailUtils {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(MailUtils.class);

	private static final String TIMEOUT_MS = "60000";

	/**
	 * Sends one message to the recipients of params.
	 * @param attachments files to attach, or null
	 * @param html the body is HTML rather than plain text
	 * @param urgent mark the message high priority
	 * @return null when sent, else the exception that stopped it
	 */
	public static Exception sendMail(SMTPParams params, String subject, String body, List<File> attachments,
			boolean html, boolean urgent) {
		try {
			String server = params.getMailServer().trim();
			Properties props = new Properties();
			int colon = server.lastIndexOf(':');
			if (colon > 0) {
				props.setProperty("mail.smtp.port", server.substring(colon + 1));
				server = server.substring(0, colon);
			}
			props.setProperty("mail.smtp.host", server);
			props.setProperty("mail.smtp.connectiontimeout", TIMEOUT_MS);
			props.setProperty("mail.smtp.timeout", TIMEOUT_MS);
			boolean auth = !StringUtils.isEmpty(params.getSmtpUser());
			props.setProperty("mail.smtp.auth", String.valueOf(auth));
			Session session = Session.getInstance(props);

			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(params.getFrom()));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(params.getRecipients().replace(';', ',')));
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			if (urgent) {
				msg.setHeader("X-Priority", "1");
				msg.setHeader("Importance", "high");
			}
			String subtype = html ? "html" : "plain";
			if (attachments == null || attachments.isEmpty()) {
				msg.setText(body, "UTF-8", subtype);
			} else {
				Multipart mp = new MimeMultipart();
				MimeBodyPart text = new MimeBodyPart();
				text.setText(body, "UTF-8", subtype);
				mp.addBodyPart(text);
				for (File f : attachments) {
					MimeBodyPart part = new MimeBodyPart();
					part.attachFile(f);
					mp.addBodyPart(part);
				}
				msg.setContent(mp);
			}

			if (auth) {
				Transport.send(msg, params.getSmtpUser(), params.getSmtpPassword());
			} else {
				Transport.send(msg);
			}
			log.info("Mail \"" + subject + "\" sent to " + params.getRecipients());
			return null;
		} catch (Exception e) {
			return e;
		}
	}
}
