package com.qualeza.utils.mailsender;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

/**
 * SMTP mail helper: an authenticated mail session for one sender account, and the parameters of
 * one mail. The SMTP server is a setting in the default SharedPreferences ("PREF_smtp_host",
 * "PREF_smtp_port", both strings).
 */
public class SendMailUtility {

    private static final String PREF_SMTP_HOST = "PREF_smtp_host";
    private static final String PREF_SMTP_PORT = "PREF_smtp_port";
    private static final String DEFAULT_SMTP_HOST = "smtp.example.com";
    private static final String DEFAULT_SMTP_PORT = "587";

    private final String user;
    private final String password;

    public SendMailUtility(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * A session that authenticates as the sender; STARTTLS is used when the server offers it. The
     * server itself is chosen when the mail is sent (EmailSenderParams).
     */
    public Session getSession() {
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.user", user);
        return Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
    }

    /**
     * Everything SendMailTask needs for one mail. recipients is a comma-separated list
     * ("a@x, b@x"); attachment is the path of a file to attach, or null.
     */
    public static class EmailSenderParams {

        private Session session;
        private String from;
        private String subject;
        private String recipients;
        private String body;
        private String attachment;
        private Context context;
        private String smtpHost;
        private int smtpPort;

        public EmailSenderParams(Session session, String from, String subject, String recipients, String body,
                                 String attachment, Context context) {
            this.session = session;
            this.from = from;
            this.subject = subject;
            this.recipients = recipients;
            this.body = body;
            this.attachment = attachment;
            this.context = context;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            this.smtpHost = settings.getString(PREF_SMTP_HOST, DEFAULT_SMTP_HOST);
            this.smtpPort = Integer.parseInt(settings.getString(PREF_SMTP_PORT, DEFAULT_SMTP_PORT));
        }

        public Session getSession() {
            return session;
        }

        public String getFrom() {
            return from;
        }

        public String getSubject() {
            return subject;
        }

        public String getRecipients() {
            return recipients;
        }

        public String getBody() {
            return body;
        }

        public String getAttachment() {
            return attachment;
        }

        public Context getContext() {
            return context;
        }

        public String getSmtpHost() {
            return smtpHost;
        }

        public int getSmtpPort() {
            return smtpPort;
        }
    }
}
