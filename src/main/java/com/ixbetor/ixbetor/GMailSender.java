/*
 * Sends plain-text mail over SMTP with login and STARTTLS through JavaMail. The constructor builds
 * a session whose host and port come from the mail.smtp.host and mail.smtp.port system properties
 * when set, otherwise from fixed defaults, and registers the instance itself as that session's
 * authenticator, so the stored user and password are supplied whenever the server asks. sendMail
 * then builds and sends one message per call.
 */
package com.ixbetor.ixbetor;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class GMailSender extends Authenticator {
    private String user;
    private String password;
    private Session session;

    public GMailSender(String user, String password) {
        this.user = user;
        this.password = password;
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
        props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.smtp.starttls.enable", "true");
        session = Session.getInstance(props, this);
    }

    /**
     * Called by the session during the SMTP login, since mail.smtp.auth is on.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    /**
     * recipients may hold several comma-separated addresses, which InternetAddress.parse splits; a
     * bad address or a failed delivery throws to the caller, and synchronized lets only one send
     * run at a time per instance.
     */
    public synchronized void sendMail(String subject, String body, String sender, String recipients) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        message.setSubject(subject);
        message.setText(body);
        message.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(recipients));
        Transport.send(message);
    }
}
