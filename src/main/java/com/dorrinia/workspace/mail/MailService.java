package com.dorrinia.workspace.mail;

import com.dorrinia.workspace.Configuration;

import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

/**
 * Sends plain text mail through the SMTP server of the configuration: table {@value #CNF_TABLE},
 * keys {@value #CNF_SMTP_HOST} (default localhost), {@value #CNF_SMTP_PORT} (default 25) and
 * {@value #CNF_SENDER_ADDRESS}, the sender when a message names none (default workspace@localhost).
 */
@Singleton
public class MailService {

    public static final String CNF_TABLE = "Email";
    public static final String CNF_SMTP_HOST = "SmtpHost";
    public static final String CNF_SMTP_PORT = "SmtpPort";
    public static final String CNF_SENDER_ADDRESS = "SenderAddress";

    private final Configuration configuration;

    @Inject
    public MailService(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @param to the recipient's address
     */
    public Message newMessage(String to) {
        return new Message(to);
    }

    private String get(String key, String defaultValue) {
        String value = configuration.getProperty(CNF_TABLE, key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * A message to send.
     */
    public class Message {

        private final String to;
        private String subject = "";
        private String senderAddress;
        private String senderName;
        private String text = "";

        private Message(String to) {
            this.to = to;
        }

        public Message withSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Message withSender(String email, String name) {
            this.senderAddress = email;
            this.senderName = name;
            return this;
        }

        public Message withText(String text) {
            this.text = text;
            return this;
        }

        /**
         * Sends the message now.
         * @throws EmailException when an address is malformed or the SMTP server refuses or cannot be reached
         */
        public void send() throws EmailException {
            SimpleEmail email = new SimpleEmail();
            email.setCharset(StandardCharsets.UTF_8.name());
            email.setHostName(get(CNF_SMTP_HOST, "localhost"));
            try {
                email.setSmtpPort(Integer.parseInt(get(CNF_SMTP_PORT, "25")));
            } catch (IllegalArgumentException ex) {
                throw new EmailException("Invalid SMTP port " + get(CNF_SMTP_PORT, "25"), ex);
            }
            email.addTo(to);
            if (senderAddress != null) {
                email.setFrom(senderAddress, senderName);
            } else {
                email.setFrom(get(CNF_SENDER_ADDRESS, "workspace@localhost"));
            }
            email.setSubject(subject);
            email.setMsg(text);
            email.send();
        }
    }
}
