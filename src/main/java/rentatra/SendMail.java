/*
 * Sends one plain-text mail whose sender, recipients, server and credentials come from
 * Main.cfg.sendmail. The body is a single text part inside a multipart/mixed message. Any failure,
 * including a rejected login, is printed to standard output and not rethrown. Once a connection is
 * opened, it is closed in every case.
 */
package rentatra;

import ru.fors.utils.lightsmtp.MimeAddress;
import ru.fors.utils.lightsmtp.MimeMessage;
import ru.fors.utils.lightsmtp.MimeMultipart;
import ru.fors.utils.lightsmtp.MimeTextBody;
import ru.fors.utils.lightsmtp.SMTPClient;

public class SendMail {

    public void send(String Subj, String Body) {
        SMTPClient aSMTP=null;
        try {
            MimeMessage aMessage = new MimeMessage();

            aMessage.setSender(new MimeAddress(Main.cfg.sendmail.sender));
            // Recipients are comma-separated with spaces removed, so "a, b" yields the two
            // recipients a and b.
            for (String aRcpt: Main.cfg.sendmail.recipients.split(",")) {
                aMessage.addRecipient(new MimeAddress(aRcpt.replace(" ","")));
            }
            aMessage.setHeader("Subject", Subj);

            MimeMultipart aContent = new MimeMultipart("multipart/mixed");

            MimeTextBody aMessageText = new MimeTextBody();
            aMessageText.setMimeType("text/plain");
            aMessageText.append(Body);
            aContent.add(aMessageText);

            aMessage.setBody(aContent);

            // The ssl flag takes precedence over tls; with neither set, connectTLS is still used
            // but with its flag false. The port is parsed from text, so a non-numeric value fails
            // here and is caught below.
            if (Main.cfg.sendmail.ssl) {
                aSMTP = SMTPClient.connectSSL(Main.cfg.sendmail.host, Integer.valueOf(Main.cfg.sendmail.port));
            } else if (Main.cfg.sendmail.tls) {
                aSMTP = SMTPClient.connectTLS(Main.cfg.sendmail.host, Integer.valueOf(Main.cfg.sendmail.port), true);
            } else {
                aSMTP = SMTPClient.connectTLS(Main.cfg.sendmail.host, Integer.valueOf(Main.cfg.sendmail.port), false);
            }

            // Login happens only with a non-empty user and a non-null password; otherwise the
            // message is sent without authentication.
            if ((Main.cfg.sendmail.user != null) && !Main.cfg.sendmail.user.isEmpty()) {
                if (Main.cfg.sendmail.password != null) {
                    if (!aSMTP.login(Main.cfg.sendmail.user, Main.cfg.sendmail.password)){
                        throw new Exception("SMTP Auth failed");
                    }
                }
            }
            aSMTP.sendMessage(aMessage);
        } catch (Exception ex) {
            System.out.println("sendmail: ERROR:: " + ex.getMessage());
        } finally {
            if (aSMTP != null)
            try {
                aSMTP.close();
            } catch (Exception ex) {
                System.out.println("sendmail: ERROR:: " + ex.getMessage());
            }
        }
    }
}
