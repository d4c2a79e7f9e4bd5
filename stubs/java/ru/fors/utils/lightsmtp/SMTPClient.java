// Part of the stand-in in stubs/ for the lightsmtp SMTP library, handing on to Angus Mail.
package ru.fors.utils.lightsmtp;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import java.util.Properties;
import org.eclipse.angus.mail.smtp.SMTPTransport;

/**
 * An SMTP connection made with Angus Mail. connectSSL speaks SMTPS (TLS from the start);
 * connectTLS speaks plain SMTP and, when starttls is true, requires STARTTLS.
 * Server certificates are checked as Java does by default; a host list (or "*") given in the
 * system property mail.smtp.ssl.trust is trusted as well.
 */
public class SMTPClient {
    private final String host;
    private final int port;
    private final Session session;
    private SMTPTransport transport;

    private SMTPClient(String host, int port, boolean ssl, boolean starttls) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        props.put("mail.smtp.ssl.enable", String.valueOf(ssl));
        props.put("mail.smtp.starttls.enable", String.valueOf(starttls));
        props.put("mail.smtp.starttls.required", String.valueOf(starttls));
        String trust = System.getProperty("mail.smtp.ssl.trust");
        if (trust != null) {
            props.put("mail.smtp.ssl.trust", trust);
        }
        this.host = host;
        this.port = port;
        this.session = Session.getInstance(props);
        this.transport = (SMTPTransport) session.getTransport("smtp");
        transport.connect(host, port, null, null);
    }

    public static SMTPClient connectSSL(String host, int port) throws Exception {
        return new SMTPClient(host, port, true, false);
    }

    public static SMTPClient connectTLS(String host, int port, boolean starttls) throws Exception {
        return new SMTPClient(host, port, false, starttls);
    }

    /**
     * Authenticates with AUTH. Angus Mail authenticates only while connecting, so this opens
     * the connection anew with the credentials. Returns false when the server rejects them or
     * offers no AUTH.
     */
    public boolean login(String user, String password) throws Exception {
        if (!transport.supportsExtension("AUTH") && !transport.supportsExtension("AUTH=LOGIN")) {
            return false;
        }
        transport.close();
        session.getProperties().put("mail.smtp.auth", "true");
        transport = (SMTPTransport) session.getTransport("smtp");
        try {
            transport.connect(host, port, user, password);
            return true;
        } catch (AuthenticationFailedException e) {
            return false;
        }
    }

    public void sendMessage(MimeMessage message) throws Exception {
        jakarta.mail.internet.MimeMessage msg = new jakarta.mail.internet.MimeMessage(session);
        if (message.sender != null) {
            msg.setFrom(new InternetAddress(message.sender.address));
        }
        for (MimeAddress rcpt : message.recipients) {
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress(rcpt.address));
        }
        for (var header : message.headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase("Subject")) {
                msg.setSubject(header.getValue(), "UTF-8");
            } else {
                msg.setHeader(header.getKey(), header.getValue());
            }
        }
        if (message.body != null) {
            String type = message.body.mimeType;
            jakarta.mail.internet.MimeMultipart multipart =
                    new jakarta.mail.internet.MimeMultipart(type.substring(type.indexOf('/') + 1));
            for (MimeTextBody part : message.body.parts) {
                MimeBodyPart bodyPart = new MimeBodyPart();
                String partType = part.mimeType;
                bodyPart.setText(part.text.toString(), "UTF-8",
                        partType.substring(partType.indexOf('/') + 1));
                multipart.addBodyPart(bodyPart);
            }
            msg.setContent(multipart);
        }
        msg.saveChanges();
        transport.sendMessage(msg, msg.getAllRecipients());
    }

    public void close() throws Exception {
        transport.close();
    }
}
