/*
 * Each instance holds one JavaMail session, built in the constructor, that asks
 * getPasswordAuthentication for the user and password given here. sendMail builds a UTF-8 message
 * and sends it over that session.
 */
package com.galnovia.yunzhai.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail through Gmail's SMTP server. The JavaMail mail.smtp.* system properties, when set,
 * take the place of its host, port and security settings.
 */
public class GMailSender extends javax.mail.Authenticator {
	private final String mUser;
	private final String mPassword;
	private final Session mSession;

	public GMailSender(String user, String password) {
		mUser = user;
		mPassword = password;

		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", "smtp.gmail.com");
		props.setProperty("mail.smtp.port", "465");
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.ssl.enable", "true");
		// This runs after the defaults, so a system property such as mail.smtp.port replaces the
		// 465 set above. Properties outside mail.smtp. are not copied.
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("mail.smtp.")) {
				props.setProperty(name, System.getProperty(name));
			}
		}
		mSession = Session.getInstance(props, this);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(mUser, mPassword);
	}

	/**
	 * Synchronized, so one instance sends one message at a time. recipients is a comma-separated
	 * address list. A bad address or a failed send throws out to the caller.
	 */
	public synchronized void sendMail(String subject, String body, String sender,
			String recipients) throws Exception {
		MimeMessage message = new MimeMessage(mSession);
		message.setFrom(new InternetAddress(sender));
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		Transport.send(message);
	}
}
