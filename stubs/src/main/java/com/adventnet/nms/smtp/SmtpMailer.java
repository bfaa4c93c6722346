// Stand-in for the server's mailer: sends one plain-text mail with javax.mail.
package com.adventnet.nms.smtp;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SmtpMailer {
    private final String server, from, subject, cc, user, password, port;
    private final String[] to;
    private final boolean secure, tls;

    public SmtpMailer(String server, String from, String[] to, String subject, String cc, String user, String password,
                      String port, boolean secure, boolean tls) {
        this.server = server;
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.cc = cc;
        this.user = user;
        this.password = password;
        this.port = port;
        this.secure = secure;
        this.tls = tls;
    }

    public void sendMessage(String text) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", server);
        props.setProperty("mail.smtp.port", port == null ? "25" : port);
        props.setProperty("mail.smtp.ssl.enable", String.valueOf(secure));
        props.setProperty("mail.smtp.starttls.enable", String.valueOf(tls));
        boolean auth = user != null && !user.isEmpty();
        props.setProperty("mail.smtp.auth", String.valueOf(auth));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(from));
        for (String address : to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        }
        if (cc != null) {
            message.addRecipient(Message.RecipientType.CC, new InternetAddress(cc));
        }
        message.setSubject(subject);
        message.setText(text);
        if (auth) {
            Transport.send(message, user, password);
        } else {
            Transport.send(message);
        }
    }
}
